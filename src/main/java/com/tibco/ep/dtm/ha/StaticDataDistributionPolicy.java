package com.tibco.ep.dtm.ha;

import com.lanbeto.platform.DeleteTrigger;
import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.ResourceUnavailableException;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.highavailability.NodeNotifier;
import com.lanbeto.platform.highavailability.NotActiveNode;
import com.lanbeto.platform.highavailability.Partition;
import com.lanbeto.platform.highavailability.PartitionManager;
import com.lanbeto.platform.highavailability.PartitionNotFound;
import com.lanbeto.platform.highavailability.PartitionNotifier;
import com.lanbeto.platform.highavailability.ReplicaNode;
import com.lanbeto.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.ha.mappers.HashMapper;
import com.tibco.ep.dtm.ha.mappers.RoundRobinMapper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defines the behavior of partitions when the system is brought online.
 * <p>
 * A statically-defined data distribution policy is made up of data-type mappers
 * (round robin, hash by field or custom) and partitions.
 */
final public class StaticDataDistributionPolicy extends DataDistributionPolicy implements DeleteTrigger
{
    private static final Logger logger = LoggerFactory.getLogger(StaticDataDistributionPolicy.class);
    // regular expression on the local node name; the policy is only activated on matching nodes.
    private String loadOnNodesPattern = ".*";

    // disable the static partitions in reverse order.  This is a policy for when the system is torn down.
    private DisableOrder disableOrder = DisableOrder.REVERSE_ORDERED;

    // enable the static partitions in the order defined at creation.  This is a policy for when the system is brought online.
    private EnableOrder enableOrder = EnableOrder.ORDERED;

    // to hold the name of each round-robin data-type mapper
    private static final String ROUNDROBINMAPPERS = "roundRobinMappers";
    // to hold the name of each hash-by-field data-type mapper along with the field.
    private static final String HASHMAPPERSBYFIELD = "hashMappersByField";
    // to hold the name of each custom data-type mapper along with the factory used to create the mapper instance.
    private static final String CUSTOMMAPPERSFACTORY = "customMappersFactory";
    // to hold the name of each custom data-type mapper along with the value passed to its factory.
    private static final String CUSTOMMAPPERSVALUE = "customMappersValue";
    private static final String REMOVEPARTITIONS = "removePartitions";
    private static final String PARTITIONS = "partitions";
    private static final String PARTITIONNOTIFIERS = "notifiers";

    /**
     * Read once when the class loads. Every policy compares against this value.
     */
    private static final String localNode = System.getProperty("com.lanbeto.platform.node.name");

    private AsyncPartitionDefiner asyncPartitionDefiner;

    static final String MAPPER_DOESNT_APPLY = "Mapper ''{0}'' does not apply to static data distribution policy."
                                              + "  Must be one of round robin, hash by field or custom.";
    static final String MAPPER_NOT_CREATED = "Mapper ''{0}'' could not be created - ''{1}''";
    static final String PARTITION_NOT_CREATED =
            "Partition ''{0}'' could not be created - ''{1}''.  This will be re-attempted when remote node is active.";
    static final String NOTIFIER_NOT_CREATED =
            "Notifier for partition ''{0}'' could not be created.  This will be re-attempted when remote node is active.";

    /**
     * Creates a <code>StaticDataDistributionPolicy</code>
     *
     * @param dataDistributionPolicyName - the data distribution policy name
     */
    StaticDataDistributionPolicy(@KeyField(fieldName = "dataDistributionPolicyName") String dataDistributionPolicyName)
    {
        super(dataDistributionPolicyName);
    }

    /**
     * Listens for a remote node to go active and re-creates any statically defined partitions
     * that are missing or unavailable.
     *
     */
    private static class AsyncPartitionDefiner extends NodeNotifier
    {
        private final StaticDataDistributionPolicy staticDataDistributionPolicy;

        /**
         * Constructor
         *
         * @param staticDataDistributionPolicy the policy whose partitions are re-created.
         */
        AsyncPartitionDefiner(StaticDataDistributionPolicy staticDataDistributionPolicy)
        {
            this.staticDataDistributionPolicy = staticDataDistributionPolicy;
        }

