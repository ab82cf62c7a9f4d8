package com.melnodor.sb.runtime;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.TupleUtil;
import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.client.internal.TransactionIsolationLevel;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.ContainerNotStartedException;
import com.melnodor.sb.monitor.StreamBaseMonitor;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.runtime.statsv3.StatsThreadv3;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a thread that builds stat tuples and enqueues them to the system
 * stat stream.
 *
 * The tuples are built in the following order:
 * <ul>
 * <li>Cycle begin, with the uptime as value
 * <li>total memory in kilobytes
 * <li>free memory in kilobytes
 * <li>max memory in kilobytes
 * <li>Time spent garbage-collecting, per collector (if enabled)
 *
 * <li>Number of dequeue clients
 * <li>Number of connected clients
 *
 * <li>Total thread count
 * <li>=(per-thread statistics)
 *
 * <li>=container section for each container
 * <li>=cycle end
 *
 * </ul>
 */
public class StatsThread extends Thread {

    public static Schema.Field cycleField;
    public static Schema.Field whatField;
    public static Schema.Field nameField;
    public static Schema.Field indexField;
    public static Schema.Field valueField;
    public static Schema.Field statusField;
    public static Schema.Field timeField;
    
    private static final Logger _LOGGER = LoggerFactory.getLogger(StatsThread.class);

    public static final int MSECS_PER_SECOND = 1000;

    protected boolean done;
    protected final SystemModule systemModule;
    protected final StatTupleManager stm;

    static {
        try {
            Schema S = SystemApp.STAT_SCHEMA;
            // Are we using v3?  If so null out our fields
            if ( S == StreamBaseMonitor.STAT_SCHEMA_V3 ) {
                // Under the v3 schema every field stays null. createStatsThread returns
                // StatsThreadv3 under the same condition.
                cycleField = whatField = timeField = nameField = indexField = valueField= statusField = null;
            }
            // We're not using v3, so set the fields
            else {
                cycleField = S.getField("cycle");
                whatField = S.getField("what");
                timeField = S.getField("time");
                nameField = S.getField("name");
                indexField = S.getField("index");
                valueField = S.getField("value");
                statusField = S.getField("status");
            }
        } catch (TupleException e) {
            _LOGGER.error(e.getMessage(), e);
            // An exception escaping the static initializer makes the class fail to initialize, so
            // no StatsThread can be created.
            throw new RuntimeException(e);
        }
    }
    
    public static class StatTupleManager {

        private int lastCycleSize;
        private int numTuplesGot;
        private final ArrayList<Tuple> tuples = new ArrayList<>();
        private final SystemModule systemModule;

        public StatTupleManager(SystemModule systemModule) {
            this.systemModule = systemModule;
        }

        /**
         * Translates the String <code>itemName</code>
         * to its ID in the system module's identity manager.
         * Always returns the ID, adding the <code>itemName</code>
         * to the identity manager mapping if it does not yet exist.
         * The String is assumed to be the name of an element in
         * the system module.
         * @param itemName a String to look up in the identity manager.
         * @return a long of the assigned ID, may be a new one.
         */
        public long toId(String itemName) {
            // The system module's own name is used as the container name.
            return toId(systemModule.getName(), itemName);
        }

        /**
         * Translates <code>String itemName</code>
         * to its ID in the system module's identity manager.
         * Always returns the ID, adding the (container:itemName)
         * to the identity manager mapping if it does not yet exist.
         * @param itemName a String to look up in the identity manager.
         * @return the long ID, may be a new one.
         */
        public long toId(String containerName, String itemName) {
            // Repeated calls with the same container and item return the ID created by the first
            // call.
            return systemModule.getIdentityManager().putIfAbsent(containerName, itemName);
        }

        /**
         * Translates <code>long id</code>
         * to its mapped String name in the system identity manager.
         * @param id the long ID to translate into its mapped String.
         * @return the name of this ID as given by the identity manager.
         */
        public String toName(long id) {
            return systemModule.getIdentityManager().getName(id);
        }

