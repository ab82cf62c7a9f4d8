package com.tibco.ep.dtm.ha.routing;

import com.lanbeto.internal.Pinned;
import com.lanbeto.platform.CacheManager;
import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.annotation.Managed;
import com.lanbeto.platform.highavailability.Partition;
import com.lanbeto.platform.highavailability.PartitionManager;
import com.lanbeto.platform.highavailability.PartitionMapper;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The key class for Partition / Engines. Used to route messages efficiently.
 *
 */
@Key(fields="m_partitionName", name="ByPartitionName", ordered=true, unique=true)
public class PartitionDispatcher extends Dispatcher {

    // The name of the key for the partition dispatcher
    private static final String KEY_NAME = "ByPartitionName";
    private static final String CACHE_NAME = "Distributed Router Partition Dispatching";

    static final Logger m_logger = LoggerFactory.getLogger(PartitionDispatcher.class);

    // Partition names for which this JVM has already requested a notifier
    private static final Set<String> m_notifiedPartitions = ConcurrentHashMap.newKeySet();

    /**
     * Unique key: one dispatcher per partition name. The mapper also uses this value to place the
     * dispatcher.
     */
    protected final String m_partitionName;  // The name of the partition

    /**
     * The partition mapper for PartitionDispatcher
     */
    private static class Mapper extends PartitionMapper {

        /**
         * Get partition of PartitionDispatcher
         */
        @Override
        public String getPartition(Object obj) {
            // Only checked with assertions enabled; otherwise a wrong type fails with
            // ClassCastException on the cast.
            assert(obj instanceof PartitionDispatcher);
            PartitionDispatcher pd = (PartitionDispatcher) obj;
            return pd.m_partitionName;
        }
    }

    /**
     * Need to have a key on the administration engine as PartitionDispatchers
     * reside on both engines
     */
    @Key(fields="engine", name="ByEngine", unique=true)
    @Managed
    public static class OnEngine {

        /**
         * Unique key: one OnEngine per engine name, so getOrCreate returns the same object on
         * every call for a name.
         */
        private final String engine;

        /**
         * Private/package constructor
         *
         * @param engine the name of the administration or application engine
         */
        OnEngine(@KeyField(fieldName="engine") String engine) {
            this.engine = engine;
        }

        /**
         * Get or create the key object for an engine
         *
         * @param engine the name of the engine
         */
        static public OnEngine getOrCreate(String engine) {
            KeyManager<OnEngine> km = new KeyManager<OnEngine>();
            KeyQuery<OnEngine> kq = km.createKeyQuery(OnEngine.class, "ByEngine");

            KeyFieldValueList fvl = new KeyFieldValueList();
            fvl.add("engine", engine);
            kq.defineQuery(fvl);


            return kq.getOrCreateSingleResult(LockMode.READLOCK, null);
        }

        /**
         * This method must be pinned so it only runs on the administration engine.
         *
         * @param partitionName the name of the partition
         */
        @Pinned
        void localCreatePartitionNotifier(String partitionName) {
            // The partition must exist, since the lookup result is used unchecked; get checks this
            // before calling.
            PartitionManager.getPartition(partitionName).setNotifier(new PartitionNotifier());
        }

        /**
         * Pin localCreatePartitionNotifier() to the administration engine, upon
         * which the key resides.
         *
         * @param partitionName
         */
        static void createPartitionNotifier(String partitionName) {
            // This is the key object for the administration engine; invoking the pinned method
            // through it runs the call on that engine.
            getOrCreate("System::administration").localCreatePartitionNotifier(partitionName);
        }
    }

    /**
     * Process a synchronous request
     */
    @Override
    public void processRequest(String routerName, String nodeName, byte[] payload) {
        super.processRequest(routerName, nodeName, payload);
    }

    /**
     * Constructor for PartitionDispatcher
     * @param partitionName the name of the partition
     */
    PartitionDispatcher(@KeyField(fieldName="m_partitionName") String partitionName) {
        m_partitionName = partitionName;
    }

    /**
     * Install the partition mapper for the PartitionDispatcher
     */
    private static void installMapper() {
        PartitionMapper.Properties mapperProps = new PartitionMapper.Properties(PartitionMapper.Properties.Audit.VERIFY_PARTITIONING);
        Mapper mapper = new Mapper();
        m_logger.debug("Installing mapper for PartitionDispatcher on engine {}", System.getProperty("com.lanbeto.platform.engine.name"));

        // setMapper hands back the mapper it replaced, which is deleted here once the new one is
        // in place.
        PartitionMapper oldMapper = PartitionManager.setMapper(PartitionDispatcher.class, mapper, mapperProps);
        if (!ManagedObject.isEmpty(oldMapper)) {
            ManagedObject.delete(oldMapper);
        }
    }

    /**
     * Get or create the partition dispatcher for a partition
     *
     * @param partitionName the name of the partition
     */
    static PartitionDispatcher get(String partitionName) {

        // The mapper is installed only while the class is not yet partitioned, so normally on the
        // first get. A notifier is created once per partition name in this JVM, and only if that
        // partition exists.
        if (!ManagedObject.isPartitioned(PartitionDispatcher.class)) {
            PartitionDispatcher.installMapper();
        }

        if (!m_notifiedPartitions.contains(partitionName)) {
            // Create a notifier on the administration engine.
            Partition p = PartitionManager.getPartition(partitionName);
            if (p != null) {
                PartitionDispatcher.OnEngine.createPartitionNotifier(partitionName);
                m_notifiedPartitions.add(partitionName);
            }
        }

        KeyManager<PartitionDispatcher> km = new KeyManager<PartitionDispatcher>();
        KeyQuery<PartitionDispatcher> kq = km.createKeyQuery(PartitionDispatcher.class, KEY_NAME);

        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_partitionName", partitionName);

        kq.defineQuery(fvl);

        // Returns the existing dispatcher, or creates one that the installed mapper assigns to its
        // partition.
        return kq.getOrCreateSingleResult(LockMode.READLOCK, null);
    }

    /**
     * A partition notifier that flushes cached instances of partition instances from shared memory.
     */
    private static class PartitionNotifier extends com.lanbeto.platform.highavailability.PartitionNotifier {

        @Override
        protected void stateChange(Partition oldPartition, Partition newPartition) {

            // Iterate through the extent, finding dispatchers for this partition name
            for(PartitionDispatcher dispatcher : ManagedObject.extent(PartitionDispatcher.class)) {

                // Scans every dispatcher in the extent; only the ones for the partition that
                // changed are considered.
                if (dispatcher.m_partitionName.equals(newPartition.getName())) {

                    // If we switch to active flush the dispatcher from shared memory
                    if (newPartition.getCurrentState() == Partition.State.ACTIVE) {
                        // Only a transition into ACTIVE flushes; other state changes keep the
                        // cached copy.
                        m_logger.debug("Flushing partition dispatcher {}", oldPartition.getName());

                        CacheManager.CacheFlusher.flush(dispatcher);
                    }
                }
            }

        }
    }

    /**
     * Initialize the cache for the PartitionDispatcher class
     */
    public static void initialize() {
        m_logger.debug("Initializing PartitionDispatcher resources for this JVM");

        // Add the dispatcher class to a cache
        CacheManager.Cache cache = CacheManager.getOrCreateCache(CACHE_NAME);
        // Unlike NodeDispatcher.initialize, no instance is created here; get creates dispatchers
        // on demand.
        cache.addClass(PartitionDispatcher.class);
        cache.setSizePercent(100);
    }
}
