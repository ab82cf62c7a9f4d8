package com.tibco.ep.dtm.ha;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.annotation.Managed;
import com.lanbeto.platform.highavailability.Partition;
import com.lanbeto.platform.highavailability.PartitionManager;
import com.lanbeto.platform.highavailability.PartitionNotifier;
import com.tibco.ep.dtm.ha.mappers.ClassMapper;
import com.tibco.ep.dtm.ha.notifiers.QuorumNotifier;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for data distribution policies.
 * <p>A data distribution policy identifies, by name, the storage used by the application and how
 * class instances are mapped to partitions.
 *
 * <p>The policy defines:
 * <ul>
 * <li>The partition properties used when distributing data.</li>
 * <li>The mapping of class instances to partitions.</li>
 * <li>The custom quorum notifiers invoked on state change.</li>
 * </ul>
 *
 */
@Managed
@Key(name = "ByName", fields = { "dataDistributionPolicyName" }, unique = true)
public abstract class DataDistributionPolicy
{
    // The unique "ByName" key allows at most one policy per name.
    private final static Logger logger = LoggerFactory.getLogger(DataDistributionPolicy.class);

    /** The name of the policy. */
    final String dataDistributionPolicyName;

    static final String DATADISTRIBUTIONPOLICY_DOESNT_EXIST = "Data distribution policy ''{0}'' does not exist";
    static final String INVALID_QUORUM_CLASS = "Quorum class ''{0}'' does not exist";
    static final String INVALID_QUORUM_SUBCLASS = "Quorum class ''{0}'' is not a subclass of QuorumNotifier";
    public static final String ERROR_DUPLICATE_MAPPER = "Data mapper ''{0}'' is referenced more than once";

    /** Force replication of changes to all replicas when update occurs. */
    private boolean forceReplication = false;

    /** Number of objects to process in a single atomic transaction when transferring data. */
    private long objectsLockedPerTransaction = 1000;

    /** Maximum number of threads to process the data transfer. */
    private long numberOfThreads = 1;

    /** Validation action to perform on partitions being foreign enabled. */
    private Partition.Properties.ForeignAudit foreignAudit = Partition.Properties.ForeignAudit.VERIFY_NODE_LIST;

    /** Validation action to perform on replicas. */
    private Partition.Properties.ReplicaAudit replicaAudit = Partition.Properties.ReplicaAudit.WAIT_ACTIVE;

    /** Action taken on the partition being disabled. */
    private PartitionManager.DisableAction disableAction = PartitionManager.DisableAction.LEAVE_CLUSTER_FORCE;

    /** Action taken on the partition being enabled. */
    private PartitionManager.EnableAction enableAction = PartitionManager.EnableAction.JOIN_CLUSTER;

    /** Action taken on the partition when a remote enable is received. */
    private Partition.Properties.RemoteEnableAction remoteEnableAction = Partition.Properties.RemoteEnableAction.LEAVE_DISABLED;

    /** If updates are replicated to all members of the cluster. */
    private boolean broadcastUpdates = true;

    /** list of custom quorum class names */
    private String[] customQuorum;
   
    /** Mapper names mapped to the name of the policy that uses them. */
    private static final HashMap<String, String> globalMappers = new HashMap<>();
    // Mapper names validated in the current round, mapped to the policy that claimed them. Both
    // maps are static, so they are shared by every policy in this JVM. They are not part of the
    // managed state.
    private static final HashMap<String, String> pendingMappers = new HashMap<>();

    // Set to true by setPartitionProperties and setBroadcastUpdates. Nothing in this class sets it
    // back to false.
    private boolean propertiesUpdated = false;
    /** Constructor. */
    DataDistributionPolicy(@KeyField(fieldName = "dataDistributionPolicyName") String dataDistributionPolicyName)
    {
        this.dataDistributionPolicyName = dataDistributionPolicyName;
    }

    /*
     * Sets the "propertiesUpdated" flag
     */
    void setPropertiesUpdated(boolean updated)
    {
        this.propertiesUpdated = updated;
    }
    /*
     * gets "propertiesUpdated" value
     */
    boolean getPropertiesUpdated()
    {
        return this.propertiesUpdated;
    }