        /**
         * Every call counts toward the current cycle's usage, which nextCycle records.
         */
        public Tuple get() {
            numTuplesGot++;
            if (tuples.size()==0) {
                // Refill from the cache, sized by the previous cycle's usage
                systemModule.getStatTupleCache().get(tuples, (lastCycleSize>0? lastCycleSize: 20));
            }
            // Tuples are taken from the end of the list, and the list was refilled above if it was
            // empty.
            return tuples.remove(tuples.size()-1);
        }

        public void nextCycle() {
            // Records how many tuples this cycle used so the next cache refill can be sized to
            // match.
            lastCycleSize = numTuplesGot;
            numTuplesGot = 0;
        }

        public Tuple get(int cycle, String what, long time) throws TupleException {
            Tuple t = get();
            t.setInt(cycleField, cycle);
            // With a null what the what field is not set. The cycle-end tuple is built this way.
            if (what != null) {
            	t.setString(whatField,what);
            }
            TupleUtil.setTimestamp(t, timeField, TimestampOps.Timestamp_msecs(0L, time));
            return t;
        }

        public Tuple get(int cycle, String what, long time, String name) throws TupleException {
            Tuple t = get(cycle, what, time);
            name(t,name);
            return t;
        }

        public Tuple get(int cycle, String what, long time, long value) throws TupleException {
            Tuple t = get(cycle, what, time);
            value(t,value);
            return t;
        }

        public Tuple get(int cycle, String what, long time, String name, long value) throws TupleException {
            Tuple t = get(cycle, what, time);
            name(t,name);
            value(t,value);
            return t;
        }

        public Tuple get(int cycle, String what, long time, String name, int index, long value) throws TupleException {
            Tuple t = get(cycle, what, time);
            index(t,index);
            name(t,name);
            value(t,value);
            return t;
        }

        private static Tuple name(Tuple t, String name) throws TupleException {
            if (name != null) {
                t.setString(nameField, name);
            } else {
                // The name is set to null explicitly rather than left as it was.
                t.setNull(nameField);
            }
            return t;
        }

        private static Tuple index(Tuple t, int index) throws TupleException {
            t.setInt(indexField, index);
            return t;
        }

        private static Tuple value(Tuple t, long value) throws TupleException {
            t.setLong(valueField,value);
            return t;
        }

        private static Tuple status(Tuple t, String status) throws TupleException {
            t.setString(statusField,status);
            return t;
        }

    }

    /**
     * Provides network statistics.
     */
    public interface NetworkStatsProvider {
        int getNumDequeueClients();
        int getNumClients();
    }

    /**
     * The thread is named "stats". The same thread registers itself as "Statistics manager".
     */
    protected StatsThread(SystemModule systemModule) {
        super("stats");
        this.systemModule = systemModule;
        this.stm = new StatTupleManager(systemModule);
    }

    protected int nextCycle() {
        return this.systemModule.incrementAndGetStatsCycle();
    }

    public void done() {
        done = true;
    }

