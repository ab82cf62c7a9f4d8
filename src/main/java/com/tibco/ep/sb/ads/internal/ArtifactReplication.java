package com.tibco.ep.sb.ads.internal;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.ResourceUnavailableException;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.annotation.Managed;
import com.lanbeto.platform.highavailability.Partition;
import com.lanbeto.platform.highavailability.PartitionManager;
import com.tibco.ep.dtm.ha.AvailabilityZone;
import com.tibco.ep.dtm.ha.DataDistributionPolicy;
import com.tibco.ep.dtm.ha.DynamicDataDistributionPolicy;
import com.tibco.ep.dtm.ha.HighAvailabilityException;
import com.tibco.ep.dtm.ha.PartitionProperties;
import com.tibco.ep.dtm.ha.RegionType;
import com.tibco.ep.sb.ads.ArtifactException;

import java.text.MessageFormat;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link Managed} class that represents file/artifact replication objects
 * across a distributed container.
 */
@Managed
@Key(name = "ByName",
unique = true,
fields = {"m_name"})
public class ArtifactReplication
{

    /**
     * Returns whether ADS replication is active on this node.
     * 
     * @return
     *    true if ADS replication is active, false otherwise
     */
    public static boolean isActive () {
        // Inside a caller's transaction the flag is read directly. Otherwise a short transaction
        // of its own is opened. In both cases get() may create the singleton and takes a write
        // lock on it.
        if (Transaction.isActive()) {
            ArtifactReplication replication = get();
            return replication.m_initialized;
        }
        else {
            // run() returns void, so the result is carried out of the anonymous transaction in
            // m_active and read after execute() returns.
            return new Transaction("Check if replication is active") {
                @Override
                protected void run () throws Rollback
                {
                    ArtifactReplication replication = get();
                    m_active = replication.m_initialized;
                }

                @SuppressWarnings("synthetic-access")
                boolean isReplicationActive () {
                    this.execute();
                    return this.m_active;
                }

                boolean m_active;
            }.isReplicationActive();
        }
    }


    /**
     * Returns the {@link ArtifactReplication} instance associated with the default
     * Artifact Distribution Service
     */
    static ArtifactReplication get ()
    {
        return get(ADS_REPLICATION_NAME);
    }

    /**
     * Returns the {@link ArtifactReplication} instance associated with the
     * given name
     */
    static ArtifactReplication get (String name)
    {
        KeyManager<ArtifactReplication> km = new KeyManager<ArtifactReplication>();
        KeyQuery<ArtifactReplication> kq = km.createKeyQuery(ArtifactReplication.class, "ByName");
    
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_name", name);
        kq.defineQuery(fvl);
    
        // getOrCreate means this never returns null. The first caller for a name creates the
        // object, and the caller holds a write lock on it until its transaction ends.
        return kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
    }

    /**
     * Creates the {@link FileReplicationDeltaNotifier} in its own transaction.
     */
    static void initializeFileReplicationDeltaNotifier()
    {
        new Transaction("Create file replication delta notifier") {
            @Override
            protected void run () throws Rollback
            {
                get().createDeltaNotifier();
            }
        }.execute();
    }
    
    /**
     * Initializes partition replication and waits up to the specified time
     * for the partitions to be allocated.
     * After the initialization has done the wait occurs without being
     * within a transaction.
     */
    static void initializeAndWait (long waitDuration, TimeUnit unit)
            throws ArtifactException
    {
        // Initialize out file replication delta notifier in its own
        // transaction
        new Transaction("Create file replication delta notifier")
        {
            @Override
            protected void run () throws Rollback
            {
                get().createDeltaNotifier();
            }
        }.execute();

        // Initialize the partition replication
        new Transaction("Initialize artifact replication")
        {
            @Override
            protected void run () throws Rollback
            {
                // run() may only throw Rollback, so the checked ArtifactException is captured here
                // and rethrown after execute(). The transaction itself still commits normally.
                m_exception = null;
                try {
                    get().initialize(ENGINE_NAME);
                }
                catch (ArtifactException ae) {
                    m_exception = ae;
                }
            }

            @SuppressWarnings("synthetic-access")
            void initialize () throws ArtifactException
            {
                // Execute the transaction
                this.execute();

                // If we got an artifact exception then throw it
                if(m_exception != null) {
                    throw m_exception;
                }
            }

            ArtifactException m_exception = null;
        }.initialize();
        
        // Wait up to the wait duration for the partitions to be created
        long waitDurationMilliseconds = TimeUnit.MILLISECONDS.convert(waitDuration, unit);
        m_logger.debug("Waiting up to {} {} for rebalancing to complete ...", waitDuration, unit);
        // This is a do-while, so at least one check is made even for a zero or negative duration.
        // Each check runs in its own transaction, so no locks are held while sleeping.
        do {
            // See if we are rebalancing
            if(availabilityZoneIsReblancing() == false)
            {
                //
                // Rebalancing isn't in progress so we're done
                //
                return;
            }

            // Wait a little to let rebalance happen
            try
            {
                m_logger.debug("Waiting for availability zone rebalance to complete.");
                // An interrupted sleep skips the decrement, so interrupts lengthen the total wait
                // rather than shortening it.
                Thread.sleep(SLEEP_INTERVAL_MS);
                waitDurationMilliseconds -= SLEEP_INTERVAL_MS;
            }
            catch (InterruptedException ie)
            {
                // Someone woke us up.  That's fine, go back to
                // spinning
            }
        } while(waitDurationMilliseconds > 0);

        // A timeout is not an error; the caller continues while rebalancing may still be running.
        m_logger.info("Partition rebalancing has not completed after {} {}.  Continuing", waitDuration, unit);
    }
    
