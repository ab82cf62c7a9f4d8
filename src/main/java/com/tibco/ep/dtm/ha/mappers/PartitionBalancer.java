/*
 * Keeps one managed balancer per availability zone, reached through the unique ByAvailabilityZone
 * key, and ties that zone to its ConsistentHashBalancer. createPartitionBalancer has to run before
 * initializePartitions, because initializePartitions looks the instance up with find and calls
 * initialize on it, which creates the consistent hash and a RebalanceNodeNotifier. Object keys and
 * field values are hashed through ConsistentHashBalancer.getPartition to a virtual partition name.
 * A rebalance sets m_rebalancing through asyncRebalanceStart, runs asynchronously and clears the
 * flag in asyncRebalanceDone. deactivatePartitions and cleanup delete the notifier and the
 * balancer.
 */
package com.tibco.ep.dtm.ha.mappers;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.Shutdown;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.annotation.Asynchronous;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.annotation.KeyList;
import com.lanbeto.platform.annotation.Managed;
import com.lanbeto.platform.highavailability.Partition;
import com.lanbeto.platform.highavailability.PartitionManager;
import com.lanbeto.platform.swbuiltin.EngineServices;
import com.tibco.ep.dtm.ha.AvailabilityZone;
import com.tibco.ep.dtm.ha.DataDistributionPolicy;
import com.tibco.ep.dtm.ha.DynamicDataDistributionPolicy;
import com.tibco.ep.dtm.ha.HighAvailabilityException;
import com.tibco.ep.dtm.ha.PartitionProperties;
import com.tibco.ep.dtm.ha.RegionType;
import com.tibco.ep.dtm.ha.admin.Report;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Managed type with a unique, unordered key on availabilityZone, so at most one balancer exists
 * per zone; createPartitionBalancer, find, cleanup and deactivatePartitions all build the same key
 * query on that field.
 */
@SuppressWarnings("unused")
@Managed
@KeyList(keys = { @Key(name = "ByAvailabilityZone", unique = true, ordered = false, fields = { "availabilityZone" }) })
public class PartitionBalancer
{
    // Key field, set once in the constructor; every policy lookup and rebalance goes through this
    // zone.
    final AvailabilityZone availabilityZone;
    // Name cached at construction and used to look up the ConsistentHashBalancer and to label
    // transactions.
    final String availabilityZoneName;
    // Assigned only in initialize; cleanup and deactivatePartitions delete it together with the
    // balancer.
    private RebalanceNodeNotifier m_nodeNotifier;

    static final Logger m_logger = LoggerFactory.getLogger(PartitionBalancer.class);
    
    // True from asyncRebalanceStart until asyncRebalanceDone; the early returns in asyncRebalance
    // and asyncRebalancePartitions leave it unchanged.
    private boolean m_rebalancing;
    
    //----------------------------------------------------------------------------------
    // Public interface - static operations
    
    /**
     * Creates PartitionBalancer for AvailabilityZone if does not already exist
     * 
     * @param availabilityZone the availability zone
     */
    public static void createPartitionBalancer(AvailabilityZone availabilityZone)
    {
        // Same unique-key query as find and cleanup, bound to this zone.
        KeyManager<PartitionBalancer> km = new KeyManager<>();
        KeyQuery<PartitionBalancer> kq = km.createKeyQuery(PartitionBalancer.class, "ByAvailabilityZone");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("availabilityZone", availabilityZone);
        kq.defineQuery(fvl);

        // Create the instance if it does not already exist, otherwise return the existing instance
        // for this class
        PartitionBalancer pb = kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
        // Only checked when assertions are enabled; getOrCreateSingleResult either returns the
        // existing balancer or constructs one with the zone as key field.
        assert(pb != null);
    }
    