        /**
         * Invoked when the remote node has been reported as active. Defines and enables
         * any partitions of the policy that are not found or unavailable.
         *
         * @param remoteNode the remote node
         */
        @Override
        protected void active(String remoteNode)
        {
            for (String partitionName : staticDataDistributionPolicy.getPartitionEnableOrder())
            {
                boolean create = false;
                try
                {
                    // Was it a partially successful partition enable, that we need to re-try here?
                    Partition p = PartitionManager.getPartition(partitionName);
                    // A partition that exists but is UNAVAILABLE comes from an enable that only
                    // partly succeeded. It is defined and enabled again like a missing one.
                    if (p.getCurrentState() == Partition.State.UNAVAILABLE)
                    {
                        create = true;
                    }
                }
                catch (PartitionNotFound ex)
                {
                    create = true;
                }

                if (create == true)
                {
                    logger.info("AsyncPartitionDefiner: Re-trying partition " + partitionName);
                    StaticPartition p = staticDataDistributionPolicy.getOrCreatePartition(partitionName);
                    // Unlike activate(), a partition without an active node only skips itself, and
                    // the loop goes on to the rest.
                    if (!p.getActiveNode().isPresent())
                    {
                        logger.debug("AsyncPartitionDefiner: active node not present " + p);
                        continue;
                    }
                    PartitionProperties partitionProperties = staticDataDistributionPolicy.getpartitionProperties();
                    Partition.Properties properties = new Partition.Properties();
                    properties.forceReplication(partitionProperties.getForceReplication());
                    properties.setObjectsLockedPerTransaction(partitionProperties.getObjectsLockedPerTransaction());
                    properties.setNumberOfThreads(partitionProperties.getNumberOfThreads());
                    properties.setForeignAudit(partitionProperties.getForeignAudit());
                    properties.setReplicaAudit(partitionProperties.getReplicaAudit());
                    properties.setRemoteEnableAction(partitionProperties.getRemoteEnableAction());
                    try
                    {
                        if (p.getReplicaNodes().isPresent())
                        {
                            PartitionManager.definePartition(partitionName, properties, p.getActiveNode().get(),
                                                             p.getReplicaNodes().get().toArray(new ReplicaNode[0]));
                        }
                        else
                        {
                            PartitionManager.definePartition(partitionName, properties, p.getActiveNode().get(), null);
                        }
                        PartitionManager.getPartition(partitionName).enable(partitionProperties.getEnableAction());

                        // Give the partition a notifier, if we were asked to.
                        ManagedMap partitionNotifierMap =
                                ManagedMap.get(staticDataDistributionPolicy, PARTITIONNOTIFIERS, partitionName);
                        if (partitionNotifierMap != null)
                        {
                            PartitionManager.getPartition(partitionName).setNotifier((PartitionNotifier)
                                                                                             ManagedObject.referenceToObject(
                                                                                                     partitionNotifierMap.getValue()));
                            // The stored notifier reference is deleted once applied, so a later
                            // retry or activation does not set it again.
                            ManagedObject.delete(partitionNotifierMap);
                            logger.debug("Created partition notifier for partition {}", partitionName);
                        }
                    }
                    catch (NotActiveNode e)
                    {
                        logger.warn("AsyncPartitionDefiner: " + e.getMessage());

                    }
                    catch (ResourceUnavailableException e)
                    {
                        logger.warn(MessageFormat.format(PARTITION_NOT_CREATED, partitionName, e.getMessage()));

                    }

                }
            }
        }

        /**
         * Invoked when the remote node is reported unavailable. Nothing is done here.
         *
         * @param remoteNode the remote node
         */
        @Override
        protected void unavailable(String remoteNode)
        {
        }
    }

    /**
     * Gets or creates a data distribution policy.
     *
     * @param dataDistributionPolicyName the name of the data distribution policy to get or create.
     * @return the data distribution policy
     */
    public static StaticDataDistributionPolicy getOrCreate(String dataDistributionPolicyName)
    {
        assert dataDistributionPolicyName != null;
        KeyManager<StaticDataDistributionPolicy> keyManager = new KeyManager<StaticDataDistributionPolicy>();
        KeyQuery<StaticDataDistributionPolicy> keyQuery =
                keyManager.createKeyQuery(StaticDataDistributionPolicy.class, "ByName");

        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("dataDistributionPolicyName", dataDistributionPolicyName);
        keyQuery.defineQuery(keyFieldValueList);
        // Returns the existing policy with this name or creates one. Either way it comes back
        // write-locked.
        return keyQuery.getOrCreateSingleResult(LockMode.WRITELOCK, null);
    }