    /**
     * Releases ADS related artifacts and resources
     */
    public static void shutdown () {
        get().disable(ENGINE_NAME, true);
    }
    
    /**
     * Checks to see whether the availability zone has completed rebalancing and
     * the associated partitions have been created.
     */
    private static boolean availabilityZoneIsReblancing()
    {
        return new Transaction("Check for missing artifacts")
        {
            @Override
            protected void run() throws Rollback
            {
                // Get the replication object for the name
                ArtifactReplication replication = get();
                m_isRebalancing = replication.isRebalancing();
                if(m_isRebalancing == false)
                {   
                    m_logger.debug("Rebalancing of the ADS availablity zone {} has completed.");
                }
            }

            @SuppressWarnings("synthetic-access")
            boolean isRebalancing()
            {
                this.execute();
                return this.m_isRebalancing;
            }
            
            boolean m_isRebalancing;
        }.isRebalancing();
    }
    
    /**
     * Returns active node for host system where ADS stores tha data.
     * @param type
     *    type of file artifact of interest
     * @return
     *    the active node
     */
    static Node getActiveNode(String type) {
        String activeNode = "";

        // The partition is looked up by artifact type, matching the hash mapper on m_type set up
        // in initialize().
        Partition p = DataDistributionPolicy.findPartition(ArtifactManaged.class, type);
        // A partition that is not ACTIVE is only logged; its reported active node is still used.
        if( p.getCurrentState() != Partition.State.ACTIVE )
        {
            m_logger.debug("getActiveNode({}) partition {} is in state {}", type, p.getName(), p.getCurrentState());
        }

        // Execute on the node with the active partition
        activeNode = p.getActiveNode();

        // Find the target node
        Node targetNode = Node.get(activeNode);
        // A missing node surfaces as ResourceUnavailableException rather than a null return.
        if (targetNode == null) {
            String errorMessage = MessageFormat.format("Node {0} is not available.", activeNode);
            throw new ResourceUnavailableException(errorMessage);
        }
        
        return targetNode;
    }
    
    //
    // Constructor and member data
    //

    /**
     * Private constructor for types of replication
     */
    private ArtifactReplication (@KeyField(fieldName = "m_name")
    String name)
    {
        m_name = name;
        // Derived names, for example "Artifact Distribution Service" becomes "Artifact
        // Distribution Service Availability Zone" and "... Data Distribution Policy".
        m_availabilityZoneName = m_name + ADS_AVAILABILITY_ZONE_SUFFIX;
        m_dataDistributionPolicyName = m_name + ADS_DATA_DISTRIBUTION_POLICY_SUFFIX;
        m_initialized = false;
        m_initializingEngine = "";
    }


    /**
     * Creates the engine reference for the given engine.
     * 
     * @param engineName
     *    name of engine
     */
    void whiteboxInitializeReplication(String engineName) {
        EngineReference.create(engineName);
    }

    /**
     * Removes the engine reference for the given engine.
     * 
     * @param engineName
     *    name of engine
     */
    void whiteboxDisableReplication(String engineName) {
        EngineReference.cleanup(engineName);
    }

    /**
     * Returns true if the replication is initialized
     */
    boolean isInitialized ()
    {
        return m_initialized;
    }