    /**
     * Create or return hash for an availability zone and create a rebalance node notifier
     * for it
     * 
     * @param availabilityZone the availability zone
     * @throws HighAvailabilityException
     */
    public static void initializePartitions(AvailabilityZone availabilityZone) throws HighAvailabilityException
    {
        // find returns the balancer created by createPartitionBalancer under a read lock, so that
        // call has to come first for this zone.
        PartitionBalancer pb = PartitionBalancer.find(availabilityZone);
        // Deletes stale notifiers for the zone, creates the consistent hash and registers a new
        // node notifier.
        pb.initialize(availabilityZone);
    }
    
    // Returns the nodes known to the consistent hash plus the local node, keeping only those that
    // isNodePartOf accepts for this zone.
    public String [] getKnownNodes()
    {
        ArrayList<String> nodes = new ArrayList<String>();
        
        ArrayList<String> allNodes = ConsistentHashBalancer.getNodes();
        // The local node name comes from the platform system property and is appended to the list
        // from getNodes when it is missing.
        if (!allNodes.contains(System.getProperty("com.lanbeto.platform.node.name")))
        {
            // add the local node too - this might be the first time and would not be in there yet
            allNodes.add(System.getProperty("com.lanbeto.platform.node.name"));
        }
        for (String nodeName: allNodes)
        {
            if (isNodePartOf(nodeName))
            {
                nodes.add(nodeName);
            }
        }
        
        // A zero-length array argument makes toArray allocate a String array of the right size.
        return nodes.toArray(new String[0]);
    }

    // If reading the policy throws HighAvailabilityException, policy stays null and every node
    // counts as part of the zone; otherwise the node must match the primary or the backup pattern.
    public boolean isNodePartOf(String nodeName)
    {
        DynamicDataDistributionPolicy policy = null;
        try
        {
            policy = (DynamicDataDistributionPolicy)availabilityZone.getDataDistributionPolicy();
        }
        catch (HighAvailabilityException e) {};
    
        if (policy == null)
        {
            return true;
        }

        // Either pattern may be null, and a null pattern is skipped rather than matched.
        String primaryPattern = policy.getNodePattern(RegionType.PRIMARY);
        String backupPattern = policy.getNodePattern(RegionType.BACKUP);

        // Pattern.matches needs the whole name to match, so pattern "A.*" accepts "A1" but rejects
        // "xA1".
        if (primaryPattern != null && Pattern.matches(primaryPattern, nodeName))
        {
            return true;
        }

        if (backupPattern != null && Pattern.matches(backupPattern, nodeName))
        {
            return true;
        }
        return false;

    }
    /**
     * Deactivates the partitions of the availability zone and deletes its
     * partition balancer and node notifier.
     * 
     * @param availabilityZone
     */
    public static void deactivatePartitions(AvailabilityZone availabilityZone)
    {
        // The hash balancer is looked up by zone name; a HighAvailabilityException from reading
        // the policy or deactivating is ignored, so the balancer and notifier are deleted anyway.
        ConsistentHashBalancer balancer = ConsistentHashBalancer.get(availabilityZone.getName());
        try
        {
            balancer.deactivatePartitions((DynamicDataDistributionPolicy)availabilityZone.getDataDistributionPolicy());
        }
        catch (HighAvailabilityException e)
        {
        }

        KeyManager<PartitionBalancer> km = new KeyManager<>();
        KeyQuery<PartitionBalancer> kq = km.createKeyQuery(PartitionBalancer.class, "ByAvailabilityZone");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("availabilityZone", availabilityZone);
        kq.defineQuery(fvl);
        // Taken with a write lock because the balancer may be deleted below; a null result means
        // there is nothing to delete.
        PartitionBalancer pb = kq.getSingleResult(LockMode.WRITELOCK);
        if (pb != null)
        {
            // m_nodeNotifier is set only by initialize, so it is checked before being deleted.
            if (!ManagedObject.isEmpty(pb.m_nodeNotifier))
            {
                ManagedObject.delete(pb.m_nodeNotifier);
            }
            ManagedObject.delete(pb);
        }
    }