    /**
     * Returns a DataDistributionPolicy for supplied dataDistributionPolicyName.
     *
     * @param dataDistributionPolicyName Policy name
     *
     * @return the DataDistributionPolicy.
     *
     * @throws HighAvailabilityException if the DataDistributionPolicy does not exist.
     */
    public static DataDistributionPolicy get(String dataDistributionPolicyName)
        throws HighAvailabilityException
    {
        assert (dataDistributionPolicyName != null);

        @SuppressWarnings("deprecation")
        KeyManager<DataDistributionPolicy> keyManager = new KeyManager<DataDistributionPolicy>();
        KeyQuery<DataDistributionPolicy> keyQuery = keyManager.createKeyQuery(DataDistributionPolicy.class, "ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("dataDistributionPolicyName", dataDistributionPolicyName);
        keyQuery.defineQuery(keyFieldValueList);
        // The policy is write-locked even for a plain lookup. exists() goes through here, so it
        // takes the same lock.
        DataDistributionPolicy policy = keyQuery.getSingleResult(LockMode.WRITELOCK);
        if (policy == null) {
            throw new HighAvailabilityException(MessageFormat.format(DATADISTRIBUTIONPOLICY_DOESNT_EXIST,
                                                                     dataDistributionPolicyName));
        }
        return policy;
    }

    /**
     * Returns {@code true} if data distribution policy with the provided name exists.
     *
     * @param dataDistributionPolicyName Policy name
     *
     * @return {@code true} or {@code false} based on existence
     */
    public static boolean exists(String dataDistributionPolicyName)
    {
        assert (dataDistributionPolicyName != null);

        try {
            get(dataDistributionPolicyName);
            return true;
        }
        catch (HighAvailabilityException e) {
            return false;
        }
    }

    /**
     * Returns the name of the policy.
     *
     * @return the policy name.
     */
    public String getName()
    {
        return dataDistributionPolicyName;
    }

    /**
     * Sets the partition properties used by the policy.
     *
     * @param properties The PartitionProperties
     */
    public void setPartitionProperties(PartitionProperties properties)
    {
        // properties must not be null. broadcastUpdates and the quorum list are not among the
        // copied values and keep their current settings.
        logger.debug("policy:" + dataDistributionPolicyName + " setPartitionProperties properties:" + properties); 
        this.forceReplication = properties.getForceReplication();
        this.objectsLockedPerTransaction = properties.getObjectsLockedPerTransaction();
        this.numberOfThreads = properties.getNumberOfThreads();
        this.foreignAudit = properties.getForeignAudit();
        this.replicaAudit = properties.getReplicaAudit();
        this.disableAction = properties.getDisableAction();
        this.enableAction = properties.getEnableAction();
        this.remoteEnableAction = properties.getRemoteEnableAction();
        setPropertiesUpdated(true);
    }

    /**
     * Gets the policy partition properties.
     *
     * @return the policy partition properties.
     */
    public PartitionProperties getpartitionProperties()
    {
        // Builds a new object each call, so changing the result does not change the policy. If a
        // setter rejects a stored value, its exception is dropped and that field keeps the new
        // object's initial value.
        PartitionProperties properties = new PartitionProperties();
        properties.setForceReplication(this.forceReplication);
        try {
            properties.setObjectsLockedPerTransaction(this.objectsLockedPerTransaction);
        }
        catch (HighAvailabilityException e) {
        }
        try {
            properties.setNumberOfThreads(this.numberOfThreads);
        }
        catch (HighAvailabilityException e) {
        }
        properties.setForeignAudit(this.foreignAudit);
        properties.setReplicaAudit(this.replicaAudit);
        properties.setDisableAction(this.disableAction);
        properties.setEnableAction(this.enableAction);
        properties.setRemoteEnableAction(this.remoteEnableAction);
        return properties;
    }

    /**
     * If data distribution policy updates should be broadcast to all members of cluster.
     * @param broadcastUpdates {@code true} if data distribution policy updates should be broadcast to all members of
     * cluster, otherwise {@code false}.
     *
     * @see DynamicDataDistributionPolicy
     */
    public void setBroadcastUpdates(boolean broadcastUpdates)
    {
        this.broadcastUpdates = broadcastUpdates;
        setPropertiesUpdated(true);
    }

    /**
     * If distribution policy updates should be broadcast to all members of cluster.
     *
     * @return If policy updates should be broadcast to all members of cluster.
     *
     * @see DynamicDataDistributionPolicy
     */
    public boolean getBroadcastUpdates()
    {
        return this.broadcastUpdates;
    }

    /**
     * Creates a HashMapper for a data class. The partition is determined by calculating the hash for the supplied
     * field.
     *
     * @param mapperName The name of the mapper.
     * @param fieldName The name of the field in the data class used to calculate the hash.
     *
     * @throws HighAvailabilityException if the mapper cannot be created.
     */
    public abstract void createHashMapperByField(String mapperName, String fieldName)
        throws HighAvailabilityException;

    /**
     * Creates a HashMapper for a data class. The partition is determined by calculating the hash for the supplied
     * key.
     *
     * @param mapperName The name of the mapper.
     * @param keyName Key name.
     *
     * @throws HighAvailabilityException if the mapper cannot be created.
     */
    public abstract void createHashMapperByKey(String mapperName, String keyName)
        throws HighAvailabilityException;

    /**
     * Creates a custom data mapper registered under mapperName.
     *
     * @param mapperName The name of the mapper.
     * @param className The name of the custom mapper class.
     * @param fieldName The name of the field for which the mapper will determine the partition name.
     *
     * @throws HighAvailabilityException if the mapper cannot be created.
     */
    public abstract void createCustomMapper(String mapperName, String className, String fieldName)
        throws HighAvailabilityException;

    /**
     * Creates a mapper for a data class. The partition is determined by using round robin
     * on each new object.
     *
     * @param mapperName The name of the mapper.
     *
     * @throws HighAvailabilityException if the mapper cannot be created.
     */
    public abstract void createRoundRobinMapper(String mapperName)
        throws HighAvailabilityException;

    /**
     * Provides a list of {@code AvailabilityZones} where this data distribution policy is activated
     *
     * @return a {@code List<AvailabilityZone>} the list of zones
     */
    public List<AvailabilityZone> getAvailabilityZones()
    {
        // Returns a new list, which is empty when no zone refers to this policy. Each zone found
        // is read-locked.
        ArrayList<AvailabilityZone> zones = new ArrayList<AvailabilityZone>();

        // Query the zones
        @SuppressWarnings("deprecation")
        KeyManager<AvailabilityZone> keyManager = new KeyManager<AvailabilityZone>();
        KeyQuery<AvailabilityZone> keyQuery = keyManager.createKeyQuery(AvailabilityZone.class,
                                                                        "ByPolicy");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("policy", this);
        keyQuery.defineQuery(keyFieldValueList);
        for (AvailabilityZone zone : keyQuery.getResults(LockMode.READLOCK)) {
            zones.add(zone);
        }

        return zones;
    }

    /**
     * Returns the complete list of partitions.
     *
     * @return The list of partitions.
     */
    public abstract List<String> getPartitions();

    /**
     * Find the partition for a given class instance.
     *
     * @param cls The class being mapped
     * @param data The instance data
     *
     * @return The partition object or {@code null} if no mapper is found
     */
    public static Partition findPartition(Class<?> cls, Object data)
    {
        @SuppressWarnings("deprecation")
        KeyManager<ClassMapper> km = new KeyManager<>();
        KeyQuery<ClassMapper> kq = km.createKeyQuery(ClassMapper.class, "ByClassName");
        KeyFieldValueList fvl = new KeyFieldValueList();
        // Matches only the exact runtime class name. A subclass with no mapper of its own gets
        // null, even if its superclass has one.
        fvl.add("m_className", cls.getName());
        kq.defineQuery(fvl);
        ClassMapper mapper = kq.getSingleResult(LockMode.READLOCK);
        if (mapper == null) {
            logger.debug("No mapper found for class '{}'", cls.getName());
            return null;
        }
        return mapper.findPartition(data);
    }

    /**
     * Adds a java class name that extends QuorumNotifier.
     *
     * @param className Class name of an Object extending QuorumNotifier
     *
     * @throws HighAvailabilityException if the class does not exist or does not extend QuorumNotifier
     */
    public void addQuorumNotifierClassName(String className)
        throws HighAvailabilityException
    {
        logger.debug("policy:" + dataDistributionPolicyName + " addQuorumNotifierClassName " + className); 
        // className must be an existing custom class 
        try {
            // Validation happens before the append, so a rejected name is never stored.
            Class<?> cls = Class.forName(className);
            if (!QuorumNotifier.class.isAssignableFrom(cls)) {
                throw new HighAvailabilityException(MessageFormat.format(INVALID_QUORUM_SUBCLASS, className));
            }
        }
        catch (ClassNotFoundException e) {
            throw new HighAvailabilityException(MessageFormat.format(INVALID_QUORUM_CLASS, className));
        }

        // for simplicity add single quorum notifier at a time
        if (customQuorum == null) {
            customQuorum = new String[] { className };
        }
        else {
            // The array grows by one per call. For example, length 2 is copied to length 3 and the
            // new name goes in index 2.
            String[] newCustomQuorum = Arrays.copyOf(customQuorum, customQuorum.length + 1);
            newCustomQuorum[customQuorum.length] = className;
            customQuorum = newCustomQuorum;
        }
    }

    /** Sets the partition notifier for a partition. */
    public abstract void setPartitionNotifier(PartitionNotifier notifier,
                                              String partitionName);

    abstract void activate(AvailabilityZone zone)
        throws HighAvailabilityException;

    abstract void deactivatePartitions();

    /**
     * Checks whether the a partition is rebalancing.
     *
     * @param partitionId The partition identifier.
     * @return {@code true} if the partition is rebalancing or {@code false} if the partition is not.
     */
    abstract boolean isRebalancing(String partitionId);

    /**
     * Starts a rebalance task.
     *
     * @param zone The zone to be rebalanced
     * @param startHighSubRange The upper bound which the first subrange to move starts after
     * @param endHighSubRange The upper bound which the last subrange to move ends on
     * @param destinationRegionPath The destination region
     * @param destinationEnableAction The enable action to be used on the destination.
     */
    abstract void rebalance(AvailabilityZone zone,
                            Long startHighSubRange,
                            Long endHighSubRange,
                            String destinationRegionPath,
                            PartitionManager.EnableAction destinationEnableAction);
    /**
     * @return array of java class names which extends QuorumNotifier class. 
     * may return null if list is not defined. 
     */
    String[] getQuorumNotifierClassNames()
    {
        // Returns the stored array itself, not a copy. It is null until the first notifier is
        // added.
        return customQuorum;
    } 
    
    // Starts a validation round. Call order is startValidatMapper, then validateMapper for each
    // mapper, then endValidatMapper. Recorded mappers survive only if their policy still exists.
    // exists() write-locks each policy it checks.
    void startValidatMapper(){
        Iterator<Map.Entry<String, String>> it = globalMappers.entrySet().iterator();
        while (it.hasNext()){
            Map.Entry<String, String> entry = it.next();
            if (entry.getValue() != null &&
                    DataDistributionPolicy.exists(globalMappers.get(entry.getKey()))) {
                continue;
            }else { // Drop mappers whose policy no longer exists
                it.remove();
            }
        }
        // Claims from an unfinished earlier round are discarded.
        pendingMappers.clear();
    }

    // Validate input mapper, throw exception if mapper is already in either global or pendingList
    void validateMapper(String mapperName)
        throws HighAvailabilityException
    {
        // A name is a duplicate only when another policy holds it. Re-validating a mapper under
        // its own policy is allowed. For example, if "m" is held by policy A, policy B validating
        // "m" throws, while A validating "m" again succeeds.
        if ( globalMappers.get(mapperName) != null && 
                !globalMappers.get(mapperName).equals(this.dataDistributionPolicyName)){
            throw new HighAvailabilityException(MessageFormat.format(ERROR_DUPLICATE_MAPPER,
                                                                 mapperName));
        }else if (pendingMappers.get(mapperName) != null && 
                !pendingMappers.get(mapperName).equals(this.dataDistributionPolicyName)) {
            throw new HighAvailabilityException(MessageFormat.format(ERROR_DUPLICATE_MAPPER,
                                                                 mapperName));
        }else {
            // The claim becomes visible to other policies in this round right away. It is promoted
            // to globalMappers only at endValidatMapper.
            pendingMappers.put(mapperName, this.dataDistributionPolicyName);
        }
    }

    void endValidatMapper(){
        // Pending claims overwrite any older entries for the same mapper names.
        globalMappers.putAll(pendingMappers);
        pendingMappers.clear();
    }
}