    /**
     * Sets the pattern used to decide whether the policy is activated on the local node.
     * <p>
     * The policy is only activated if the local node name matches the pattern - a regex.
     *
     * @param loadOnNodesPattern the pattern - a regex - matched against the local node name.
     */
    public void setLoadOnNodesPattern(String loadOnNodesPattern)
    {
        assert loadOnNodesPattern != null;
        logger.debug("policy:" + dataDistributionPolicyName
                     + " setLoadOnNodesPattern loadOnNodesPattern:"
                     + loadOnNodesPattern);
        this.loadOnNodesPattern = loadOnNodesPattern;
    }

    /**
     * Gets or creates a static partition and records it in this policy.
     *
     * @param partitionName the name of the partition to define
     * @return the <code>StaticPartition</code>
     */
    public StaticPartition getOrCreatePartition(String partitionName)
    {
        assert partitionName != null;
        logger.debug("policy:" + dataDistributionPolicyName
                     + " getOrCreatePartition partitionName:"
                     + partitionName);
        // Recording the name here is what makes getPartitions(), and so enable, disable and mapper
        // installation, include this partition.
        ManagedMap.getOrCreate(this, PARTITIONS, partitionName, partitionName);
        return StaticPartition.getOrCreate(partitionName);
    }

    /**
     * Removes a partition.
     * <p>
     * Partitions are added with the <code>getOrCreatePartition()</code> method.
     * <p>
     * Calls to the <code>removePartition()</code> method do not take effect until
     * the policy is activated.
     *
     * @param partitionName the name of the partition to remove
     */
    public void removePartition(String partitionName)
    {
        assert partitionName != null;
        logger.debug("policy:" + dataDistributionPolicyName
                     + " removePartition partitionName:"
                     + partitionName);
        // Only recorded. The partition is disabled and deleted during the next activate().
        ManagedMap.getOrCreate(this, REMOVEPARTITIONS, partitionName, partitionName);
    }

    /**
     * Sets the order in which partitions are disabled.
     *
     * @param disableOrder - the new disable order.
     */
    public void setDisableOrder(DisableOrder disableOrder)
    {
        logger.debug("policy:" + dataDistributionPolicyName
                     + " setDisableOrder disableOrder:"
                     + disableOrder);
        this.disableOrder = disableOrder;
    }

    /**
     * Sets the order in which partitions are enabled.
     *
     * @param enableOrder - the new enable order.
     */
    public void setEnableOrder(EnableOrder enableOrder)
    {
        logger.debug("policy:" + dataDistributionPolicyName
                     + " setEnableOrder enableOrder:"
                     + enableOrder);
        this.enableOrder = enableOrder;
    }

    /**
     * Create a data-type mapper of type <code>RoundRobinMapper</code>.
     *
     * @param className the class name of the <code>RoundRobinMapper</code> to create
     * @throws HighAvailabilityException if the audit fails to create the new <code>RoundRobinMapper</code>
     */
    @Override
    public void createRoundRobinMapper(String className)
            throws HighAvailabilityException
    {
        logger.debug("policy:" + dataDistributionPolicyName
                     + " createRoundRobinMapper className:" + className);
        try
        {
            // The audit runs before anything is recorded, so a rejected mapper leaves no entry
            // behind.
            RoundRobinMapper.auditMapper(className);
        }
        catch (ConfigurationException e)
        {
            throw new HighAvailabilityException(
                    MessageFormat.format(MAPPER_NOT_CREATED, className, e.getMessage()));
        }
        ManagedMap.getOrCreate(this, ROUNDROBINMAPPERS, className, className);
    }

    /**
     * Create a data-type mapper of type <code>HashMapper</code>.
     * <p>
     * Hashes the field to a partition to distribute the objects among the partitions.
     *
     * @param className the class name of the <code>HashMapper</code> to create
     * @param fieldName the field name used for hashing
     * @throws HighAvailabilityException if the audit fails to create the new <code>HashMapper</code>
     */
    @Override
    public void createHashMapperByField(String className, String fieldName)
            throws HighAvailabilityException
    {
        logger.debug("policy:" + dataDistributionPolicyName
                     + " createHashMapperByField className:"
                     + className + " fieldName:" + fieldName);
        try
        {
            // The audit runs before anything is recorded, so a rejected mapper leaves no entry
            // behind.
            HashMapper.auditMapper(className, fieldName);
        }
        catch (ConfigurationException e)
        {
            throw new HighAvailabilityException(
                    MessageFormat.format(MAPPER_NOT_CREATED, className, e.getMessage()));
        }
        ManagedMap.getOrCreate(this, HASHMAPPERSBYFIELD, className, fieldName);
    }