    @Override
    public synchronized void run() {

        long startTime=System.currentTimeMillis();
        try {
            Enqueuer enqueuer = systemModule.getMetaData().
				   getStream(systemModule.getPath().child(SystemApp.STAT_STREAM), CaptureTransformStrategy.FLATTEN).getEnqueuer();
            systemModule.getEnv().registerThread("Statistics manager");
            // initialize
            long nextRun = startTime;
            MemoryStats memStats = systemModule.getMemoryStats();
            _LOGGER.debug("Starting Stats Thread");
            while (true) {
                // Collect stats into the list 'tuples'
                stm.nextCycle();
                long now = System.currentTimeMillis();
                int cycle = nextCycle();
                // A fresh list each cycle is required because the scheduled StatTupleTask keeps
                // this list after scheduling.
                List<Tuple> tuples = new ArrayList<>();
                try {

                	Tuple t = null;

                	// begin cycle manager tuple
                    t = stm.get(cycle, "begn", now, (now - startTime)/MSECS_PER_SECOND);
                    tuples.add(t);

                    // memory tuples
                    t = stm.get(cycle, "mtkb", now, memStats.getTotalMemory()/1024);
                    tuples.add(t);
                    t = stm.get(cycle, "mfkb", now, memStats.getFreeMemory()/1024);
                    tuples.add(t);
                    t = stm.get(cycle, "mxkb", now, memStats.getMaxMemory()/1024);
                    tuples.add(t);

                    // GC time tuples
                    if (CompilerProperties.getInstance().SYSTEM.ENABLE_GC_TIME_MONITORING) {
                        Collection<SystemModule.GCStats> gcList = memStats.getGCStats();
                        for ( SystemModule.GCStats gc : gcList) {
                            // The GC count goes into the int index field, and the cast keeps only
                            // its low 32 bits.
                            t = stm.get(cycle, "gctm", now, gc.name, (int) gc.gcCount, gc.gcTimeMS);
                            tuples.add(t);
                        }
                    }

                    // client tuples
		            int numDequeueClients = -1;
                    int numClients = -1;
                    NetworkStatsProvider netStats = systemModule.getEnv().getNetworkStatsProvider();
                    if (netStats != null) {
                        numDequeueClients = netStats.getNumDequeueClients();
                        numClients = netStats.getNumClients();
                    }
                    
                    t = stm.get(cycle, "ndeq", now, numDequeueClients);
                    tuples.add(t);
                    t = stm.get(cycle, "nclt", now, numClients);
                    tuples.add(t);

                    // summary tuples
                    ThreadStats threadStats = systemModule.getEnv().getThreadStats();
                    if (threadStats != null) {
                        t = stm.get(cycle, "tott", now, threadStats.getThreadCount());
                        tuples.add(t);
                        // thread tuples
                        for ( ThreadStats.Entry te : threadStats.getEntries()) {
                        	t = stm.get(cycle, "tutm", now, te.getName(), te.getUserTimeNS());
                            tuples.add(t);
                            // The system-time tuple is sent only when StatSnapshot.sendZeroStats
                            // accepts the value. The user-time tuple is always sent.
                            if ( StatSnapshot.sendZeroStats(te.getSystemTimeNS()) ) {
                            	t = stm.get(cycle, "tstm", now, te.getName(), te.getSystemTimeNS());
                                tuples.add(t);
                            }
                        }
                    }

                    // container details
                    final Container container =systemModule.getContainer();
                    // Without a container, the system module itself is reported as the single
                    // container section, named after the module.
                    if (container == null) {
                        t = stm.get(cycle, "begc", now, systemModule.getName());
                        tuples.add(t);
                        getStatsForContainer(systemModule, stm, cycle, now, tuples);
                    }
                    else
                    {
                    	// The containers collection is iterated inside a READ_COMMITTED_SNAPSHOT
                    	// transaction.
                    	collectContainerStats(cycle,now,container.getContainerManager().containers(),tuples);
                    }
                    
                    t = stm.get(cycle, null,now);
                    tuples.add(t);
                }
                catch (StreamBaseException e)
                {
                	// The tuples built before the failure are still scheduled below. The cycle-end
                	// tuple is then missing from that cycle.
                	_LOGGER.error("Failed collecting statistics: {}",ErrorFormatter.format(e));
                }
                // Enqueue the tuples
                systemModule.schedule(new StatTupleTask(systemModule,enqueuer, tuples));
                // Schedule the next run one snapshot interval later
                int snapshotInterval = systemModule.getEnv().getSnapshotInterval();
                // Advancing from the previous target rather than from now keeps collection time
                // from adding drift to the schedule.
                nextRun += snapshotInterval;
                now = System.currentTimeMillis();
                if (nextRun <= now) {
                //we went over.
                    _LOGGER.info("Skipped a statistics cycle");
                    // Realigns the next run to the first interval boundary after now, counted from
                    // startTime, so missed cycles are dropped rather than run back to back. For
                    // example, startTime 0, interval 1000 and now 3500 give nextRun (1 + 3) * 1000
                    // = 4000.
                    nextRun = startTime + (1+(now-startTime)/snapshotInterval)*snapshotInterval;
                }
                // done is checked only after this cycle's tuples have been scheduled, so a started
                // cycle is always handed off before the thread exits.
                if (done) return;
                try {
                    // The argument is always positive here, because nextRun is moved past now
                    // whenever it had fallen behind. A zero argument would make wait block until
                    // notified.
                    wait(nextRun-now);
                } catch (InterruptedException e) {
                    _LOGGER.error(e.getMessage(), e);
                    // An interrupt during the wait ends the thread. The finally block still
                    // unregisters it.
                    return;
                }
            }
        }
        catch (Exception e) {
            // Any other exception ends the thread as well, after which the finally block
            // unregisters it.
            _LOGGER.error("StatsThread: Fatal error. Exiting: " + Util.toString(e.getStackTrace()));
        }
        finally {
            systemModule.getEnv().unregisterThread();
            _LOGGER.debug("Stats thread done");
        }
    }