    /**
     * Returns true if the availability zone is performing partition rebalance
     * 
     * @return
     *     true if rebalancing is in progress, false otherwise.
     */
    boolean isRebalancing ()
    {
        // This check comes first so that an uninitialized replication never creates an
        // availability zone just to be queried.
        if(m_initialized == false) {
            return false;
        }
        
        AvailabilityZone av = AvailabilityZone.getOrCreate(m_availabilityZoneName);
        return av.isRebalancing();
    }

    /**
     * Creates {@link FileReplicationDeltaNotifier} notifier if it has not
     * already been created
     */
    void createDeltaNotifier ()
    {
        // Idempotent, so both initializeAndWait() and initialize() can call it without creating a
        // second notifier.
        if (m_deltaNotifier == null) {
            m_deltaNotifier = new FileReplicationDeltaNotifier();
        }
    }

    /**
     * Removes the {@link FileReplicationDeltaNotifier} notifier if it exists
     */
    void deleteDeltaNotifier ()
    {
        if (m_deltaNotifier != null) {
            ManagedObject.delete(m_deltaNotifier);
            m_deltaNotifier = null;
        }
    }

    /**
     * Returns the local {@link FileReplicationDeltaNotifier} notifier
     */
    FileReplicationDeltaNotifier getDeltaNotifier ()
    {
        return m_deltaNotifier;
    }

    /**
     * Starts replication for the type of files stored here across the network.
     * @throws ArtifactException
     */
    void initialize (String engineName) throws ArtifactException {
        // Track the number of initializations
        m_logger.debug("Initializing ADS replication ...");
        // This is true only the first time a given engine registers. A repeated initialize from
        // the same engine returns here, before the count changes.
        if( !EngineReference.create(engineName) )
        {
            return;
        }

        // The count is raised for every new engine, even when replication is already set up.
        // Teardown in disable(String, boolean) therefore waits for the last engine.
        m_initializedCount++;
        if (m_initialized) {
            m_logger.debug("ADS replication has already been initalized by engine {}.", m_initializingEngine);
            return;
        }
            
        // Set up the replication artifacts
        try {
            DynamicDataDistributionPolicy ddp = DynamicDataDistributionPolicy.getOrCreate(m_dataDistributionPolicyName);
            // All ArtifactManaged objects with the same m_type hash to the same partition.
            ddp.createHashMapperByField(ARTIFACT_MANAGED_OBJECT_CLASS_NAME, ARTIFACT_HASH_MAPPER_FIELD_NAME);
            // The replica count and node pattern are read only here. Setting them after
            // initialization does not change the policy already registered.
            ddp.setNumberOfReplicas(RegionType.PRIMARY, m_numberOfReplicaNodes);
            ddp.setNodePattern(RegionType.PRIMARY, m_replicationNodePattern);
            ddp.setNumberOfPartitions(NUMBER_OF_PARTITIONS);
            createDeltaNotifier();
            // Use defaults except for node join behavior
            PartitionProperties props = new PartitionProperties();
            props.setEnableAction(PartitionManager.EnableAction.JOIN_CLUSTER);
            props.setRemoteEnableAction(com.lanbeto.platform.highavailability.Partition.Properties.RemoteEnableAction.ENABLE_PARTITION);
            ddp.setPartitionProperties(props);

            AvailabilityZone av = AvailabilityZone.getOrCreate(m_availabilityZoneName);
            // The local node is identified by the platform node name system property.
            av.addNode(System.getProperty("com.lanbeto.platform.node.name"), 1);
            av.registerDataDistributionPolicy(ddp);
        }
        catch (HighAvailabilityException e) {
            // On failure the notifier created above is removed and m_initialized stays false.
            deleteDeltaNotifier();
            m_initializedCount--;
            EngineReference.cleanup(engineName);
            throw new ArtifactException("Unable to set up Artifact Distribution Service artifacts for replication.", e);
        }

        // Set this to initialized, we're done
        m_initialized = true;
        m_initializingEngine = engineName;
        m_logger.debug("ADS replication initialization completed");
    }