    /**
     * Remove the rebalance notifier and partition balancer when the zone goes away.
     * 
     * @param availabilityZone
     */
    public static void cleanup(AvailabilityZone availabilityZone)
    {
        KeyManager<PartitionBalancer> km = new KeyManager<>();
        KeyQuery<PartitionBalancer> kq = km.createKeyQuery(PartitionBalancer.class, "ByAvailabilityZone");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("availabilityZone", availabilityZone);
        kq.defineQuery(fvl);
        // No balancer for the zone means there is nothing to remove.
        PartitionBalancer pb = kq.getSingleResult(LockMode.WRITELOCK);
        if (pb == null)
        {
            return;
        }

        if (!ManagedObject.isEmpty(pb.m_nodeNotifier))
        {
            ManagedObject.delete(pb.m_nodeNotifier);
        }
        ManagedObject.delete(pb);
    }

    /**
     * Generate a report on the current state of the availability zones
     * 
     * @param availabilityZone
     * @return report
     */
    public static Report report(String availabilityZone)
    {
        ConsistentHashBalancer balancer = ConsistentHashBalancer.get(availabilityZone);
        // Null when no consistent hash is registered under this zone name.
        return balancer == null ? null : balancer.report();
    }

    /**
     * Is a node currently rebalancing
     * 
     * @param availabilityZone
     * @return
     */
    public static boolean isRebalancing(String availabilityZone)
    {
        ConsistentHashBalancer balancer = ConsistentHashBalancer.get(availabilityZone);
        
        // A missing hash is logged and reported as not rebalancing instead of failing.
        if (balancer == null)
        {
            m_logger.warn("could not find {} in hash", availabilityZone);
            return false;
        }
        assert(balancer != null);
        // Reads the consistent hash's rebalancing state, not this object's m_rebalancing.
        return balancer.isRebalancing();
    }
    
    public static String [] getPartitions(String availabilityZone)
    {
        ConsistentHashBalancer balancer = ConsistentHashBalancer.get(availabilityZone);
        // Partition names come straight from the zone's consistent hash.
        return balancer.getPartitions();
    }
    
    // Runs later in its own transaction: it copies force-replication, replica audit and remote
    // enable action from the policy, takes threads and objects per transaction from the arguments,
    // and hands off to rebalanceAdmin.
    @Asynchronous
    public void asyncRebalance(long numberofthreads, long objectspertransaction, String restorefromnode, PartitionManager.EnableAction enableAction)
    {
        Transaction.setTransactionDescription("asyncRebalance " + availabilityZoneName);
        m_logger.debug("asyncRebalance called for {}", availabilityZoneName);

        // Nothing is started while the engine is stopping.
        if (EngineServices.isStopping())
        {
            return;
        }
        
        DataDistributionPolicy policy;
        try
        {
            policy = availabilityZone.getDataDistributionPolicy();
        }
        catch (HighAvailabilityException e1)
        {
            m_logger.warn("Cannot rebalance, data distribution policy not set");
            return;
        }
        // Policy settings are read fresh on every call, so a changed policy applies to the next
        // rebalance.
        PartitionProperties properties = policy.getpartitionProperties();
        
        Partition.Properties partitionProperties = new Partition.Properties();
        
        partitionProperties.forceReplication(properties.getForceReplication());
        partitionProperties.setObjectsLockedPerTransaction(objectspertransaction);
        partitionProperties.setNumberOfThreads(numberofthreads);
        partitionProperties.setReplicaAudit(properties.getReplicaAudit());
        partitionProperties.setRemoteEnableAction(properties.getRemoteEnableAction());
        // Both rebalance paths set the foreign audit to IGNORE_NODE_LIST.
        partitionProperties.setForeignAudit(Partition.Properties.ForeignAudit.IGNORE_NODE_LIST);
        
        // An empty string means no restore node; any other value names the node to restore from.
        if (restorefromnode.length() > 0)
        {
            partitionProperties.restoreFromNode(restorefromnode);
        }
    
        ConsistentHashBalancer balancer = ConsistentHashBalancer.get(availabilityZoneName);
        try
        {
            // Failures are ignored, so the completion below is still queued.
            balancer.rebalanceAdmin(availabilityZone, partitionProperties, enableAction);
        }
        catch (HighAvailabilityException e)
        {
        }
        
        // Queued as its own asynchronous call, which logs completion and clears m_rebalancing.
        asyncRebalanceDone();
    }
    //----------------------------------------------------------------------------------
    // Instance operations
    
