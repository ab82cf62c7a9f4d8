package com.melnodor.sb.runtime;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.ControlStream;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.monitor.StatsUtil;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.sbd.Errors;
import com.melnodor.sb.sbd.net.StreamBaseJmxAgent;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.concurrent.locks.Lock;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * SystemModule is a parent class for the system modules. The purpose is to have
 * some place where construction, startMain(), and stopMain of common system
 * modules can be managed.
 */

public abstract class SystemModule extends MainModule {
    
    //for server level profiling on jmx
    private final String STREAMBASE_JMX_PROFILE_NAME = Util.getSystemProperty("streambase.jmx.profile.name", "StreamBase:type=Server,name=Profiler");
    
    private static final long serialVersionUID = 7023063094336483971L;

    // Identity manager for StatsUtil.
    private final StatsUtil.IdentityManager identities = new StatsUtil.IdentityManager();
    private StreamInfo errorStream;
    private StreamInfo controlStream;
    /** Stats thread we can pass out if enabled.  */
    private StatsThread statsThread;

    public static class GCStats
    {
        public final String name;
        public long gcTimeMS;
        public long gcCount;

        GCStats(String name, long GCTimeMS, long GCCount)
        {
            this.gcTimeMS =GCTimeMS;
            this.gcCount = GCCount;
            this.name = name;
        }
    }

    private int statsCycle;
    
    private InternalTimer timer;

    private volatile boolean sentSuspendHeartbeat;
    
    private StreamBaseJMXProfile jmxProfiler;
    
    /**
     * Regularly enqueue a tuple to the control stream
     *
     * The tuple indicates that the server may have clients that
     * would like to know that the server is still up.
     */
    private static class HeartBeatTask implements ModuleRunnable {

        /**
         * Counts heartbeats sent by this task instance; the first one carries 1.
         */
        private int cycle;
        private final Tuple tuple = ControlStream.SCHEMA.createTuple();
        private final SystemModule sysMod;

        /**
        * @param heartBeat -- Heartbeat activation period
        */
        HeartBeatTask(int heartBeat, SystemModule sysMod) {
            Msg.debug("Starting Heart Beat interval with {0} sec period",
                        Integer.valueOf(heartBeat));
            this.sysMod = sysMod;

            try {
                tuple.setString("subsystem",
                                ControlStream.Subsystems.HEARTBEAT.toString());
                // The period goes into the ID field; disableHeartBeat passes 0 here.
                tuple.setInt(ControlStream.ID_FIELD, heartBeat);
            }
            catch (TupleException e) {
                // Log the error and keep on ticking
                Msg.error("Error configuring client heart beat, disabling");
            }
        }

        // Add tuple to heart beat stream
        public void run() {
            // disableHeartBeat calls run() directly, before super.suspendMain is called.
            if (sysMod.getState() != ParallelModule.RunState.RUNNING) {
                return;
            }
            // Once the suspend heartbeat has been sent, periodic ticks are skipped until
            // enableHeartBeat.
            if (sysMod.sentSuspendHeartbeat) {
                return;
            }

            cycle++;
            try {
                // The first params field carries the cycle as decimal text, for example "3" on the
                // third tick.
                tuple.setString(ControlStream.PARAMS_FIELDS[0], Integer.toString(cycle));
            } catch (TupleException e) {
                Msg.error("Error configuring client heart beat, disabling");
                return;
            }

            Tuple t = null;
            try {
                t = tuple;
                if (t != null) {
                    Enqueuer enqueuer = sysMod.controlStream.getEnqueuer();
    
                    // Get the appropriate parallel root
                    Lock l = enqueuer.getParallelRoot().getLock();
                    // Enqueues under the parallel root's lock, and only while that root accepts
                    // enqueues.
                    l.lock();
                    try {
                        if (enqueuer.getParallelRoot().canEnqueue()) {
                            enqueuer.enqueue(t);
                        }
                    }
                    finally {
                        l.unlock();
                    }
                }
            } catch (StreamBaseException e) {
                // Just report these to the debug log.
                Msg.debug(e);
                Msg.debug("Timer exception: {0}", e);
            }
        }
    }

