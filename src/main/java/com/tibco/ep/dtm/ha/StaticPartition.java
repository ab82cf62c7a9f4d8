package com.tibco.ep.dtm.ha;

import com.lanbeto.platform.DeleteTrigger;
import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.annotation.KeyList;
import com.lanbeto.platform.annotation.Managed;
import com.lanbeto.platform.highavailability.ReplicaNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only one StaticPartition per name can exist, because the ByName key is unique.
 */
@Managed
@KeyList(keys = { @Key(name = "ByName", unique = true, fields = { "partitionName" }) })
public class StaticPartition implements DeleteTrigger {

    private static final Logger logger = LoggerFactory.getLogger(StaticPartition.class);

    private final String partitionName;

    private String activeNode;
    private static final String REPLICANODES = "replicaNodes";

    StaticPartition(@KeyField(fieldName = "partitionName") String partitionName) {
        this.partitionName = partitionName;
    }

    /**
     * Get the static partition by name, creating it if it does not exist.
     * @param partitionName the name of the static partition
     * @return the write-locked static partition
     */
    static StaticPartition getOrCreate(String partitionName) {
        // getOrCreateSingleResult needs no extra values here because partitionName, the only key
        // field, already comes from the query. A new instance starts with no active node and no
        // replica entries.
        assert partitionName != null;

        KeyManager<StaticPartition> keyManager = new KeyManager<StaticPartition>();
        KeyQuery<StaticPartition> keyQuery = keyManager.createKeyQuery(StaticPartition.class, "ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("partitionName", partitionName);
        keyQuery.defineQuery(keyFieldValueList);
        KeyFieldValueList args = new KeyFieldValueList();
        return keyQuery.getOrCreateSingleResult(LockMode.WRITELOCK, args);
    }

    /**
     * Set the active node for a static partition.
     * @param activeNode the active node for the static partition.
     * @throws HighAvailabilityException
     */
    public void setActiveNode(String activeNode) throws HighAvailabilityException {
        logger.debug("static partition: " + partitionName + " setActiveNode " + activeNode);
        assert activeNode != null;
        this.activeNode = activeNode;
    }

    /**
     * Set the replica nodes for a static partition. This will override the current setting
     * @param replicaNodes the replica nodes, each with its ReplicaNode.ReplicationType
     * @throws HighAvailabilityException
     */
    public void setReplicaNodes(List<ReplicaNode> replicaNodes) throws HighAvailabilityException {
        // The stored value is the enum's toString(), and getReplicaNodes reads it back with
        // valueOf, so the two must keep agreeing.
        assert replicaNodes != null;

        // delete old replicas 
        for(ManagedMap m: ManagedMap.getAll(this, REPLICANODES)) {
            ManagedObject.delete(m);
        }

        // add new replicas 
        for(ReplicaNode r: replicaNodes) {
            logger.debug("static partition: " + partitionName + " setReplicaNode " + r.getNodeName());
            ManagedMap.getOrCreate(this, REPLICANODES, r.getNodeName(), r.getReplicationType().toString());
        }
    }

    /**
     * Get the active node from a static partition
     * @return the active node, empty if not set
     */
    public Optional<String> getActiveNode() {
        return Optional.ofNullable(activeNode);
    }

    /**
     * If set, get a list of ReplicaNode.ReplicationType per static partition
     * @return the replica nodes, empty if none are set
     */
    public Optional<List<ReplicaNode>> getReplicaNodes() {

        // Each map entry is rebuilt as a node name plus a ReplicationType parsed from the stored
        // string.
        List<ReplicaNode> replicas = new ArrayList<ReplicaNode>();

        for(ManagedMap m: ManagedMap.getAll(this, REPLICANODES)) {
            replicas.add(new ReplicaNode(m.getKey(), ReplicaNode.ReplicationType.valueOf(m.getValue())));
        }

        // No entries means an empty Optional, never an empty list, so callers test isPresent() and
        // not size.
        if(replicas.isEmpty()) {
            return Optional.ofNullable(null);
        } 

        return Optional.of(replicas);
    }

    /**
     * get the static partition name
     * @return the static partition name
     */
    public String getName() {
        return partitionName;
    }

    // Replica entries are separate managed objects keyed by this partition. They are removed here
    // so deleting the partition leaves none of them behind.
    @Override
    public void uponDelete() {
        for(ManagedMap m: ManagedMap.getAll(this, REPLICANODES)) {
            ManagedObject.delete(m);
        }
    }

    @Override
    public String toString() {
        return "StaticPartition [partitionName=" + partitionName + ", activeNode=" + activeNode + ", replicaNodes="
                + ManagedMap.getAllAsString(this, REPLICANODES) + "]";
    }

}