    /**
     * Stops replication and removes all related data
     * 
     */
    void disable() {
        // Unlike disable(String, boolean), this ignores the engine count and references. It also
        // leaves the distribution policy and this object in place.
        if (!m_initialized) {
            //  Replication hasn't been initialized or already disabled
            m_logger.debug("ADS replication has already been disabled.");
            deleteDeltaNotifier();
            return;
        }

        // Only the engine recorded as the initializer may tear down here.
        if( !m_initializingEngine.equals(ENGINE_NAME) ) {
            m_logger.debug("Not disabling ADS replication from engine {} because this engine did not initialize ADS replication.", ENGINE_NAME);
            return;
        }

        m_logger.debug("Disabling ADS replication ...");

        // Indicate that replication is not active
        resetReplicationFlags();

        // Drop partitions and notifiers
        AvailabilityZone availabilityZone = AvailabilityZone.getOrCreate(m_availabilityZoneName);
        try {
            availabilityZone.deactivatePartitions();
            m_logger.debug("Disabling ADS partitions completed");
        }
        catch(HighAvailabilityException e)
        {
            m_logger.warn("Deactiavtion of ADS partitions failed: {}", e.getMessage());
        }
    
        // Delete all data now that replication has been disabled
        ManagedObject.delete(availabilityZone);
        deleteDeltaNotifier();
    }

    // Reference-counted teardown: only the last engine holding a reference removes the zone, the
    // policy, the notifier and this object.
    void disable(String engineName, boolean deactivatePartitions) {
        m_logger.debug("ArtifactReplication.disable() initialized={}, count={}", m_initialized, m_initializedCount);
        if (!m_initialized) {
            //  Replication hasn't been initialized or already disabled
            m_logger.debug("ADS replication has already been disabled.");
            deleteDeltaNotifier();
            return;
        }

        // An engine without a reference returns without touching the count, so repeated disables
        // from one engine decrement only once.
        if( !EngineReference.cleanup(engineName) )
        {
            //
            // This engine holds no reference to ADS
            //
            return;
        }
        //  Drop this engine's initialization
        m_initializedCount--;
        // Worked example: engines A and B initialize, giving count 2. A disables, count drops to 1
        // and this returns. B disables, count drops to 0 and the teardown runs.
        if (m_initializedCount > 0) {
            return;
        }

        // Track things
        m_initialized = false;
        m_initializingEngine = "";

        // Drop partitions and notifiers
        AvailabilityZone availabilityZone = AvailabilityZone.getOrCreate(m_availabilityZoneName);
        try {
            // When false, the partitions are left as they are, but the policy and zone objects
            // below are still deleted.
            if(deactivatePartitions) {
                availabilityZone.deactivatePartitions();
                m_logger.debug("Disabling ADS partitions completed");
            }
        }
        catch(HighAvailabilityException e)
        {
            m_logger.warn("Deactiavtion of ADS partitions failed: {}", e.getMessage());
        }
    
        // Delete all data now that replication has been disabled
        ManagedObject.delete(DynamicDataDistributionPolicy.getOrCreate(m_dataDistributionPolicyName));
        ManagedObject.delete(availabilityZone);
        deleteDeltaNotifier();
        // After this, the next get() creates a fresh uninitialized object with the default node
        // pattern and replica count.
        ManagedObject.delete(this);
    }
    
    /**
     * Resets the initialization flags but does not remove any data or remove
     * partitions.
     */
    void resetReplicationFlags () {
        // Only the engine that performed initialization clears the flags; other engines leave them
        // unchanged.
        if (m_initialized && ENGINE_NAME.equals(m_initializingEngine)) {
            m_logger.debug("Resetting initialized flag to false ...");
            m_initialized = false;
            m_initializingEngine = "";
        }
    }

    /**
     * Set replication node pattern
     * @param nodePattern
     *    pattern to use for the replication nodes for this type of file
     */
    void setReplicationNodePattern (String nodePattern) {
        m_replicationNodePattern = nodePattern;
    }
    
    /**
     * Get replication node pattern
     * @return
     *    pattern to use for the replication nodes for this type of file
     */
    String getReplicationNodePattern() {
        return m_replicationNodePattern;
    }
    
    /**
     * Get default replication node pattern
     * @return
     *    default pattern to use for the replication nodes for this type of file
     */
    String getDefaultReplicationNodePattern() {
        return DEFAULT_ACTIVE_NODE_PATTERN;
    }
    
    /**
     * Set number of replica nodes
     * @param numberOfReplicaNodes
     *    number of replica nodes to use for this type of file
     */
    void setNumberOfReplicaNodes (long numberOfReplicaNodes) {
        m_numberOfReplicaNodes = numberOfReplicaNodes;
    }
    
    /**
     * Get number of replica nodes
     * @return
     *    number of replica nodes to use for this type of file
     */
    long getNumberOfReplicaNodes() {
        return m_numberOfReplicaNodes;
    }
    