    private final MemoryStats memStats = new MemoryStats();
    private ModuleRunnable memThread;

    private TupleCache statTupleCache;
    
    /**
     * Create a system module.
     * @param env The RuntimeEnv for the system.
     * @param name The name of the app.
     * @param fullyQualifiedTypeName The SBClassType type of apps for this module.
     * @param appJar The application's container.
     * @param enqueueStatus The enqueue state of the input streams.
     * @param dequeueStatus The dequeue state of the output streams.
     * @param captureManager The capture manager.
     */
    protected SystemModule(RuntimeEnv env,
                           String name,
                           String fullyQualifiedTypeName,
                           Container appJar,
                           Container.StreamStatus enqueueStatus,
                           Container.StreamStatus dequeueStatus,
                           CaptureManager captureManager)
            throws StreamBaseException {
        super(env, name, fullyQualifiedTypeName, appJar, enqueueStatus,
                dequeueStatus, captureManager);
        
        // Cached stats tuples are allocated through the subclass's createStatsTuple, up to the
        // MAX_STAT_TUPLES_CACHE limit.
        statTupleCache = new TupleCache("StatTupleCache", CompilerProperties.getInstance().SYSTEM.MAX_STAT_TUPLES_CACHE) {
        	@Override
        	protected Tuple allocateTuple() {
        		return createStatsTuple();
        	}
        };
    }


    /**
     * Setup system module
     */
    @Override
    protected void setupSystemModule() throws StreamBaseException {
        super.setupSystemModule();

        // error() and the heartbeat need these streams, so they depend on this setup having run.
        errorStream = getMetaData().getStream(getPath().child(SystemApp.ERROR_STREAM), CaptureTransformStrategy.FLATTEN);
        controlStream = getMetaData().getStream(getPath().child(SystemApp.CONTROL_STREAM), CaptureTransformStrategy.FLATTEN);
    }

    /**
     * Add an error tuple to a system error stream.
     * @param e the message describing the error.
     */
    @Override
    public final void error(final EvalException e) 
    {
        // On one of this module's sync threads the error is enqueued at once. Other threads hand
        // it to the default sync thread, so errors from SyncThreadRunnable are enqueued directly.
        if (getSyncThreadManager().isSyncThread(Thread.currentThread())) {
            errorImpl(e);
        }
        else {
            schedule(new ModuleRunnable() {
                public void run() throws EvalException {
                    errorImpl(e);
                }
            });
        }
    }

    protected void errorImpl(EvalException e)
    {
        try {
            errorStream.getEnqueuer().enqueue(Errors.createErrorTuple(getEnv(), e));
        }
        catch (StreamBaseException e1) {
            // A failed error enqueue is only logged, never rethrown, so error() cannot throw from
            // here.
            Msg.error("Unable to create error message: {0}", e1);
            Msg.error(e);
        }
    }


    /**
     * Get the stats thread.
     * @return the assigned StatsThread or null if not enabled.
     */
    @Override
    protected Thread getStatsThread() {
        return statsThread;
    }

    /**
     * Get a tuple to use for creating stats.
     */
    abstract public Tuple createStatsTuple();
    