    /**
     * Creates the partition balancer - only a single one is created per availability zone
     * 
     * @param availabilityZone The availability zone monitored by this balancer.
     */
    PartitionBalancer(@KeyField(fieldName="availabilityZone")AvailabilityZone availabilityZone)
    {
        // Called through getOrCreateSingleResult with the key field value; the zone name is copied
        // so later calls need not fetch it again.
        this.availabilityZone = availabilityZone;
        this.availabilityZoneName = availabilityZone.getName();
    }

    /**
     * Compute the partition name for a given object and key.
     * 
     * @param obj
     * @param keyName
     * @return partition name
     */
    String getPartitionByKey(Object obj, String keyName)
    {
        // The key's bytes are hashed in full, so keyData.length is passed as the length.
        byte [] keyData = KeyManager.getKeyData(obj, keyName);
        VirtualPartition vpartition = ConsistentHashBalancer.getPartition(availabilityZoneName, keyData, keyData.length);
        if (vpartition == null)
        {
            // Null when the zone's hash yields no virtual partition for these bytes.
            return null;
        }
        return vpartition.m_name;
    }
    
    /**
     * Compute the partition name for a given object and field.
     * 
     * @param obj
     * @param fieldIndex
     * @param fieldClass
     * @return partition name
     */
    String getPartitionByField(Object obj, int fieldIndex, String fieldClass)
    {
        // The field value is written into the buffer, and position() gives the number of bytes
        // written, which is the length hashed.
        ByteBuffer buf = new ByteBuffer();
        buf.getFieldData(obj, fieldIndex, fieldClass);
        
        VirtualPartition vpartition = ConsistentHashBalancer.getPartition(availabilityZoneName, buf.array(), buf.position());
        if (vpartition == null)
        {
            return null;
        }
        
        return vpartition.m_name;
    }
    
    // Hashes caller-supplied bytes up to keyLen and resolves the virtual partition name to the
    // platform Partition.
    Partition findPartition(byte [] keyData, int keyLen)
    {
        VirtualPartition vpartition = ConsistentHashBalancer.getPartition(availabilityZoneName, keyData, keyLen);
        if (vpartition == null)
        {
            return null;
        }
        return PartitionManager.getPartition(vpartition.m_name);
    }

    /**
     * Marks the balancer as rebalancing and starts an asynchronous rebalance
     * of the partitions after the list of nodes changed.
     * 
     * @param nodeAction
     */
    void rebalancePartitions(NodeAction nodeAction)
    {
        // Sets the flag through asyncRebalanceStart, then queues the rebalance, whose last step
        // clears the flag through asyncRebalanceDone.
        asyncRebalanceStart();
        asyncRebalancePartitions(nodeAction);
    }
    