    /**
     * Get the default number of replica nodes
     * @return
     *    default number of replica nodes to use for this type of file
     */
    long getDefaultNumberOfReplicaNodes() {
        return DEFAULT_NUMBER_OF_REPLICA_NODES;
    }

    //
    // Static data.
    //

    static final String ENGINE_NAME = System.getProperty("com.lanbeto.platform.engine.name");
    final static String ADS_REPLICATION_NAME = "Artifact Distribution Service";

    private final static String ADS_AVAILABILITY_ZONE_SUFFIX = " Availability Zone";
    private final static String ADS_DATA_DISTRIBUTION_POLICY_SUFFIX = " Data Distribution Policy";
    private final static String ARTIFACT_MANAGED_OBJECT_CLASS_NAME = "com.tibco.ep.sb.ads.internal.ArtifactManaged";
    private final static String ARTIFACT_HASH_MAPPER_FIELD_NAME = "m_type";
    private final static String DEFAULT_ACTIVE_NODE_PATTERN = ".*";
    private static final long DEFAULT_NUMBER_OF_REPLICA_NODES = 2;
    private static final long NUMBER_OF_PARTITIONS = 8;
    private static final int  SLEEP_INTERVAL_MS = 1000;
    private static final Logger m_logger = LoggerFactory.getLogger(ArtifactReplication.class);


    //
    // Member data.
    //

    /** Name of the replication this represents */
    private final String m_name;

    /** Name of this file's availability zone */
    private final String m_availabilityZoneName;

    /** Name of this file type's data distribution policy */
    private final String m_dataDistributionPolicyName;

    /** Is our replication initialized? */
    private boolean m_initialized = false;
    
    /** Count of replication initializations */
    private int m_initializedCount = 0;
    
    /** Name of the engine that initialized replication */
    private String m_initializingEngine;

    /** {@link FileReplicationDeltaNotifier} notifier */
    private FileReplicationDeltaNotifier m_deltaNotifier = null;
    
    /** Pattern to use for the replication nodes */
    private String m_replicationNodePattern = DEFAULT_ACTIVE_NODE_PATTERN;
    
    /** Number of replica nodes to use */
    private long m_numberOfReplicaNodes = DEFAULT_NUMBER_OF_REPLICA_NODES;
    
    /**
     * Class used to mark which engines, if any, have ADS initalized
     */
    @Managed
    @Key(name = "PrimaryKey",
         ordered = false,
         unique = true,
         fields = {"m_engineName"})
    private static class EngineReference
    {
        private final String m_engineName;
        // Set true only by the constructor and cleared on the first getCreated() read. create()
        // therefore reports true once per reference object.
        private boolean m_created = false;

        /**
         * Returns the {@link EngineReference} associated with the given engine
         * name. Creates the instance if necessary.
         */
        private static EngineReference getOrCreate (String name)
        {
            KeyManager<EngineReference> km = new KeyManager<EngineReference>();
            KeyQuery<EngineReference> kq = km.createKeyQuery(EngineReference.class, "PrimaryKey");

            KeyFieldValueList fvl = new KeyFieldValueList();
            fvl.add("m_engineName", name);
            kq.defineQuery(fvl);

            return kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
        }
        
        static boolean cleanup(String name) {
            KeyManager<EngineReference> km = new KeyManager<EngineReference>();
            KeyQuery<EngineReference> kq = km.createKeyQuery(EngineReference.class, "PrimaryKey");

            KeyFieldValueList fvl = new KeyFieldValueList();
            fvl.add("m_engineName", name);
            kq.defineQuery(fvl);

            EngineReference engineReference = kq.getSingleResult(LockMode.WRITELOCK);
            // The return value tells the caller whether this engine held a reference; a missing or
            // already deleted reference gives false.
            if(engineReference != null && !ManagedObject.isEmpty(engineReference)) {
                ManagedObject.delete(engineReference);
                return true;
            }
            else {
                return false;
            }
        }
        
        /**
         * Indicates if the instance was created during this transaction
         */
        static boolean create(String name)
        {
            EngineReference reference = getOrCreate(name);
            return reference.getCreated();
        }
        
        private EngineReference (@KeyField(fieldName = "m_engineName") String name)
        {
            m_engineName = name;
            m_created = true;
        }
        
        // Read-and-clear: the second and later calls return false.
        private boolean getCreated() {
            boolean value = m_created;
            m_created = false;
            return value;
        }
    }
}