    /**
     * Start the module running.
     * @exception com.melnodor.sb.StreamBaseException
     */
    @Override
    public void startMain() throws StreamBaseException {
        super.startMain();

        if (getEnv().statsEnabled()) {
            statsThread = StatsThread.createStatsThread(this);
            statsThread.start();
        
            if( CompilerProperties.getInstance().SYSTEM.JMX_PROFILE_ENABLED ) {
                jmxProfiler = new StreamBaseJMXProfile(this);
                try {
                    MBeanServer mbs = StreamBaseJmxAgent.getDefault().getMBeanServer();
                    mbs.registerMBean(jmxProfiler,new ObjectName(STREAMBASE_JMX_PROFILE_NAME));
                } catch (InstanceAlreadyExistsException e) {
                    // A profiler bean already registered in this JVM is logged at debug level, and
                    // startup continues.
                    Msg.debug(Msg.format("Unable to register MBean {0}: it already exists in this JVM", STREAMBASE_JMX_PROFILE_NAME), e);
                } catch (Exception e) {
                    Msg.debug(e);
                    Msg.warn("Couldn't register JMX profiler bean", e);
                }
            }
        }

        // The configured default is used unless the conf file supplies a value. It is also used
        // again if reading that value fails.
        int _heartBeatPeriod = CompilerProperties.getInstance().SBD.CLIENT_HEARTBEAT_INTERVAL;
        
        try {
            if( getEnv().getConfFile() != null ) {
                _heartBeatPeriod = getEnv().getConfFile().getIntParameter(CompilerProperties.getInstance().SBD.CLIENT_HEARTBEAT_INTERVAL,
                new String[] { "server", "client-heartbeat-interval" });
            }
        } catch (StreamBaseException e) {
            _heartBeatPeriod = CompilerProperties.getInstance().SBD.CLIENT_HEARTBEAT_INTERVAL;
            Msg.warn("Error configuring Heart Beat interval, using default of {0} MS", Integer.valueOf(_heartBeatPeriod));
        }

        memThread = memStats.createCalculateMemoryTask();
        timer = getHeapTimer();
        // The first memory calculation runs after one interval, then repeats at that interval.
        timer.schedule(memThread, CompilerProperties.getInstance().SYSTEM.MEMORY_THREAD_INTERVAL, CompilerProperties.getInstance().SYSTEM.MEMORY_THREAD_INTERVAL);

        // A period of zero or less disables the heartbeat. The same value is the initial delay,
        // the repeat period and the tuple's ID field.
        if (_heartBeatPeriod > 0) {
            timer.schedule(new HeartBeatTask(_heartBeatPeriod, this), _heartBeatPeriod,
            _heartBeatPeriod);
        }
    }
    
    /**
     * Stop the module's main run loop and wait for it to die.
     */
    @Override
	public void stopMain() throws InterruptedException {

        if( CompilerProperties.getInstance().SYSTEM.JMX_PROFILE_ENABLED ) {
            MBeanServer mbs = StreamBaseJmxAgent.getDefault().getMBeanServer();
            try {
                // Any unregister failure is ignored, so stopping goes on even when the bean was
                // never registered.
                mbs.unregisterMBean(new ObjectName(STREAMBASE_JMX_PROFILE_NAME));
            } catch (Throwable t) {}
        }

        if (statsThread != null) {
            // notify needs the statsThread monitor, and done() is called under that same monitor,
            // so a thread waiting on it wakes and sees the flag.
            synchronized(statsThread) {
                statsThread.done();
                statsThread.notify();
            }
            // Unbounded join; stopMain waits until the stats thread exits.
            statsThread.join();
            statsThread = null;
        }

        if (timer != null) {
            // Heartbeat and memory tasks are cancelled before the parent module stops.
            timer.cancelAll();
        }

        super.stopMain();
        // Cleared only after super.stopMain returns.
        statTupleCache.clear();
    }

    /**
     * Can be extended to provide additional suspend operations.
     */
    @Override
    public void suspendMain() throws StreamBaseException {
        disableHeartBeat();
        super.suspendMain();
    }

    /**
     * Can be extended to provide additional resume operations.
     */
    @Override
    public void resumeMain() throws StreamBaseException {
        enableHeartBeat();
        super.resumeMain();
    }

    public void disableHeartBeat(){
        // Sends one final heartbeat with period 0; later calls do nothing until enableHeartBeat
        // clears the flag.
        if (!sentSuspendHeartbeat) {
            (new HeartBeatTask(0, this)).run();
            sentSuspendHeartbeat = true;
        }
    }

    public void enableHeartBeat(){
        sentSuspendHeartbeat = false;
    }

    
    int incrementAndGetStatsCycle()
    {
        return ++statsCycle;
    }

    int getStatsCycle()
    {
        return statsCycle;
    }


    @Override
    public MemoryStats getMemoryStats() {
        return this.memStats;
    }

    public TupleCache getStatTupleCache() {
    	return this.statTupleCache;
    }
    
    /**
     * @return the component identity manager
     */
    public StatsUtil.IdentityManager getIdentityManager()
    {
        return identities;
    }


}