    /**
     * Creates custom data-type mapper.
     *
     * @param className         the class name of the custom mapper to create
     * @param factoryClassName  the name of the class that constructs the custom mapper
     * @param value the value passed to the factory
     * @throws HighAvailabilityException if the class or the factory class cannot be found
     */
    @Override
    public void createCustomMapper(String className, String factoryClassName, String value)
            throws HighAvailabilityException
    {
        logger.debug("policy:" + dataDistributionPolicyName
                     + " createCustomMapper className:" + className
                     + " factoryClassName:" + factoryClassName + " value:" + value);
        try
        {
            // The mapper class and the factory class must both be loadable when the mapper is
            // created. They are loaded again by name during activation.
            Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new HighAvailabilityException(
                    MessageFormat.format(MAPPER_NOT_CREATED, className, "invalid " + className));
        }
        try
        {
            Class.forName(factoryClassName);
        }
        catch (ClassNotFoundException e)
        {
            throw new HighAvailabilityException(
                    MessageFormat.format(MAPPER_NOT_CREATED, className, "invalid " + factoryClassName));
        }

        ManagedMap.getOrCreate(this, CUSTOMMAPPERSFACTORY, className, factoryClassName);
        ManagedMap.getOrCreate(this, CUSTOMMAPPERSVALUE, className, value);
    }

    /**
     * Hash by key mappers are not supported by a static data distribution policy.
     *
     * @param className the class name of the mapper
     * @param keyName   the key used for hashing
     * @throws HighAvailabilityException always, since the mapper doesn't apply to this policy.
     */
    @Override
    public void createHashMapperByKey(String className, String keyName)
            throws HighAvailabilityException
    {
        // Always throws, because this policy has no key-hash mappers.
        throw new HighAvailabilityException(MessageFormat.format(MAPPER_DOESNT_APPLY, className));
    }

    /**
     * Returns a List of Partitions defined for this DataDistributionPolicy
     *
     * @return the List of Partitions
     */
    @Override
    public List<String> getPartitions()
    {
        ArrayList<String> partitions = new ArrayList<String>();
        for (ManagedMap p : ManagedMap.getAll(this, PARTITIONS))
        {
            partitions.add(p.getKey());
        }
        return partitions;
    }

