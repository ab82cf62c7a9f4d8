package com.tibco.ep.dtm.ha;

import com.lanbeto.platform.DeleteTrigger;
import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.ResourceUnavailableException;
import com.lanbeto.platform.annotation.Asynchronous;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.highavailability.Partition;
import com.lanbeto.platform.highavailability.PartitionManager;
import com.lanbeto.platform.highavailability.PartitionNotFound;
import com.lanbeto.platform.highavailability.PartitionNotifier;
import com.lanbeto.platform.highavailability.ReplicaNode;
import com.lanbeto.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.ha.mappers.DynamicPartitionMapper;
import com.tibco.ep.dtm.ha.mappers.HashMapper;
import com.tibco.ep.dtm.ha.mappers.PartitionBalancer;
import com.tibco.ep.dtm.ha.mappers.RoundRobinMapper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dynamic data distribution policy implementation.
 * Dynamic data distribution policies provide the ability to
 * manage data in partitions which are dynamically
 * mapped across all dtm node instances that are part of the
 * nodes policy.
 */
public final class DynamicDataDistributionPolicy extends DataDistributionPolicy implements DeleteTrigger {

    private static final Logger logger = LoggerFactory.getLogger(DynamicDataDistributionPolicy.class);

    //number of replicas for primary partition
    private long primaryNumberOfReplicas = 1;
    //number of replicas for backup partition
    private long backupNumberOfReplicas = 1;
    //replication type for primary partition
    private ReplicaNode.ReplicationType primaryReplicationType = ReplicaNode.ReplicationType.SYNCHRONOUS;
    //replication type for backup partition
    private ReplicaNode.ReplicationType backupReplicationType = ReplicaNode.ReplicationType.SYNCHRONOUS;
    //pattern match for primary nodes
    private String primaryNodePattern = "";
    //pattern match for backup nodes
    private String backupNodePattern = "";

     // round robin mappers
    private static final String ROUNDROBINMAPPERS = "roundRobinMappers";
    // hash mappers by field
    private static final String HASHMAPPERSBYFIELD = "hashMappersByField";
    // hash mappers by managed key
    private static final String HASHMAPPERSBYKEY = "hashMappersByKey";
    // region types for dynamic data distribution policy
    private static final String REGIONMAPS = "regionTypes";
    // partition notifiers
    private static final String PARTITIONNOTIFIERS = "notifiers";
    // partition names
    private static final String PARTITIONS = "partitions";

    //number of partitions to create, default 64
    private long numberOfPartitions = 64;
    //number of clones to create for each partition, default 1000
    private long numberOfClones = 1000;
    /**
     * Read once when the class loads. activate compares this name with the zone members and with
     * both node patterns through Pattern.matches, which requires the whole name to match.
     */
    private static final String localNode = System.getProperty("com.lanbeto.platform.node.name");

    /**
     An exception as MAPPER_DOESNT_APPLY will be thrown when a mapper other than
     hash mapper by field or hash mapper by key name
     */
    static final String MAPPER_DOESNT_APPLY =
            "Mapper ''{0}'' does not apply to dynamic data distribution policy.  Must be one of " +
            "hash by field or hash by key.";
    static final String MAPPER_NOT_CREATED =
            "Mapper ''{0}'' could not be created - ''{1}''";

    /**
     * Constructor
     *
     * @param dataDistributionPolicyName data distribution policy name
     */
    DynamicDataDistributionPolicy(@KeyField(fieldName = "dataDistributionPolicyName")
                                  String dataDistributionPolicyName) {
        super(dataDistributionPolicyName);
    }