    private final void collectContainerStats(final int statsCycle, final long snapshotTimestamp, final Collection<Container> containers,final List<Tuple> tuples) throws StreamBaseException {
        new AbstractTransaction("collectContainerStats", TransactionIsolationLevel.READ_COMMITTED_SNAPSHOT) {
			@Override
			public void executeTaskImpl() throws StreamBaseException {
				Tuple t = null;
				for (Container m : containers)
	            {
	                // The begin tuple is added before the module lookup, so a container that is
	                // not started still gets its begin tuple.
	                t = stm.get(statsCycle, "begc", snapshotTimestamp, m.getName());
	                tuples.add(t);
	                try 
	                {
	                    MainModule mod = m.getModule();
	                	getStatsForContainer(mod,stm,statsCycle,snapshotTimestamp,tuples);
	                }
	                catch (ContainerNotStartedException e)
	                {
	                	// Container not started; only its begin tuple is sent
	                }
	            }
	            
			}		
		}.executeTask();
    }

    /**
     * Adds the stats of a container's module.
     *
     * @param m the container's MainModule.
     * @param stm The stat tuple manager.
     * @param cycle The cycle.
     * @param now Stat timestamp.
     * @param tuples List of outgoing tuples, to which stats tuples will
     *               be added.
     * @throws TupleException if building a stat tuple fails
     */
    protected void getStatsForContainer(MainModule m,
        StatTupleManager stm, int cycle, long now, List<Tuple> tuples)
        throws TupleException
    {
        // Snapshot sections are appended in a fixed order: operators, then module stats, then
        // stream stats.
        StatSnapshot snapshot = m.createStatSnapshot(now, stm, cycle);
        tuples.addAll(snapshot.ops());
        tuples.addAll(snapshot.moduleStats());
        tuples.addAll(snapshot.streamStats());
    }

    /**
     * Task that enqueues the stat tuples.
     */
    public static class StatTupleTask implements ModuleRunnable{
        final Enqueuer enqueuer;
        final List<Tuple> tuples;
        final SystemModule systemModule;

        public StatTupleTask(SystemModule systemModule, Enqueuer enqueuer, List<Tuple> tuples) {
            this.enqueuer = enqueuer;
            this.tuples = tuples;
            this.systemModule = systemModule;
        }

        @Override
        public void run() throws EvalException {
            try {
            // Only enqueue if the system module is still running, drop the tuples otherwise
            ParallelModule pm = enqueuer.getParallelRoot();
            // The started check and the enqueue happen while the same lock is held.
            Lock l = pm.getLock();
            l.lock();
            try {
                if (pm.isStarted()) {
                    enqueuer.enqueue(tuples);
                }
                else {
                    _LOGGER.debug("System Module is not running, dropping stats tuple");
                }
                // The tuples go back into the cache whether or not they were enqueued. Later get
                // calls draw from that cache.
                systemModule.getStatTupleCache().put(tuples);
            }
            finally {
                l.unlock();
            }
            }
            catch (StreamBaseException e)
            {
            	throw new EvalException(e);
            }
        }
    }

    /**
     * Creates the stats thread matching the stat schema version.
     * @param systemModule the system module
     * @return a v3 stats thread when the v3 stat schema is used, else a stats thread
     */
    public static StatsThread createStatsThread(SystemModule systemModule) {
        // The schema is compared by identity, using the same test as the static initializer that
        // sets the fields.
        boolean isV3 = false;
        Schema schema = SystemApp.STAT_SCHEMA;
        if ( schema == StreamBaseMonitor.STAT_SCHEMA_V3 ) {
            isV3 = true;
        }

        if ( isV3 ) {
            return new StatsThreadv3(systemModule);
        } else {
            return new StatsThread(systemModule);
        }
    }
}