    @Asynchronous
    void asyncRebalancePartitions(NodeAction nodeAction)
    {
        Transaction.setTransactionDescription("asyncRebalancePartitions " + availabilityZoneName);
        
        if (EngineServices.isStopping())
        {
            return;
        }
        
        // Only ADD_NODE counts as an addition; any other action takes the removal path.
        if (nodeAction == NodeAction.ADD_NODE)
        {
            m_logger.info("Availability zone '{}' re-balancing started due to node added", availabilityZoneName);
        }
        else
        {
            m_logger.info("Availability zone '{}' re-balancing started due to node removed", availabilityZoneName);
        }

        ConsistentHashBalancer balancer = ConsistentHashBalancer.get(availabilityZoneName);
        DynamicDataDistributionPolicy policy = null;
        try
        {
            policy = (DynamicDataDistributionPolicy) availabilityZone.getDataDistributionPolicy();
        }
        catch (HighAvailabilityException e1)
        {
            return;
        }

        // Unlike asyncRebalance, thread count and objects per transaction come from the policy,
        // not from arguments.
        PartitionProperties partitionProperties = policy.getpartitionProperties();
        Partition.Properties properties = new Partition.Properties();
        properties.forceReplication(partitionProperties.getForceReplication());
        properties.setObjectsLockedPerTransaction(partitionProperties.getObjectsLockedPerTransaction());
        properties.setNumberOfThreads(partitionProperties.getNumberOfThreads());
        properties.setForeignAudit(Partition.Properties.ForeignAudit.IGNORE_NODE_LIST);
        properties.setReplicaAudit(partitionProperties.getReplicaAudit());
        properties.setRemoteEnableAction(partitionProperties
                .getRemoteEnableAction());
        if (nodeAction == NodeAction.ADD_NODE) {
            try {
                balancer.rebalanceAdd(availabilityZone, properties, partitionProperties.getEnableAction());
            } catch (HighAvailabilityException e) {
            }
        } else {
            // sleep for a bit so that the node IS gone entirely
            try {
                // One second pause before removal; an interrupt just ends the wait early.
                Thread.sleep(1000);
            } catch (InterruptedException e) {

            }

            try {
                // Failures from rebalanceAdd or rebalanceRemove are ignored, and completion is
                // still queued.
                balancer.rebalanceRemove(availabilityZone, properties, partitionProperties.getEnableAction());
            } catch (HighAvailabilityException e) {
            }
        }
        
        asyncRebalanceDone();
    }
    
    boolean isRebalancing()
    {
        return m_rebalancing;
    }
    
    @Asynchronous
    void asyncRebalanceDone()
    {
        // Runs in its own transaction, logs completion and clears the flag that
        // asyncRebalanceStart set.
        Transaction.setTransactionDescription("asyncRebalanceDone " + availabilityZoneName);
        m_logger.info("Availability zone '{}' re-balancing completed", availabilityZoneName);
        m_rebalancing = false;
    }
    
    @Asynchronous
    void asyncRebalanceStart()
    {
        // Runs asynchronously like the other async methods, so the flag is set in its own
        // transaction.
        m_rebalancing = true;
    }
    
    //---------------------------------------------------------------------------------
    
    /**
     * returns the partition balancer for the instance.
     * 
     * @param availabilityZone
     * @return
     */
    public static PartitionBalancer find(AvailabilityZone availabilityZone)
    {
        KeyManager<PartitionBalancer> km = new KeyManager<>();
        KeyQuery<PartitionBalancer> kq = km.createKeyQuery(PartitionBalancer.class, "ByAvailabilityZone");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("availabilityZone", availabilityZone);
        kq.defineQuery(fvl);
        // Read lock only; returns null when no balancer exists for the zone.
        return kq.getSingleResult(LockMode.READLOCK);
    }

    /**
     * Create or return hash for an availability zone and create a rebalance node notifier
     * for it
     * 
     * @param zone the availability zone
     * @throws HighAvailabilityException
     */
    private void initialize(AvailabilityZone zone) throws HighAvailabilityException
    {
        // Delete the notifiers left over for this availability zone
        for (RebalanceNodeNotifier oldNotifer : ManagedObject.extent(RebalanceNodeNotifier.class))
        {
            // Only notifiers whose zone name equals this zone's are deleted; notifiers of other
            // zones stay in place.
            if (oldNotifer.getAvailabilityZoneName().equals(zone.getName()))
            {
                ManagedObject.delete(oldNotifer);
            }
        }

        // Registers the consistent hash for the zone with this balancer as its owner.
        ConsistentHashBalancer.create(this, zone);
        
        // Register a NodeNotifier to watch for leaving nodes. It will cause a rebalance
        // when a node leaves
        m_nodeNotifier = new RebalanceNodeNotifier(this);
        // The new notifier is scheduled for deletion when the engine shuts down.
        Shutdown.deleteOnExit(m_nodeNotifier);

        return;
    }
}