    /**
     * @param dataDistributionPolicyName data distribution policy name
     * @return the dynamic data distribution policy for {@code dataDistributionPolicyName}
     * create a new dynamic data distribution policy if one does not already exist
     */
    public static DynamicDataDistributionPolicy getOrCreate(String dataDistributionPolicyName) {
        // This is checked only when assertions are enabled.
        assert (dataDistributionPolicyName != null);
        logger.debug("policy:"+dataDistributionPolicyName+" getOrCreate");
        KeyManager<DynamicDataDistributionPolicy> keyManager = new KeyManager<>();
        KeyQuery<DynamicDataDistributionPolicy> keyQuery = keyManager.createKeyQuery(
                DynamicDataDistributionPolicy.class,
                "ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("dataDistributionPolicyName", dataDistributionPolicyName);
        keyQuery.defineQuery(keyFieldValueList);

        // The name is the only key field, so no extra fields are passed. The write lock is held on
        // the returned policy whether it was found or created.
        return keyQuery.getOrCreateSingleResult(LockMode.WRITELOCK, null);
    }


    /**
     * @param regionType        region type
     * @param numberOfReplicas  Set the number of replicas associated
     *                          with a region type.
     */
    public void setNumberOfReplicas(RegionType regionType, long numberOfReplicas)
                                    throws HighAvailabilityException {
        logger.debug("policy:" + dataDistributionPolicyName +
                     " setNumberOfReplicas regionType:" + regionType +
                     " numberOfReplicas:" + numberOfReplicas);
        // Any region type other than PRIMARY, including null, selects the backup settings. The
        // same rule holds in every getter and setter here.
        if (regionType == RegionType.PRIMARY) {
            this.primaryNumberOfReplicas  = numberOfReplicas;
        } else {
            this.backupNumberOfReplicas = numberOfReplicas;
        }
        // The next activate will rebuild the partitions through
        // PartitionBalancer.initializePartitions.
        setPropertiesUpdated(true);
    }

    public long getNumberOfReplicas(RegionType regionType) {
        if (regionType == RegionType.PRIMARY) {
            return primaryNumberOfReplicas;
        } else {
            return backupNumberOfReplicas;
        }
    }

    /**
     * @param regionType      region type
     * @param replicationType Set the replication type associated with a region type.
     *
     */
    public void setReplicationType(RegionType regionType,
                                   ReplicaNode.ReplicationType replicationType) {
        logger.debug("policy:"+dataDistributionPolicyName+
                     " setReplicationType regionType:"+ regionType +
                     " replicationType:" + replicationType);
        if (regionType == RegionType.PRIMARY) {
            this.primaryReplicationType = replicationType;
        } else {
            this.backupReplicationType = replicationType;
        }
        setPropertiesUpdated(true);
    }

    public ReplicaNode.ReplicationType getReplicationType(RegionType regionType) {
        if (regionType == RegionType.PRIMARY) {
            return this.primaryReplicationType;
        } else {
            return this.backupReplicationType;
        }
    }

    /**
     * @param regionType  region type
     * @param nodePattern define a node pattern for a region type
     *                    Nodes matching the pattern
     *                    will be added to the node region type membership list.
     */
    public void setNodePattern(RegionType regionType,
                               String nodePattern) {
        assert (nodePattern != null);
        logger.debug("policy:"+dataDistributionPolicyName+
                     " setNodePattern regionType:"+ regionType +
                     " nodePattern:" + nodePattern);
        if (regionType == RegionType.PRIMARY) {
            primaryNodePattern = nodePattern;
        } else {
            backupNodePattern = nodePattern;
        }
        setPropertiesUpdated(true);
    }

    public String getNodePattern(RegionType regionType) {
        if (regionType == RegionType.PRIMARY) {
            return primaryNodePattern;
        } else {
            return backupNodePattern;
        }
    }
    /**
     * @param nodeName
     * @param type
     * Assign an explicit RegionType to a node name.
     */
    public void setNodeType(String nodeName,
                            RegionType type)  {
        assert (nodeName != null);
        logger.debug("policy:"+dataDistributionPolicyName+
                     " setNodeType nodeName:"+ nodeName +" type:" + type);
        // Setting a node a second time replaces its type but keeps its original insertion order.
        ManagedMap.getOrCreate(this, REGIONMAPS, nodeName, type.toString());
        setPropertiesUpdated(true);
    }

    /**
     * @param nodeName
     * @return the type defined for a node name.
     * If no node has an explicit type, the node patterns are matched instead;
     * null if no type applies.
     */
    public RegionType  getNodeType(String nodeName) {
        assert (nodeName != null);
        RegionType type = null;
        // An explicit type for this node takes precedence over the patterns.
        ManagedMap m = ManagedMap.get(this, REGIONMAPS, nodeName);
        if (m == null) {
            long boundNodes = 0;
            // This only needs to know whether any node has an explicit type.
            for (ManagedMap thisMap : ManagedMap.getAll(this, REGIONMAPS)) {
                boundNodes++;
            }
            // The patterns are consulted only while no node at all has an explicit type. Once any
            // node is bound, every unbound node gets null.
            if (boundNodes == 0) {
                String primaryPattern = this.getNodePattern(RegionType.PRIMARY);
                String backupPattern = this.getNodePattern(RegionType.BACKUP);
                // Primary is tested first, so a name matching both patterns is PRIMARY. The
                // default empty pattern matches no non-empty name, because matches needs the whole
                // input to match.
                if (primaryPattern != null && Pattern.matches(primaryPattern,nodeName)) {
                    type = RegionType.PRIMARY;
                } else if (backupPattern != null && Pattern.matches(backupPattern,nodeName)) {
                    type = RegionType.BACKUP;
                }
            }
        } else {
            // The stored text is what setNodeType wrote from type.toString().
            type = RegionType.valueOf(m.getValue());
        }
        return type;
    }


    /**
     * @param numberOfPartitions Set the number of partitions to create
     */
    public void setNumberOfPartitions(long numberOfPartitions)
                                      throws HighAvailabilityException {
        logger.debug("policy:"+dataDistributionPolicyName+
                     " setNumberOfPartitions numberOfPartitions:"+ numberOfPartitions);
        this.numberOfPartitions = numberOfPartitions;
        setPropertiesUpdated(true);
    }

    /**
     *
     * @return the number of partitions to create
     */
    public long getNumberOfPartitions() {
        return numberOfPartitions;
    }

    /**
     * @param numberOfClones Set the number of clones to create for each of the partitions
     */
    public void setNumberOfClones(long numberOfClones)
                                  throws HighAvailabilityException {
        logger.debug("policy:"+dataDistributionPolicyName+
                     " setNumberOfClones numberOfClones:"+ numberOfClones);
        this.numberOfClones = numberOfClones;
        setPropertiesUpdated(true);
    }

    /**
     *
     * @return the number of clones to create for each of the partitions
     */
    public long getNumberOfClones() {
        return numberOfClones;
    }


    /**
     * @param className mapper class name
     * @param fieldName  field name for the mapper
     *
     */
    @Override
    public void createHashMapperByField(String className, String fieldName)
                                        throws HighAvailabilityException {
        logger.debug("policy:"+dataDistributionPolicyName+
                     " createHashMapperByField className:"+ className +
                     " fieldName:"+ fieldName);
        try {
            // The mapper is audited before it is recorded, so a rejected class is never stored.
            // Recording the same class again replaces its field name.
            HashMapper.auditMapper(className, fieldName);
        } catch (ConfigurationException e) {
            throw new HighAvailabilityException(
                    MessageFormat.format(MAPPER_NOT_CREATED, className, e.getMessage()));
        }
        ManagedMap.getOrCreate(this, HASHMAPPERSBYFIELD, className, fieldName);
    }

    /**
     * @param className mapper class name
     * @param keyName key name for the mapper
     *                Create a hash mapper by key Name.
     */
    @Override
    public void createHashMapperByKey(String className, String keyName)
                                      throws HighAvailabilityException {
        logger.debug("policy:"+dataDistributionPolicyName+
                     " createHashMapperByKey className:"+ className +
                     " keyName:" + keyName);
        try {
            // The mapper is audited before it is recorded. A second call for the same class
            // replaces its key name.
            DynamicPartitionMapper.auditMapper(className, keyName);
        } catch (ConfigurationException e) {
            throw new HighAvailabilityException(
                    MessageFormat.format(MAPPER_NOT_CREATED, className, e.getMessage()));
        }
        ManagedMap.getOrCreate(this, HASHMAPPERSBYKEY, className, keyName);
    }

    /**
     * Create a custom mapper for a given class.
     *
     * @param className         mapper class name
     * @param factoryClassName  factory classname for the mapper
     * @param value             value for the mapper
     *
     *                          This method is not supported for dynamic data distribution policies.
     */
    @Override
    public void createCustomMapper(String className,
                                   String factoryClassName,
                                   String value)
                                   throws HighAvailabilityException {
        // This always fails, so custom mappers are never recorded by this policy.
        throw new HighAvailabilityException(
                MessageFormat.format(MAPPER_DOESNT_APPLY, className));
    }

    /**
     * @param className mapper class name
     */
    @Override
    public void createRoundRobinMapper(String className) throws HighAvailabilityException {
        logger.debug("policy:"+dataDistributionPolicyName+
                     " createRoundRobinMapper className:"+ className);
        try {
            RoundRobinMapper.auditMapper(className);
        } catch (ConfigurationException e) {
            throw new HighAvailabilityException(
                    MessageFormat.format(MAPPER_NOT_CREATED, className, e.getMessage()));
        }
        // The class name is stored as both key and value. toString prints only the keys of this
        // map.
        ManagedMap.getOrCreate(this, ROUNDROBINMAPPERS, className, className);
    }

    /**
     * @return list of partition names
     */
    @Override
    public List<String> getPartitions() {
        List<String> partitions = new ArrayList<>();
        // This literal is the same as PARTITIONS. Names come back in the order they were first
        // recorded. Entries are removed only by uponDelete, so names kept from earlier activations
        // stay in the list.
        for (ManagedMap m : ManagedMap.getAll(this, "partitions")) {
            partitions.add(m.getKey());
        }
        return partitions;
    }

    @Asynchronous
    void activateAsync(final AvailabilityZone availabilityZone)
                       throws HighAvailabilityException {
        // This forces the partitions to be rebuilt even when no property changed.
        setPropertiesUpdated(true);
        activate(availabilityZone);
    }

    @Override
    void activate(final AvailabilityZone availabilityZone)
                  throws HighAvailabilityException {
        boolean activate = false;
        //activate only on nodes belonging to this availabilityZone or matching a policy node pattern
        for (String thisNode : availabilityZone.getNodes()) {
            if (thisNode.equals(localNode)) {
                activate = true;
            }
        }
        // A matching pattern can activate a node outside the zone. Both tests are full-string
        // matches, so an empty pattern never matches a non-empty node name.
        if (Pattern.matches(primaryNodePattern, localNode)) {
            activate = true;
        }
        if (Pattern.matches(backupNodePattern, localNode)) {
            activate = true;
        }
        if (activate) {
            logger.debug("zone:"+availabilityZone.getName()+
                         " activate policy:" + this);
            // Every recorded mapper class is validated between startValidatMapper and
            // endValidatMapper. The closing call comes only after all mappers and notifiers are
            // installed.
            startValidatMapper();
            for (ManagedMap m : ManagedMap.getAll(this, HASHMAPPERSBYFIELD)) {
                validateMapper(m.getKey());
            }
            for (ManagedMap m : ManagedMap.getAll(this, HASHMAPPERSBYKEY)) {
                validateMapper(m.getKey());
            }
            for (ManagedMap m : ManagedMap.getAll(this, ROUNDROBINMAPPERS)) {
                validateMapper(m.getKey());
            }
            // The balancer must exist before the partitions are initialized or listed below.
            PartitionBalancer.createPartitionBalancer(availabilityZone);

            // Partitions are rebuilt only after a property change or a call through activateAsync.
            // Clearing the flag next stops a later activation without changes from rebuilding
            // them.
            if (this.getPropertiesUpdated()) {
                PartitionBalancer.initializePartitions(availabilityZone);
            }
            this.setPropertiesUpdated(false);
            // These names are recorded before the round robin mappers run, because those mappers
            // read the list back through getPartitions().
            for (String partitionName :
                    PartitionBalancer.getPartitions(availabilityZone.getName())) {
                ManagedMap.getOrCreate(this, PARTITIONS, partitionName, partitionName);
            }
            for (ManagedMap m : ManagedMap.getAll(this, HASHMAPPERSBYFIELD)) {
                // Hash-by-field mappers get only the partitions the balancer now holds for this
                // zone. The round robin mappers below get every name ever recorded.
                HashMapper.installSingleMapper(
                        false, m.getKey(), m.getValue(),
                        PartitionBalancer.getPartitions(availabilityZone.getName()));
            }

            for (ManagedMap m : ManagedMap.getAll(this, HASHMAPPERSBYKEY)) {
                DynamicPartitionMapper.installSingleMapper(m.getKey(), m.getValue(), availabilityZone);
            }
            for (ManagedMap m : ManagedMap.getAll(this, ROUNDROBINMAPPERS)) {
                RoundRobinMapper.installMapper(new String[]{m.getKey()}, this.getPartitions().toArray(new String[0]));
            }
            // Notifiers saved while their partition did not exist yet are applied now and then
            // deleted, so each one is applied once.
            for (ManagedMap m : ManagedMap.getAll(this, PARTITIONNOTIFIERS)) {
                PartitionManager.getPartition(m.getKey()).setNotifier((PartitionNotifier)ManagedObject.referenceToObject(m.getValue()));
                ManagedObject.delete(m);
            }
            endValidatMapper();
        }
    }

    @Override
    void deactivatePartitions() {
        // A partition that cannot be disabled is logged and skipped, and the remaining partitions
        // are still disabled.
        for (String partitionName : getPartitions()) {
            PartitionProperties partitionProperties = this.getpartitionProperties();
            Partition partition = PartitionManager.getPartition(partitionName);
            try {
                partition.disable(partitionProperties.getDisableAction());
            } catch (ResourceUnavailableException e) {
                logger.warn(e.getMessage());
            }
        }
    }

    @Override
    boolean isRebalancing(String availabilityZoneName) {
        return PartitionBalancer.isRebalancing(availabilityZoneName);
    }



    @Override
    void rebalance(final AvailabilityZone availabilityZone,
                   final Long numberofthreads,
                   final Long objectspertransaction,
                   final String restorefromnode,
                   final PartitionManager.EnableAction enableAction) {
        // With no partitions in the zone there is nothing to move.
        if (PartitionBalancer.getPartitions(availabilityZone.getName()).length == 0) {
            return;
        }
        long threadCount;
        // Null arguments fall back to this policy's partition properties.
        if (numberofthreads != null) {
            threadCount = numberofthreads;
        } else {
            threadCount = this.getpartitionProperties().getNumberOfThreads();
        }
        long objectsPerTransaction;
        if (objectspertransaction != null) {
            objectsPerTransaction = objectspertransaction;
        } else {
            objectsPerTransaction = this.getpartitionProperties().getObjectsLockedPerTransaction();
        }

        // An empty string means there is no restore node.
        String restoreNode = "";
        if (restorefromnode != null && restorefromnode.length() > 0) {
            // We are going to do restore for this partition from given node;
            restoreNode = restorefromnode;
        }
        logger.info("Availability zone '{}' re-balancing started due to admin command", availabilityZone.getName());
        PartitionBalancer.find(availabilityZone).asyncRebalance(
                threadCount, objectsPerTransaction, restoreNode, enableAction);
    }

    @Override
    public void uponDelete() {
        // The map entries are separate managed objects tied to this policy only by its reference
        // string, so they are removed here when the policy is deleted.
        for (ManagedMap m : ManagedMap.getAll(this, REGIONMAPS)) {
            ManagedObject.delete(m);
        }
        for (ManagedMap m : ManagedMap.getAll(this, ROUNDROBINMAPPERS)) {
            ManagedObject.delete(m);
        }
        for (ManagedMap m : ManagedMap.getAll(this, HASHMAPPERSBYFIELD)) {
            ManagedObject.delete(m);
        }
        for (ManagedMap m : ManagedMap.getAll(this, HASHMAPPERSBYKEY)) {
            ManagedObject.delete(m);
        }
        for (ManagedMap m : ManagedMap.getAll(this, PARTITIONNOTIFIERS)) {
            ManagedObject.delete(m);
        }
        for (ManagedMap m : ManagedMap.getAll(this, PARTITIONS)) {
            ManagedObject.delete(m);
        }
    }

    @Override
    public String toString() {
        // getAllAsString returns an empty string for a map with no entries, so empty sections are
        // left out.
        return
                "[type=DYNAMIC, " +
                "primaryNumberOfReplicas=" + primaryNumberOfReplicas + ", " +
                "backupNumberOfReplicas=" + backupNumberOfReplicas + ", " +
                "primaryReplicationType=" + primaryReplicationType + ", " +
                "backupReplicationType=" + backupReplicationType + ", " +
                "primaryNodePattern=" + primaryNodePattern + ", " +
                "backupNodePattern=" + backupNodePattern + ", " +
                (ManagedMap.getAllAsString(this, REGIONMAPS).length() > 0 ?
                        "regionTypes=" + ManagedMap.getAllAsString(this, REGIONMAPS) + ", " : "") +
                (ManagedMap.getAllAsString(this, HASHMAPPERSBYFIELD).length() > 0 ?
                        "hashMappersByField=" + ManagedMap.getAllAsString(this, HASHMAPPERSBYFIELD) + ", " : "") +
                (ManagedMap.getAllAsString(this, HASHMAPPERSBYKEY).length() > 0 ?
                        "hashMappersByKey=" + ManagedMap.getAllAsString(this, HASHMAPPERSBYKEY) + ", " : "") +
                (ManagedMap.getAllAsString(this, ROUNDROBINMAPPERS).length() > 0 ?
                        "roundRobinMappers=" + ManagedMap.getKeysAsString(this, ROUNDROBINMAPPERS) + ", " : "") +
                (ManagedMap.getAllAsString(this, PARTITIONNOTIFIERS).length() > 0 ?
                        "partitionNotifiers=" + ManagedMap.getAllAsString(this, PARTITIONNOTIFIERS) + ", " : "") +
                "numberOfPartitions=" + numberOfPartitions +  ", " +
                "numberOfClones=" + numberOfClones +
                "]";
    }

    @Override
    public void setPartitionNotifier(PartitionNotifier partitionNotifier,
                                     String partitionName)  {
        assert partitionNotifier != null;
        assert partitionName != null;
        try {
            // If the partition already exists, the notifier is set at once. Otherwise a reference
            // to it is saved and applied by the next activate.
            Partition partition = PartitionManager.getPartition(partitionName);
            partition.setNotifier(partitionNotifier);
            logger.debug("Created partition notifier for partition {}", partitionName);
        } catch(PartitionNotFound e) {
            ManagedMap.getOrCreate(this, PARTITIONNOTIFIERS, partitionName, ManagedObject.objectToReference(partitionNotifier));
        }
        // This also makes the next activate rebuild the partitions.
        setPropertiesUpdated(true);
    }
}