    /**
     * Activate the data-type mappers and partitions for the current policy.
     * <p>
     * Only done if the local node name matches the load on nodes pattern.
     * <p>
     * The order of operations is:
     * <ul>
     *  <li>Validate the mappers
     *  <li>Install the mappers
     *  <li>Disable and delete removed partitions
     *  <li>Define and enable partitions
     * </ul>
     *
     * @param availabilityZone the availability zone being activated
     * @throws HighAvailabilityException if a custom data-type mapper is not created.
     */
    @Override
    void activate(AvailabilityZone availabilityZone)
            throws HighAvailabilityException
    {
        // only perfom operation if loadOnNodesPattern matches
        if (Pattern.matches(loadOnNodesPattern, localNode))
        {
            logger.debug("zone:" + availabilityZone.getName()
                         + " activate policy:" + this);
            // First pass validates every recorded mapper, with no installs. Installing starts only
            // after all three kinds have been validated.
            startValidatMapper();
            for (ManagedMap m : ManagedMap.getAll(this, HASHMAPPERSBYFIELD))
            {
                validateMapper(m.getKey());
            }
            for (ManagedMap m : ManagedMap.getAll(this, ROUNDROBINMAPPERS))
            {
                validateMapper(m.getKey());
            }
            for (ManagedMap m : ManagedMap.getAll(this, CUSTOMMAPPERSFACTORY))
            {
                validateMapper(m.getKey());
            }
            for (ManagedMap m : ManagedMap.getAll(this, HASHMAPPERSBYFIELD))
            {
                // Each mapper is installed over the full list of partition names recorded at this
                // point.
                HashMapper.installSingleMapper(false, m.getKey(), m.getValue(), getPartitions().toArray(new String[0]));
            }
            for (ManagedMap m : ManagedMap.getAll(this, ROUNDROBINMAPPERS))
            {
                RoundRobinMapper.installMapper(new String[]{m.getKey()}, getPartitions().toArray(new String[0]));
            }

            for (ManagedMap m : ManagedMap.getAll(this, CUSTOMMAPPERSFACTORY))
            {
                String className = m.getKey();
                String factoryName = m.getValue();
                // createCustomMapper() always records the factory and the value under the same
                // class name, so this lookup pairs them.
                String value = ManagedMap.get(this, CUSTOMMAPPERSVALUE, m.getKey()).getValue();
                try
                {
                    Class<?> fcls = Class.forName(factoryName);
                    // The factory is built through its no-argument constructor. A class that is
                    // not a MapperFactory ends in the ClassCastException branch.
                    MapperFactory factory = (MapperFactory) fcls.newInstance();
                    // The factory must be a plain Java object and not a managed one.
                    assert !ManagedObject.isManaged(factory);
                    // Each factory audits its mapper before installing it. The same zone, class,
                    // factory name and value are passed to both calls.
                    factory.auditMapper(availabilityZone, className, factoryName, value);
                    factory.installMapper(availabilityZone, className, factoryName, value);
                }
                catch (ClassNotFoundException e)
                {
                    throw new HighAvailabilityException(
                            MessageFormat.format(MAPPER_NOT_CREATED, className, e.getMessage()));
                }
                catch (InstantiationException e)
                {
                    throw new HighAvailabilityException(MessageFormat.format(
                            MAPPER_NOT_CREATED, className, "factory '" + factoryName + "' couldn't be created"));
                }
                catch (IllegalAccessException e)
                {
                    throw new HighAvailabilityException(e.getMessage());
                }
                catch (ClassCastException e)
                {
                    throw new HighAvailabilityException(
                            MessageFormat.format(MAPPER_NOT_CREATED, className, e.getMessage()));
                }
            }

            // Removed partitions are disabled and deleted before the enable pass. A removal
            // requested with removePartition() therefore takes effect here and not when it was
            // requested.
            for (String partitionName : getPartitionDisableOrder(ManagedMap.getAll(this, REMOVEPARTITIONS)))
            {
                StaticPartition staticPartition = getOrCreatePartition(partitionName);
                disablePartition(partitionName);
                ManagedObject.delete(staticPartition);
                ManagedObject.delete(ManagedMap.get(this, PARTITIONS, partitionName));
            }
            for (String partitionName : getPartitionEnableOrder())
            {
                StaticPartition p = getOrCreatePartition(partitionName);
                if (p.getActiveNode().isPresent())
                {
                    PartitionProperties partitionProperties = getpartitionProperties();
                    Partition.Properties properties = new Partition.Properties();
                    properties.forceReplication(partitionProperties.getForceReplication());
                    properties.setObjectsLockedPerTransaction(partitionProperties.getObjectsLockedPerTransaction());
                    properties.setNumberOfThreads(partitionProperties.getNumberOfThreads());
                    properties.setForeignAudit(partitionProperties.getForeignAudit());
                    properties.setReplicaAudit(partitionProperties.getReplicaAudit());
                    properties.setRemoteEnableAction(partitionProperties.getRemoteEnableAction());
                    properties.broadcastUpdates(getBroadcastUpdates());
                    try
                    {
                        if (p.getReplicaNodes().isPresent())
                        {
                            PartitionManager.definePartition(partitionName, properties, p.getActiveNode().get(),
                                                             p.getReplicaNodes().get().toArray(new ReplicaNode[0]));
                        }
                        else
                        {
                            PartitionManager.definePartition(partitionName, properties, p.getActiveNode().get(), null);
                        }
                        PartitionManager.getPartition(partitionName).enable(partitionProperties.getEnableAction());

                        // Give the partition a notifier, if we were asked to.
                        ManagedMap partitionNotifierMap = ManagedMap.get(this, PARTITIONNOTIFIERS, partitionName);
                        if (partitionNotifierMap != null)
                        {
                            PartitionManager.getPartition(partitionName).setNotifier((PartitionNotifier)
                                                                                             ManagedObject.referenceToObject(
                                                                                                     partitionNotifierMap.getValue()));
                            // The stored notifier reference is deleted once applied, so the
                            // notifier is attached once, on whichever path defines the partition
                            // first.
                            ManagedObject.delete(partitionNotifierMap);
                            logger.debug("Created partition notifier for partition {}", partitionName);
                        }
                    }
                    catch (NotActiveNode e)
                    {
                        logger.warn(e.getMessage());

                    }
                    catch (ResourceUnavailableException e)
                    {
                        logger.warn(MessageFormat.format(PARTITION_NOT_CREATED, partitionName, e.getMessage()));

                    }
                }
                else
                {
                    logger.debug("zone:" + availabilityZone.getName()
                                 + " registerDataDistributionPolicy policy:" + this
                                 + " skipping static partition " + p);
                    // Stop at the first partition with no active node, so every partition after it
                    // in enable order is skipped too. Partitions are never enabled out of sequence
                    // here; the node notifier retries later partitions one by one.
                    break;
                }
            }
            // Pending removals are cleared only after both passes, so each removal request is
            // applied by a single activation.
            for (ManagedMap m : ManagedMap.getAll(this, REMOVEPARTITIONS))
            {
                ManagedObject.delete(m);
            }
            endValidatMapper();

            // Created once per policy instance. From then on, each time a remote node reports
            // active, the partitions that are still missing or UNAVAILABLE are defined and enabled
            // again.
            if (asyncPartitionDefiner == null)
            {
                asyncPartitionDefiner = new AsyncPartitionDefiner(this);
            }
        }
    }

