/*
 * Installs and removes the cluster notifiers for the current engine, which is identified by the
 * engine name system property read once at class load. installNotifiers creates or reuses one node
 * notifier, creates one quorum notifier per availability zone, and creates or reuses one partition
 * notifier per partition; it binds each to the given server and registers it for deletion on
 * shutdown. removeNotifiers deletes that set again. Node and partition notifiers are found through
 * their declared keys, while quorum notifiers are found by scanning the extent and matching zone
 * and engine name. Both public methods assert an active transaction.
 */
package com.melnodor.sb.runtime.dtm.notifiers;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.Shutdown;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.highavailability.Partition;
import com.lanbeto.platform.highavailability.PartitionManager;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.tibco.ep.dtm.ha.AvailabilityZone;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to manage the cluster notifiers
 *
 */
public class NotifierManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(NotifierManager.class);
    
    /**
     * Null if the property is unset; every key query and quorum filter below uses this value, so
     * each engine creates, finds and deletes notifiers under its own name.
     */
    private static final String JVM_ENGINE_NAME = System.getProperty("com.lanbeto.platform.engine.name");
    /**
     * Create the node, quorum and partition notifiers for this Engine JVM
     * 
     * This method must be executed in a transaction
     * @param sbServer server the notifiers deliver to
     */
    public static void installNotifiers(StreamBaseServer sbServer) {
        LOGGER.debug("Creating Cluster notifiers for {}", JVM_ENGINE_NAME);
        // The assert runs only with assertions enabled; without them, a call outside a transaction
        // is not caught here.
        assert Transaction.isActive() : ("expected execution in active transaction");
        createNodeNotifier(sbServer);
        // Zones and partitions are enumerated at call time, so ones added later get no notifier
        // from this call.
        for (AvailabilityZone availabilityZone : ManagedObject.extent(AvailabilityZone.class)) {
            createQuorumNotifier(availabilityZone.getName(), sbServer);
        }
        for (Partition p : PartitionManager.getPartitions()) {
            createPartitionNotifier(p.getName(), sbServer);
        }
    }

    /**
     * Remove the notifiers
     * 
     * This method must be executed in a transaction
     * 
     */
    public static void removeNotifiers() {
        LOGGER.debug("Removing Cluster notifiers for {}", JVM_ENGINE_NAME);
        assert Transaction.isActive() : ("expected execution in active transaction");
        // Removal covers only the zones and partitions listed now; a notifier for a zone or
        // partition no longer listed is not reached by these loops.
        deleteNodeNotifiers();
        for (AvailabilityZone availabilityZone : ManagedObject.extent(AvailabilityZone.class)) {
            deleteQuorumNotifier(availabilityZone.getName());
        }
        for (Partition p : PartitionManager.getPartitions()) {
            deletePartitionNotifier(p.getName());
        }
    }
    
    private static void createNodeNotifier(StreamBaseServer sbServer) {
        // Node notifier is per JVM so the JVM jvmName key uniquely identifies
        // this JVMs notifier
        KeyManager<NodeNotifier> km = new KeyManager<NodeNotifier>();
        KeyQuery<NodeNotifier> kq = km.createKeyQuery(NodeNotifier.class,
                NodeNotifier.BY_JVMNAME_KEY);
        KeyFieldValueList kfvl = new KeyFieldValueList();
        kfvl.add(NodeNotifier.JVMNAME_FIELD, JVM_ENGINE_NAME);
        kq.defineQuery(kfvl);

        LOGGER.debug("Creating Cluster Node notifier for {}", JVM_ENGINE_NAME);
        // Get-or-create makes a repeated install reuse this engine's existing node notifier rather
        // than add a second one; setServer then points it at the server passed in this time.
        NodeNotifier notifier = kq.getOrCreateSingleResult(LockMode.WRITELOCK,
                null);
        notifier.setServer(sbServer);
        
        // Delete this notifier on engine shutdown
        Shutdown.deleteOnExit(notifier);
    }
    
    private static void deleteNodeNotifiers() {
        LOGGER.debug("Looking up Cluster Node notifier for {}", JVM_ENGINE_NAME);
        KeyManager<NodeNotifier> keyManager = new KeyManager<NodeNotifier>();
        KeyQuery<NodeNotifier> keyQuery = keyManager.createKeyQuery(
                NodeNotifier.class, NodeNotifier.BY_JVMNAME_KEY);
        KeyFieldValueList kfvl = new KeyFieldValueList();
        kfvl.add(NodeNotifier.JVMNAME_FIELD, JVM_ENGINE_NAME);
        keyQuery.defineQuery(kfvl);
        // A missing notifier, for instance when removeNotifiers runs twice, is only logged and not
        // treated as an error.
        NodeNotifier notifier = keyQuery.getSingleResult(LockMode.WRITELOCK);
        if (notifier == null) {
            LOGGER.debug("no Node Notifier has been found for Engine {}", JVM_ENGINE_NAME);
        } else {
            LOGGER.debug("Deleting Cluster Node notifier for {}", JVM_ENGINE_NAME);
            ManagedObject.delete(notifier);
        }
    }

    private static void createQuorumNotifier(String availabilityZoneName, StreamBaseServer sbServer) {
        LOGGER.debug("Creating Cluster Quorum notifier for quorum under availability zone {}", availabilityZoneName);
        // Constructed directly rather than through a key query, so each call adds a new object;
        // the zone name goes to the base class and the engine name is kept for
        // deleteQuorumNotifier's filter.
        QuorumNotifier notifier = new QuorumNotifier(availabilityZoneName, JVM_ENGINE_NAME, sbServer);
        Shutdown.deleteOnExit(notifier);
    }

    private static void deleteQuorumNotifier(String availabilityZoneName) {
        LOGGER.debug("Looking up Cluster Quorum notifier for quorum under availability zone {}", availabilityZoneName);
        // Deletes this engine's QuorumNotifiers of the zone, leaving other engines' and zones'.
        for (QuorumNotifier notifier : ManagedObject.extent(QuorumNotifier.class, LockMode.WRITELOCK)) {
            // Both zone and engine name must match; Objects.equals keeps the comparison from
            // failing when jvmName or the property value is null.
            if (!notifier.getAvailabilityZone().equals(availabilityZoneName) || !Objects.equals(notifier.jvmName, JVM_ENGINE_NAME)) {
                continue;
            }
            LOGGER.debug("Deleting Cluster Quorum notifier for quorum under availability zone {}", availabilityZoneName);
            ManagedObject.delete(notifier);
        }
    }
    
    private static void createPartitionNotifier(String partitionName, StreamBaseServer sbServer) {
        // Get or create the partition notifier for the provided partition name
        // and this JVM
        KeyManager<PartitionNotifier> km = new KeyManager<PartitionNotifier>();
        KeyQuery<PartitionNotifier> kq = km.createKeyQuery(
                PartitionNotifier.class,
                PartitionNotifier.BY_PARTITION_AND_JVMNAME_KEY);
        KeyFieldValueList kfvl = new KeyFieldValueList();
        kfvl.add(PartitionNotifier.PARTITION_FIELD, partitionName);
        kfvl.add(PartitionNotifier.JVMNAME_FIELD, JVM_ENGINE_NAME);
        kq.defineQuery(kfvl);
        LOGGER.debug("Creating Cluster Partition notifier for {}, Engine {}", partitionName, JVM_ENGINE_NAME);
        // Keyed on partition name and engine name, so each engine has its own notifier per
        // partition and a repeated install reuses it.
        PartitionNotifier notifier = kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
        notifier.setServer(sbServer);

        // The server is bound before the notifier is handed to the partition, so the notifier
        // already has its server when the partition holds it.
        Partition p = PartitionManager.getPartition(partitionName);
        p.setNotifier(notifier);

        // Delete this notifier on engine shutdown
        Shutdown.deleteOnExit(notifier);
    }
    
    private static void deletePartitionNotifier(String partitionName) {
        LOGGER.debug("Looking up Cluster Partition notifier for {}, Engine {}", partitionName, JVM_ENGINE_NAME);
        KeyManager<PartitionNotifier> keyManager = new KeyManager<PartitionNotifier>();
        KeyQuery<PartitionNotifier> kq = keyManager.createKeyQuery(
                PartitionNotifier.class,
                PartitionNotifier.BY_PARTITION_AND_JVMNAME_KEY);
        KeyFieldValueList kfvl = new KeyFieldValueList();
        kfvl.add(PartitionNotifier.PARTITION_FIELD, partitionName);
        kfvl.add(PartitionNotifier.JVMNAME_FIELD, JVM_ENGINE_NAME);
        kq.defineQuery(kfvl);
        // Uses the same two-field key as createPartitionNotifier; a missing notifier is only
        // logged.
        PartitionNotifier notifier = kq.getSingleResult(LockMode.WRITELOCK);
        if (notifier == null) {
            LOGGER.debug("no Partition Notifier has been found for availability partition {}, Engine {}",
                    partitionName, JVM_ENGINE_NAME);
        } else {
            LOGGER.debug("Deleting Cluster Partition notifier for {}, Engine {}", partitionName, JVM_ENGINE_NAME);
            ManagedObject.delete(notifier);
        }
    }
}