    /**
     * Helper function to return the names of the partitions in the order they are enabled.
     * <p>
     * Unless the enable order is ORDERED, partitions active on a remote node come first,
     * followed by partitions active on the local node.
     *
     * @return a List of partition names in enable order.
     */
    private List<String> getPartitionEnableOrder()
    {
        if (enableOrder == EnableOrder.ORDERED)
        {
            return getPartitions();
        }
        // Any order other than ORDERED puts partitions active elsewhere first and local ones last.
        // For example, [P1 local, P2 remote, P3 local] gives [P2, P1, P3].
        List<String> partitions = new ArrayList<String>();
        for (String partitionName : getPartitions())
        {
            StaticPartition p = getOrCreatePartition(partitionName);
            // A partition with no active node is compared as an empty name, so it falls into this
            // first group.
            if (!p.getActiveNode().orElse("").equals(localNode))
            {
                partitions.add(partitionName);
            }
        }
        for (String partitionName : getPartitions())
        {
            StaticPartition p = getOrCreatePartition(partitionName);
            if (p.getActiveNode().orElse("").equals(localNode))
            {
                partitions.add(partitionName);
            }
        }
        return partitions;
    }

    /**
     * Helper function to return the names of the partitions in the order they are disabled.
     * <p>
     * Unless the disable order is REVERSE_ORDERED, partitions active on the local node come
     * first, followed by partitions active on a remote node.
     *
     * @param subset - the sub-list of all partitions that are to be disabled
     * @return a List of partition names in disable order.
     */
    private List<String> getPartitionDisableOrder(Iterable<ManagedMap> subset)
    {
        List<String> reversePartitions = new ArrayList<String>();
        // Walks all partitions from last to first and keeps those in the subset. For example,
        // partitions [A, B, C] with subset {A, C} give [C, A].
        for (int i = getPartitions().size() - 1; i >= 0; i--)
        {
            for (ManagedMap m : subset)
            {
                if (m.getKey().equals(getPartitions().get(i)))
                {
                    reversePartitions.add(getPartitions().get(i));
                }
            }
        }

        if (disableOrder == DisableOrder.REVERSE_ORDERED)
        {
            return reversePartitions;
        }

        // Any order other than REVERSE_ORDERED puts partitions active on the local node first,
        // then the rest. Each group keeps the reversed order, so [C, A] with only A local gives
        // [A, C].
        List<String> partitions = new ArrayList<String>();
        for (String partitionName : reversePartitions)
        {
            StaticPartition p = getOrCreatePartition(partitionName);
            if (p.getActiveNode().orElse("").equals(localNode))
            {
                partitions.add(partitionName);
            }
        }
        for (String partitionName : reversePartitions)
        {
            StaticPartition p = getOrCreatePartition(partitionName);
            if (!p.getActiveNode().orElse("").equals(localNode))
            {
                partitions.add(partitionName);
            }
        }
        return partitions;
    }

    /**
     * Deactivate the partitions for the current policy.
     * <p>
     * Disables each partition in the partition disable order, but does not delete the partitions.
     *
     */
    @Override
    void deactivatePartitions()
    {
        // Partitions are only disabled here. Their records stay, so a later activation can define
        // them again.
        for (String partitionName : getPartitionDisableOrder(ManagedMap.getAll(this, PARTITIONS)))
        {
            disablePartition(partitionName);
        }
    }

    /**
     * Disables one partition with the policy's disable action; a partition that is not found is
     * skipped, and an unavailable resource is only logged.
     */
    private void disablePartition(String partitionName)
    {
        PartitionProperties partitionProperties = getpartitionProperties();
        try
        {
            Partition p = PartitionManager.getPartition(partitionName);
            p.disable(partitionProperties.getDisableAction());
        }
        catch (PartitionNotFound pnf)
        {
            // ignore
        }
        catch (ResourceUnavailableException e)
        {
            logger.warn(e.getMessage());
        }
    }

    /**
     * Rebalances a policy.
     * <p>
     * Redefines each partition that is active on the local node and locally defined or enabled,
     * using the new properties, and then enables the partitions.
     *
     * @param availabilityZone - the availability zone being rebalanced
     * @param numberofthreads - new number of threads for partition creation (null means ignore)
     * @param objectspertransaction - new number of objects per transaction for partition creation (null means ignore)
     * @param restorefromnode - new restore from node for partition creation (null means ignore)
     * @param enableAction - The enable action to take at the end of the re-balance
     *
     */
    @Override
    void rebalance(AvailabilityZone availabilityZone, Long numberofthreads, Long objectspertransaction,
                   String restorefromnode, PartitionManager.EnableAction enableAction)
    {
        PartitionProperties partitionProperties = getpartitionProperties();

        // Recreate each local partition using the new configuration.
        Partition.Properties properties = new Partition.Properties();
        properties.forceReplication(partitionProperties.getForceReplication());
        properties.setObjectsLockedPerTransaction(partitionProperties.getObjectsLockedPerTransaction());
        properties.setNumberOfThreads(partitionProperties.getNumberOfThreads());
        properties.setForeignAudit(partitionProperties.getForeignAudit());
        properties.setReplicaAudit(partitionProperties.getReplicaAudit());
        properties.setRemoteEnableAction(partitionProperties.getRemoteEnableAction());

        // A null argument keeps the configured value. An empty restore node is treated like null.
        if (numberofthreads != null)
        {
            properties.setNumberOfThreads(numberofthreads);
        }
        if (objectspertransaction != null)
        {
            properties.setObjectsLockedPerTransaction(objectspertransaction);
        }
        if (restorefromnode != null && restorefromnode.length() > 0)
        {
            properties.restoreFromNode(restorefromnode);
        }
        for (String partitionName : getPartitionEnableOrder())
        {
            try
            {
                StaticPartition staticPartition = StaticPartition.getOrCreate(partitionName);
                Partition p = PartitionManager.getPartition(partitionName);
                if (p.getActiveNode().equals(System.getProperty("com.lanbeto.platform.node.name")))
                {
                    // Only partitions in LOCAL_DEFINED or LOCAL_ENABLED status are redefined.
                    // Partitions in any other status keep their current definition.
                    if ((p.getCurrentStatus() == Partition.Status.LOCAL_DEFINED)
                        || (p.getCurrentStatus() == Partition.Status.LOCAL_ENABLED))
                    {
                        ReplicaNode[] replicaNodes = null;
                        if (staticPartition.getReplicaNodes().isPresent())
                        {
                            replicaNodes = staticPartition.getReplicaNodes().get().toArray(new ReplicaNode[0]);
                        }
                        PartitionManager.definePartition(partitionName, properties, staticPartition.getActiveNode().get(),
                                                         replicaNodes);
                    }
                }
            }
            catch (PartitionNotFound e)
            {
                logger.warn(e.getMessage());

            }
            catch (NotActiveNode e)
            {
                logger.warn(e.getMessage());
            }
        }
        // Enabling happens once, after every local partition has been redefined, and uses the
        // caller's action rather than the configured one.
        PartitionManager.enablePartitions(enableAction);
    }

    @Override
    boolean isRebalancing(String availabilityZoneName)
    {
        // A static policy never reports itself as rebalancing.
        return false;
    }

    /**
     * Called when an object is about to be deleted
     * <p>
     * Deletes the mappers, partitions and notifiers held by this policy.
     *
     */
    @Override
    public void uponDelete()
    {
        for (ManagedMap m : ManagedMap.getAll(this, ROUNDROBINMAPPERS))
        {
            ManagedObject.delete(m);
        }
        for (ManagedMap m : ManagedMap.getAll(this, HASHMAPPERSBYFIELD))
        {
            ManagedObject.delete(m);
        }
        for (ManagedMap m : ManagedMap.getAll(this, CUSTOMMAPPERSFACTORY))
        {
            ManagedObject.delete(m);
        }
        for (ManagedMap m : ManagedMap.getAll(this, CUSTOMMAPPERSVALUE))
        {
            ManagedObject.delete(m);
        }
        for (ManagedMap m : ManagedMap.getAll(this, REMOVEPARTITIONS))
        {
            ManagedObject.delete(m);
        }
        for (ManagedMap m : ManagedMap.getAll(this, PARTITIONNOTIFIERS))
        {
            ManagedObject.delete(m);
        }
        for (ManagedMap m : ManagedMap.getAll(this, PARTITIONS))
        {
            // The StaticPartition object is deleted along with its name entry, so no partition
            // record outlives the policy.
            ManagedObject.delete(StaticPartition.getOrCreate(m.getKey()));
            ManagedObject.delete(m);
        }
        // The node notifier is deleted together with the policy, so no further retries run for it.
        if (asyncPartitionDefiner != null)
        {
            ManagedObject.delete(asyncPartitionDefiner);
        }
    }

    /**
     * Return a human friendly string version of an instance of this class.
     *
     * @return a human friendly string version of an instance of this class.
     */
    @Override
    public String toString()
    {
        // A section is left out when its map is empty. Round-robin mappers show only keys because
        // each key equals its value.
        return "[type=STATIC, "
               + (ManagedMap.getAllAsString(this, ROUNDROBINMAPPERS).length() > 0 ? ROUNDROBINMAPPERS + "=" +
                                                                                    ManagedMap.getKeysAsString(this,
                                                                                                               ROUNDROBINMAPPERS) + ", " : "")
               + (ManagedMap.getAllAsString(this, HASHMAPPERSBYFIELD).length() > 0 ? HASHMAPPERSBYFIELD + "=" +
                                                                                     ManagedMap.getAllAsString(this,
                                                                                                               HASHMAPPERSBYFIELD) + ", " : "")
               + (ManagedMap.getAllAsString(this, CUSTOMMAPPERSFACTORY).length() > 0 ? CUSTOMMAPPERSFACTORY + "=" +
                                                                                       ManagedMap.getAllAsString(this,
                                                                                                                 CUSTOMMAPPERSFACTORY) + ", " : "")
               + (ManagedMap.getAllAsString(this, CUSTOMMAPPERSVALUE).length() > 0 ? CUSTOMMAPPERSVALUE + "=" +
                                                                                     ManagedMap.getAllAsString(this,
                                                                                                               CUSTOMMAPPERSVALUE) + ", " : "")
               + (ManagedMap.getAllAsString(this, PARTITIONS).length() > 0 ? PARTITIONS + "=" +
                                                                             ManagedMap.getAllAsString(this, PARTITIONS) + ", " : "")
               + "loadOnNodesPattern=" + loadOnNodesPattern + ", "
               + "disableOrder=" + disableOrder + ", " + "enableOrder=" + enableOrder + "]";
    }

    /**
     * Set a partition notifier on a partition.
     * <p>
     * If the partition does not exist yet, a reference to the notifier is stored and the
     * notifier is set once the partition is defined and enabled.
     *
     * @param partitionNotifier the partition notifier to set
     * @param partitionName     the name of the partition to apply the notifier to
     */
    @Override
    public void setPartitionNotifier(final PartitionNotifier partitionNotifier, final String partitionName)
    {
        assert partitionNotifier != null;
        assert partitionName != null;
        try
        {
            // set directly
            final Partition partition = PartitionManager.getPartition(partitionName);
            partition.setNotifier(partitionNotifier);
            logger.debug("Created partition notifier for partition {}", partitionName);
        }
        catch (final PartitionNotFound e)
        {
            // store until partition is created
            ManagedMap.getOrCreate(this, PARTITIONNOTIFIERS, partitionName,
                                   ManagedObject.objectToReference(partitionNotifier));
        }
    }

}
