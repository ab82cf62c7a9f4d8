/*
 * Runs one container's root module, which is built by reflection and rejected if its generated
 * version differs from the runtime's. It drives the module tree through its lifecycle: a phased
 * init that shares a thread-local artifact task manager, then start, suspend, resume and stop,
 * each paired with the lifecycle calls of the operator shared objects. Notifications about remote
 * nodes, quorum and partitions fan out from this module to every module in the tree. User enqueue
 * and dequeue statuses are held in volatile fields, and disabling one shuts down the matching
 * adapter operators. Shared objects are held in registration order, and each one's own state
 * machine guards its transitions.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseListException;
import com.melnodor.sb.adapter.JavaOperatorTypes;
import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.codegen.artifact.ArtifactTaskManager;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.operator.AlreadyRegisteredException;
import com.melnodor.sb.qt.dtm.runtime.DtmUtils;
import com.melnodor.sb.runtime.dtm.notifiers.RemoteNodeState;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.sbd.TimeServiceType;
import com.melnodor.sb.util.Functor;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Version;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
The Module class representing the main module (one per container).
*/
public abstract class MainModule extends ParallelModule implements RuntimeEnv.ErrorListener {

    // only set during the initMainImpl() session
    private static final ThreadLocal<ArtifactTaskManager> ARTIFACT_TASK_MANAGER_THREAD_LOCAL = ThreadLocal.withInitial(() -> null);

    private static final long serialVersionUID = -205246320997138200L;

    private static final Logger _LOGGER = LoggerFactory.getLogger(MainModule.class);

    /**
     * May be null only when this instance is a SystemModule, because the constructor throws for
     * any other module built without a container.
     */
    private final Container container;

    /**
     * This is either this module itself or the module of the system container; errors and memory
     * stats are delegated to it, and isSystemModule compares it with this.
     */
    private final SystemModule systemModule;

    /**
     * Each main module gets its own manager, and it follows this module's lifecycle: startMain,
     * resumeMain, suspendMain and stopMain each drive it.
     */
    private final OperatorSharedObjectManager operatorSharedObjectManager;
    /**
     * Resolved exactly once per init, between the metadata and streams phases of initMainImpl.
     */
    private final QueuedTargetHandler queuedTargetHandler;


    /**
     * Stays null until initMainImpl completes without throwing, so getProfileInfo returns null
     * before then.
     */
    private ContainerProfileStats profileInfo;

    /**
     * May be null, in which case callPauseHook does nothing.
     */
    private Runnable pauseHook;

    /**
    The environment containing global variables.
    @serial
    */
    private RuntimeEnv env;


    /**
    User applied status of the module, regulates whether any data can be put into the module
    by the Adapter layer of the runtime engine
    **/
    private volatile Container.StreamStatus enqueueStatus;
    /**
    User applied status of the module, regulates whether any operator inside the module
    is allowed to produce on the output streams. OutputAdapters and any code implementing
    the internal interface com.melnodor.sb.util.Queue observe this status.
    **/
    private volatile Container.StreamStatus dequeueStatus;

    /**
     * Uses a fresh RuntimeEnv, a null container and ENABLED for both statuses; the MainModule
     * constructor accepts the null container only when the class is a SystemModule.
     */
    public static MainModule instantiate( String moduleName,
                                          Class <? extends MainModule> clazz) throws StreamBaseException {
        return instantiate(clazz, new RuntimeEnv(), moduleName, null, Container.StreamStatus.ENABLED, Container.StreamStatus.ENABLED);
    }

    /**
     * Only reorders the arguments for the private overload.
     */
    public static MainModule instantiate( String moduleName,
                                          Class <? extends MainModule> clazz,
                                          RuntimeEnv env,
                                          Container container,
                                          Container.StreamStatus enqueueStatus,
                                          Container.StreamStatus dequeueStatus ) throws StreamBaseException {
        return instantiate(clazz, env, moduleName, container, enqueueStatus, dequeueStatus);
    }

    /**
     * Requires clazz to declare a public constructor taking (RuntimeEnv, String, Container,
     * StreamStatus, StreamStatus), because getConstructor finds public constructors only.
     */
    private static MainModule instantiate( Class <? extends MainModule > clazz,
                                           RuntimeEnv env,
                                           String moduleName,
                                           Container container,
                                           Container.StreamStatus enqueueStatus,
                                           Container.StreamStatus dequeueStatus) throws StreamBaseException {
        MainModule module;

        _LOGGER.trace("Context class loader is {}", Thread.currentThread().getContextClassLoader());

        try {
            Constructor<? extends MainModule> c = clazz.getConstructor(
                    RuntimeEnv.class, String.class,
                    Container.class, Container.StreamStatus.class, Container.StreamStatus.class );
            module = c.newInstance(env, moduleName, container, enqueueStatus, dequeueStatus);

        } catch (IllegalArgumentException | InstantiationException | IllegalAccessException | NoSuchMethodException e) {
            throw new StreamBaseException(e);
        } catch (InvocationTargetException e) {
            // Wraps the cause rather than the reflection wrapper, so an exception thrown by the
            // constructor itself surfaces directly as the cause.
            throw new StreamBaseException(e.getCause());
        }

        // The check runs on the constructed instance, since getVersion is an instance method
        // supplied by the generated subclass; any mismatch fails the whole instantiation.
        if (!Version.VERSION.equals(module.getVersion())) {
            throw new StreamBaseException(
                    MessageFormat.format(
                            "Application was generated with an incompatible version.  Got: {0}, expected {1}",
                            module.getVersion(), Version.VERSION));
        }

        return module;
    }

    /**
     * The parent passed to super is null, which makes this the root of its module tree;
     * reportErrorToParent relies on that.
     */
    protected MainModule( RuntimeEnv env,
                          String name,
                          String fullyQualifiedTypeName,
                          Container container,
                          Container.StreamStatus enqueueStatus,
                          Container.StreamStatus dequeueStatus,
                          CaptureManager captureManager ) throws StreamBaseException {
        super(name, fullyQualifiedTypeName, null, captureManager);
        setEnv(env);

        this.enqueueStatus = enqueueStatus;
        this.dequeueStatus = dequeueStatus;
        this.container = container;
        // A SystemModule is its own system module and registers itself as the env's error
        // listener; stopMain later removes the listener for any main module.
        if (this instanceof SystemModule) {
            this.systemModule = (SystemModule) this;
            env.addErrorListener(this);
        } else {
            if (this.container != null) {
                // Every other module finds the system module through the container manager's
                // system container, which must already hold its module.
                this.systemModule = (SystemModule) this.container.getContainerManager().getSystemContainer().getModule();
            } else {
                throw new StreamBaseException("Unable to find SystemModule.  Container is null");
            }
        }
        // Both helpers are created only after the system module has been resolved, so a
        // constructor that throws above never creates them.
        this.operatorSharedObjectManager = new OperatorSharedObjectManager();
        this.queuedTargetHandler = new QueuedTargetHandler();
    }

    /**
     * On a thread inside initMainImpl this returns the shared parallel manager. Any other thread,
     * or any call outside init, gets a new manager from makeSynchronousManager on each call.
     */
    public static ArtifactTaskManager getArtifactTaskManager() {
        ArtifactTaskManager manager = ARTIFACT_TASK_MANAGER_THREAD_LOCAL.get();
        if (manager != null) {
            return manager;
        }
        return ArtifactTaskManager.makeSynchronousManager();
    }

    /**
     * The control and error streams are always checked, and the stats stream only when the env has
     * stats enabled. The first missing stream throws.
     */
    protected void setupSystemModule() throws StreamBaseException {
        systemModule.ensureStream(systemModule.getPath().child(SystemApp.CONTROL_STREAM),
                CaptureTransformStrategy.FLATTEN );
        systemModule.ensureStream(systemModule.getPath().child(SystemApp.ERROR_STREAM),
                CaptureTransformStrategy.FLATTEN);
        if (env.statsEnabled()) {
            systemModule.ensureStream(systemModule.getPath().child(SystemApp.STAT_STREAM),
                    CaptureTransformStrategy.FLATTEN);
        }
    }

    /**
     * A stream counts as defined when the metadata lookup with the given strategy returns
     * non-null. The error names this module's path, which is the system module's path when it is
     * called from setupSystemModule.
     */
    protected void ensureStream(Path streamPath, CaptureTransformStrategy strategy) throws StreamBaseException {
        if (getMetaData().getStream(streamPath, strategy) == null) {
            throw new StreamBaseException(
                    MessageFormat.format(
                            "Undefined stream: {0} in module: {1}",
                            streamPath, getPath()));
        }
    }

    @Override
    public RuntimeEnv getEnv() {
        return env;
    }


    public void setEnv(RuntimeEnv env) {
        this.env = env;
    }

    public abstract String getVersion();

    /**
     * Every EvalException reaching a main module is forwarded to the container's system module.
     */
    @Override
    public void error(EvalException e) {
        systemModule.error(e);
    }

    /** Overriden only if there is a thread which should block while this module is being mutated. */
    protected Thread getStatsThread() {
        return null;
    }

    @Override
    public OperatorResourceResolver getOperatorResourceResolver() {
        // Dereferences the container, so this needs a module built with a non-null container.
        return container.getOperatorResourceResolver();
    }

    /** Get all locks which need to be held to safe modify/commit a Transaction for this Module. */
    public List<Object> getExclusiveObjectLocks() {
        // The list holds the stats thread object itself, not a Lock, followed by one lock per
        // parallel module in getAllParallelModules order. With no stats thread there is exactly
        // one entry per parallel module.
        List<Object> locks = new ArrayList<>();
        Thread st = getStatsThread();
        if (st != null) {
            locks.add(st);
        }
        ParallelModule[] modules = getAllParallelModules();

        for(int i = 0; i < modules.length ; ++i) {
            locks.add(modules[i].getLock());
        }
        return locks;
    }

    public void startMain() throws StreamBaseException {
        // Does nothing but log when the module is already started.
        if (!isStarted()) {
            _LOGGER.debug("startMain");
            // Init, shared-object start and module start all run inside one transaction named
            // after this module's path. Shared objects registered during init stay INITIAL because
            // the module is not yet started, so startObject starts them here before the modules
            // start.
            new AbstractTransaction("start main: " + getPathString(), getTransactionIsolationLevel()) {
                @Override
                public void executeTaskImpl() throws StreamBaseException {
                    MainModule.this.initMain();
                    operatorSharedObjectManager.startObject();
                    MainModule.this.start();
                }
            }.executeTask();
        } else {
            _LOGGER.debug("startMain: already started");
        }
    }

    public void resumeMain() throws StreamBaseException {
        // A module that is initialized but never started takes the full startMain path, and its
        // initMain call then skips init because the state is INITIALIZED.
        if (neverStarted()) {
            startMain();
        } else if (!isStarted()) {
            // Shared objects resume before the modules do, the reverse of suspendMain, so they are
            // running again by the time operators resume.
            operatorSharedObjectManager.resumeObject();
            resume();
        } else {
            _LOGGER.debug("cannot resume main module: {}, not in correct state: {}", getPath(), getState());
        }
    }

    /**
     * Runs Java initialization configuration for the Java code in the Container, in phases:
     * sub-Modules, metadata, queued targets, streams, then Operators. Each phase walks the
     * Module tree depth-first and then runs the queued tasks.
     *
     * Tasks that get queued here run in a parallel queue semantic, so they should not
     * depend on external systems outside the local Java VM Container being available.
     */

    public void initMain() throws StreamBaseException {
        // Init only runs from state NONE. If it throws, the state stays NONE, so a later call
        // tries the whole init again.
        if (getState() == RunState.NONE) {
            try {
                initMainImpl();
            } catch (StreamBaseException e) {
                throw e;
            } catch (Exception e) {
                // Checked exceptions other than StreamBaseException are wrapped so callers see
                // only StreamBaseException.
                throw new StreamBaseException(e);
            }
            setState(RunState.INITIALIZED);
        }
    }

    /**
     * Unlike initMain, this applies no state check, and it must not be entered again on the same
     * thread while a run is in progress.
     */
    public void initMainImpl() throws Exception {
        // re-entrant calls not allowed
        assert ARTIFACT_TASK_MANAGER_THREAD_LOCAL.get() == null;
        try {
            // tasks are repeatedly added and run within the same TM
            ArtifactTaskManager artifactTaskManager = ArtifactTaskManager.makeParallelManager();
            ARTIFACT_TASK_MANAGER_THREAD_LOCAL.set(artifactTaskManager);
            initModule(this, Module::initImplModules);
            artifactTaskManager.runTasks();

            initModule(this, Module::initImplMetaData);
            artifactTaskManager.runTasks();

            // Runs directly, with no queued tasks of its own, after the metadata phase has
            // completed and before any stream is initialized.
            queuedTargetHandler.resolveQueuedTargets();

            initModule(this, Module::initImplStreams);
            artifactTaskManager.runTasks();

            initModule(this, Module::initImplOperators);
            artifactTaskManager.runTasks();

        } catch (Exception e) {
            // Every module gets shutdownImpl even if earlier ones fail, because RuntimeExceptions
            // are only logged; the original init exception is then rethrown.
            for (Module m : getAllModules()) {
                try {
                    m.shutdownImpl();
                } catch (RuntimeException ee) {
                    _LOGGER.error(MessageFormat.format("Error shutting down module {0}", m.getPath()), ee);
                }
            }
            throw e;
        } finally {
            // Clearing the thread local lets a later init on this thread pass the entry assertion,
            // and makes getArtifactTaskManager fall back to synchronous managers.
            assert (ARTIFACT_TASK_MANAGER_THREAD_LOCAL.get() != null);
            ARTIFACT_TASK_MANAGER_THREAD_LOCAL.get().shutdown();
            ARTIFACT_TASK_MANAGER_THREAD_LOCAL.set(null);
        }
        // now that everything's all set up, it's OK to initialize this stuff
        profileInfo = new ContainerProfileStats();
    }

    /**
     * Lets method references such as Module::initImplModules throw checked exceptions, which
     * initModule passes through.
     */
    public interface ModuleAction {
        void run(Module m) throws Exception;
    }


    /**
     * Applies initAction to m and then, depth-first, to all of its descendant Modules.
     */
    private void initModule(Module m, ModuleAction initAction) throws Exception {
        // Pre-order: a parent's action completes before any child's, and the first exception stops
        // the walk.
        initAction.run(m);
        for (Module child : m.getChildren()) {
            initModule(child, initAction);
        }
    }

    /**
     * True for NONE and INITIALIZED; any state reached through start counts as having started.
     */
    public boolean neverStarted() {
        return getState() == RunState.NONE || getState() == RunState.INITIALIZED;
    }

    public void suspendMain() throws StreamBaseException {
        // Modules are suspended before shared objects, so operators stop using them before they
        // suspend.
        if( isStarted() ) {
            suspend();
            operatorSharedObjectManager.suspendObject();
        } else {
            _LOGGER.debug("cannot suspend main module: {}, not in correct state: {}", getPath(), getState());
        }
    }

    /**
     * Stop main and shut down the Java RuntimeEnv, blocking until the environment had completely shut down
     */
    public final void stopMainAndEnvironment() throws InterruptedException {
        // The env is shut down in finally, so it happens even when stopMain throws.
        try {
            stopMain();
        } finally {
            RuntimeEnv e = getEnv();
            if (e != null) {
                e.shutdown();
            }
        }
    }


    /**
     * Modules are shut down after stop(), and shared objects last of all, so shared objects
     * outlive every module that might use them.
     */
    public void stopMain() throws InterruptedException {
        _LOGGER.debug("stopMain");
        // The runtime parameters cleared are those keyed by the first component of this module's
        // path.
        env.clearRuntimeParams(getPath().getFirstComponent());
        env.removeErrorListener(this);
        stop();
        // shutdown in reverse order, bottom-up
        Module[] modules = getAllModules();
        // A RuntimeException from one module is logged and the loop moves on, so every module gets
        // a shutdown call.
        for (int i = modules.length - 1; i >= 0; i--) {
            try {
                modules[i].shutdown();
            } catch (RuntimeException e) {
                _LOGGER.error(MessageFormat.format("Error shutting down module {0}", modules[i].getPath()), e);
            }
        }
        operatorSharedObjectManager.shutdownObject();
        _LOGGER.debug("stopMain done");
    }

    public void remoteNodeNotification(RemoteNodeState remoteNodeState, String remoteNodeName) {
        for (Module m : this.getAllModules()) {
            // Any state other than NODE_ACTIVE is handled as unavailable; the assertion checks
            // this only when assertions are enabled.
            if (remoteNodeState == RemoteNodeState.NODE_ACTIVE) {
                m.remoteNodeActive(remoteNodeName);
            } else {
                assert (remoteNodeState == RemoteNodeState.NODE_UNAVAILABLE) : remoteNodeState;
                m.remoteNodeUnavailable(remoteNodeName);
            }
        }
    }

    @Override
    public void remoteQuorumLost(String availabilityZoneName, String reason) {
        // super handles this module; the filter keeps this module from being notified a second
        // time if getAllModules includes it.
        super.remoteQuorumLost(availabilityZoneName, reason);
        Arrays.stream(getAllModules())
                .filter(module -> module != this)
                .forEach(child -> child.remoteQuorumLost(availabilityZoneName, reason));
    }

    @Override
    public void partitionActive(String name) {
        // Same pattern as remoteQuorumLost: this module through super, then every other module.
        super.partitionActive(name);
        Arrays.stream(getAllModules())
                .filter(module -> module != this)
                .forEach(child -> child.partitionActive(name));
    }

    @Override
    public void partitionNotActive(String name) {
        // Same pattern as partitionActive, for a partition that is no longer active.
        super.partitionNotActive(name);
        Arrays.stream(getAllModules())
                .filter(module -> module != this)
                .forEach(child -> child.partitionNotActive(name));
    }

    public boolean isStatsEnabled() {
        // Read from the env at each call rather than cached.
        return getEnv().statsEnabled();
    }

    public abstract boolean isEventFlowDebuggerEnabled();

    /**
     * Set a Runnable which is run by callPauseHook().
     * @param pauseHook Runnable to be run by callPauseHook().
     */
    public final void setPauseHook(Runnable pauseHook) {
        // Passing null clears the hook.
        this.pauseHook = pauseHook;
    }

    /**
     * Runs the current Pause Hook if there is one.
     * Must be called while holding this module's lock.
     */
    public final void callPauseHook() {
        // The lock check runs only when assertions are enabled; the hook runs on the caller's
        // thread with the lock still held.
        assert getLock().isHeldByCurrentThread() : this;
        if (pauseHook != null) {
            pauseHook.run();
        }
    }

    boolean isSystemModule() {
        // Identity comparison, true only for an instance built as a SystemModule.
        return this.systemModule == this;
    }

    public Container getContainer(){
        return this.container;
    }

    @Override
    public void reportErrorToParent(EvalException e) {
        // Only the root may receive this. The error is reported to the env first and then passed
        // to hasErr.
        assert getParent() == null : this;

        getEnv().reportError(e);
        hasErr.error(e);
    }

    /**
     * Notify the output queues of every module in this container
     */
    public void notifyAllOutputQueues() {
        Module[] modules = getAllModules();
        // Each module in getAllModules order gets one notification.
        for (Module m : modules) {
            m.notifyOutputQueues();
        }
    }

    @Override
    public Container.StreamStatus getEnqueueStatus() {
        return enqueueStatus;
    }

    public void setEnqueueStatus(Container.StreamStatus newStatus) throws StreamBaseException {
        // The field is always updated, but only DISABLED has a further effect: it shuts down every
        // input-adapter operator. ENABLED and DROP_TUPLES change the field alone.
        this.enqueueStatus = newStatus;
        if (newStatus.equals(Container.StreamStatus.DISABLED)) {
            changeOperatorsEnqueueDequeueStatus(newStatus,
                    getMetaData().getOperatorInfoForType(JavaOperatorTypes.INPUT_ADAPTER.toString(), true));
        }
    }

    @Override
    public Container.StreamStatus getDequeueStatus() {
        return dequeueStatus;
    }

    public void setDequeueStatus(Container.StreamStatus newStatus) throws StreamBaseException {
        // The volatile field is written before the queues are notified, so any queue woken here
        // reads DISABLED.
        this.dequeueStatus = newStatus;
        if (newStatus.equals(Container.StreamStatus.DISABLED)) {
            notifyAllOutputQueues();
            // After the queues are notified, output-adapter operators are shut down.
            changeOperatorsEnqueueDequeueStatus( newStatus,
                    getMetaData().getOperatorInfoForType(JavaOperatorTypes.OUTPUT_ADAPTER.toString(), true));
        }
    }

    /**
     * Failures are collected so that one bad operator does not stop the rest; all
     * StreamBaseExceptions are rethrown together once the loop ends.
     */
    private void changeOperatorsEnqueueDequeueStatus( Container.StreamStatus newStatus,
                                                      Collection<Module.OperatorInfo> operators ) throws StreamBaseListException {
        ArrayList<StreamBaseException> exceptions = new ArrayList<>();
        _LOGGER.debug("setOperatorStatus: {}: {}", newStatus, operators);
        for (Module.OperatorInfo op : operators) {
            try {
                // Each operator is found through its containing module and then by the last
                // component of its path.
                Module m = getContainingModule(op.getPath());
                if( m == null ) {
                    throw new NoSuchComponentException(NoSuchComponentException.MODULE, op.getPath());
                }
                OperatorCaretakerImpl caretaker = m.getJavaOperator(op.getPath().getLastComponent());
                if( caretaker == null ) {
                    throw new NoSuchComponentException(NoSuchComponentException.OPERATOR, op.getPath());
                }

                // DISABLED and DROP_TUPLES take the same action here: shutdownOperator with false,
                // where an empty result means no such operator. Any other status, such as ENABLED,
                // throws a RuntimeException.
                if (Container.StreamStatus.DISABLED == newStatus) {
                    if ( !m.shutdownOperator(op.getPath().getLastComponent(), false).isPresent() ) {
                        throw new NoSuchComponentException(NoSuchComponentException.OPERATOR, op.getPath());
                    }
                } else if(Container.StreamStatus.DROP_TUPLES == newStatus) {
                    if ( !m.shutdownOperator(op.getPath().getLastComponent(), false).isPresent() ) {
                        throw new NoSuchComponentException(NoSuchComponentException.OPERATOR, op.getPath());
                    }
                } else {
                    throw new RuntimeException("Unexpected new stream status " + newStatus);
                }

            } catch (StreamBaseException e) {
                _LOGGER.debug(e.getLocalizedMessage());
                exceptions.add(e);
            }
        }
        // Nothing is thrown when every operator succeeds or when the collection is empty.
        if( exceptions.size() > 0 ) {
            throw new StreamBaseListException(
                    MessageFormat.format("Exceptions while setting status to: {0}", newStatus), exceptions);
        }
    }

    /**
     * The base implementation always reports tracing as off.
     */
    public boolean traceEnabled() { return false; }

    public ContainerProfileStats getProfileInfo() {
        // Returns null until initMainImpl has succeeded.
        return profileInfo;
    }

    @Override
    public MemoryStats getMemoryStats() {
        // Every main module reports the system module's memory stats.
        return systemModule.getMemoryStats();
    }

    /**
     * Run f for every Stats Reporter of on every operator.
     *
     * The locks for all a ParallelModule is held while f runs on all of the
     * Stats Reporters.
     *
     * The data structures are not stable outside that, so the function f
     * should not be too expensive.
     * As well, the Stats Reporters themselves should not be held on to.
     *
     * @param f Functor class which will run on every operator only.
     */
    public <T extends StatsReporter> void forEachStatsReporter( Class<T> statType, Functor<T, Void> f ) throws Exception {
        // Each parallel module's lock is held only while that module's reporters run. The unlock
        // in finally releases it even if f throws, and the exception then ends the whole walk.
        for(ParallelModule pm: this.getAllParallelModules()) {
            Lock l = pm.getLock();
            l.lock();
            try {
                for(T t: pm.getStatsReporters(statType)) {
                    f.run(t);
                }
            } finally {
                l.unlock();
            }
        }

    }

    public com.melnodor.sb.operator.Operator.SharedObjectManager getSharedObjectManager() {
        // Exposes the inner manager, whose lifecycle this module drives.
        return operatorSharedObjectManager;
    }

    public void describe(StringBuilder d) {
        // Appends nothing when no shared objects are registered.
        operatorSharedObjectManager.describe(d);
    }

    QueuedTargetHandler getQueuedTargetHandler() {
        return queuedTargetHandler;
    }

    @Override
    public TimeServiceInternal getTimeService() {
        // A module without a container uses the default time service.
        if (getContainer() == null) {
            return TimeServiceType.getDefaultTimeService();
        }
        return getContainer().getTimeService();
    }

    /**
     * Captures each parallel module's profile state when it is constructed; a module added
     * afterwards is not ticked.
     */
    public class ContainerProfileStats {
        private final ProfileState[] profileStates;
        private final int lastModuleIndex;
        /**
         * Starts at 0, so the first tick's raw gap is the whole nanoTime value, and the cap turns
         * it into 50 ms.
         */
        private long lastTick;

        ContainerProfileStats() {
            ParallelModule[] parallelModules = getAllParallelModules();
            profileStates = new ProfileState[ parallelModules.length ];
            for(int i=0; i< parallelModules.length; ++i) {
                profileStates[i] = parallelModules[i].profileState;
            }
            // With no parallel modules this is -1, and tick's loop never runs.
            lastModuleIndex = parallelModules.length - 1;
        }

        /**
         * Tick the profile state of this Container, and all child Modules
         */
        public void tick() {
            long now = System.nanoTime();
            // tick length is capped at 50 ms
            long tickLength = Math.min(50000000L, now - lastTick);
            lastTick = now;
            // go backwards to get all the lock times correct
            for ( int i = lastModuleIndex; i >= 0; --i ) {
                profileStates[i].tick(tickLength);
            }
        }
    }



    /**
     * The synchronized LinkedHashMap keeps registration order, so bulk lifecycle calls reach
     * objects in that order; bulk walks also lock the map, because iteration over a synchronized
     * map needs it.
     */
    private class OperatorSharedObjectManager implements com.melnodor.sb.operator.Operator.SharedObjectManager {

        private final Map<Object, SharedObjectContainer> sharedObjects;

        private OperatorSharedObjectManager() {
            sharedObjects = Collections.synchronizedMap(new LinkedHashMap<Object, SharedObjectContainer>());
        }

        @Override
        public void registerSharedObject( Object key, com.melnodor.sb.operator.Operator.SharedObject value )
                throws AlreadyRegisteredException, StreamBaseException {
            SharedObjectContainer sharedObject = null;
            synchronized (sharedObjects) {
                if (value == null) {
                    throw new NullPointerException(
                            MessageFormat.format("Invalid null SharedObject for: {0}.{1}",
                                    getPath().getFirstComponent(), key));
                }
                try {
                    if (sharedObjects.containsKey(key)) {
                        throw new AlreadyRegisteredException(
                                MessageFormat.format("A sharedObject has already been registered on container {0} for key {1}",
                                        getPath().getFirstComponent(), key));
                    }
                    sharedObject = new SharedObjectContainer(key, value);
                    sharedObjects.put(key, sharedObject);
                } finally {
                    if( sharedObject != null ) {
                        if( isStarted() ) {
                            sharedObject.startObject();
                        }
                    }
                }
            }
        }

        @Override
        public com.melnodor.sb.operator.Operator.SharedObject removeSharedObject( Object key ) {
            // Removal does not call shutdownObject on the object; an unknown key returns null.
            SharedObjectContainer sharedObject = sharedObjects.remove(key);
            return sharedObject == null ? null : sharedObject.sharedObject;
        }

        @Override
        public com.melnodor.sb.operator.Operator.SharedObject.State getSharedObjectState( Object key ) {
            // An unknown key returns null rather than a state.
            SharedObjectContainer sharedObject = sharedObjects.get(key);
            return sharedObject == null ? null : sharedObject.getState();
        }

        @Override
        public com.melnodor.sb.operator.Operator.SharedObject getSharedObject( Object key ) {
            SharedObjectContainer sharedObject = sharedObjects.get(key);
            return sharedObject == null ? null : sharedObject.sharedObject;
        }

        /**
         * Every object is attempted. Any Throwable, Errors included, is reported to this module as
         * an EvalException whose cause comes from DtmUtils.checkForTransactionException.
         */
        private void startObject() {
            synchronized (sharedObjects) {
                for (SharedObjectContainer o : sharedObjects.values()) {
                    try {
                        o.startObject();
                    } catch (Throwable e) {
                        Throwable cause = DtmUtils.checkForTransactionException(e);
                        reportError(new EvalException( MessageFormat.format("On start for SharedObject {0}.{1}: {2}",
                                getPath().getFirstComponent(), o.key, e.getMessage()), cause ));
                    }
                }
            }
        }

        /**
         * Same per-object error handling as startObject, applied to resume.
         */
        private void resumeObject() {
            synchronized (sharedObjects) {
                for (SharedObjectContainer o : sharedObjects.values()) {
                    try {
                        o.resumeObject();
                    } catch (Throwable e) {
                        Throwable cause = DtmUtils.checkForTransactionException(e);
                        reportError(new EvalException(MessageFormat.format("On resume for SharedObject {0}.{1}: {2}",
                                getPath().getFirstComponent(), o.key, e.getMessage()), cause));
                    }
                }
            }
        }

        /**
         * Same per-object error handling as startObject, applied to suspend.
         */
        private void suspendObject() {
            synchronized (sharedObjects) {
                for (SharedObjectContainer o : sharedObjects.values()) {
                    try {
                        o.suspendObject();
                    } catch (Throwable e) {
                        Throwable cause = DtmUtils.checkForTransactionException(e);
                        reportError(new EvalException(MessageFormat.format("On suspend for SharedObject {0}.{1}: {2}",
                                getPath().getFirstComponent(), o.key, e.getMessage()), cause));
                    }
                }
            }
        }

        /**
         * Same per-object error handling as startObject, applied to shutdown.
         */
        private void shutdownObject() {
            synchronized (sharedObjects) {
                for (SharedObjectContainer o : sharedObjects.values()) {
                    try {
                        o.shutdownObject();
                    } catch (Throwable e) {
                        Throwable cause = DtmUtils.checkForTransactionException(e);
                        reportError(new EvalException(MessageFormat.format("On shutdown for SharedObject {0}.{1}: {2}",
                                getPath().getFirstComponent(), o.key, e.getMessage()), cause));
                    }
                }
            }
        }

        /**
         * Each entry becomes one element, for example <operator-shared-object key="k"
         * state="STARTED"/>, inside an enclosing operator-shared-objects element.
         */
        private void describe(StringBuilder d) {
            synchronized (sharedObjects) {
                if( sharedObjects.isEmpty() ) return;
                d.append("<operator-shared-objects>\n");
                for( SharedObjectContainer o : sharedObjects.values() ) {
                    d.append("<operator-shared-object ");
                    d.append("key=\"").append(o.key).append("\" ");
                    d.append("state=\"").append(o.state).append("\"/>\n");
                }
                d.append("</operator-shared-objects>\n");
            }
        }
    }

    /**
     * Adds a state machine around the user object: INITIAL to STARTED, STARTED to and from
     * SUSPENDED, and STARTED or SUSPENDED to SHUTDOWN. Each transition is synchronized on the
     * wrapper, and a call in the wrong state only logs a warning.
     */
    private class SharedObjectContainer implements com.melnodor.sb.operator.Operator.SharedObject {

        private final com.melnodor.sb.operator.Operator.SharedObject sharedObject;
        private final Object key;
        private com.melnodor.sb.operator.Operator.SharedObject.State state;

        SharedObjectContainer(Object key, com.melnodor.sb.operator.Operator.SharedObject sharedObject) {
            this.state = com.melnodor.sb.operator.Operator.SharedObject.State.INITIAL;
            this.key = key;
            this.sharedObject = sharedObject;
        }

        @Override
        public synchronized void startObject() throws StreamBaseException {
            if (state == com.melnodor.sb.operator.Operator.SharedObject.State.INITIAL) {
                try {
                    sharedObject.startObject();
                } finally {
                    state = com.melnodor.sb.operator.Operator.SharedObject.State.STARTED;
                }
            } else {
                _LOGGER.warn("In attempt to start shared object {}.{}: expected state {}, got state {}",
                        getContainer().getName(), key, com.melnodor.sb.operator.Operator.SharedObject.State.INITIAL, state);
            }
        }

        @Override
        public synchronized void resumeObject() throws StreamBaseException {
            if (state == com.melnodor.sb.operator.Operator.SharedObject.State.INITIAL) {
                startObject();
            } else if (state == com.melnodor.sb.operator.Operator.SharedObject.State.SUSPENDED) {
                try {
                    sharedObject.resumeObject();
                } finally {
                    state = com.melnodor.sb.operator.Operator.SharedObject.State.STARTED;
                }
            } else {
                _LOGGER.warn("In attempt to resume shared object {}.{}: expected state {}, got state {}",
                        getContainer().getName(), key, com.melnodor.sb.operator.Operator.SharedObject.State.SUSPENDED, state);
            }

        }

        @Override
        public synchronized void suspendObject() throws StreamBaseException {
            if (state == com.melnodor.sb.operator.Operator.SharedObject.State.STARTED) {
                try {
                    sharedObject.suspendObject();
                } finally {
                    state = com.melnodor.sb.operator.Operator.SharedObject.State.SUSPENDED;
                }
            } else {
                _LOGGER.warn("In attempt to suspend shared object {}.{}: expected state {}, got state {}",
                        getContainer().getName(), key, com.melnodor.sb.operator.Operator.SharedObject.State.STARTED, state);
            }
        }

        @Override
        public synchronized void shutdownObject() throws StreamBaseException {
            if ((state == com.melnodor.sb.operator.Operator.SharedObject.State.STARTED) || (state == com.melnodor.sb.operator.Operator.SharedObject.State.SUSPENDED)) {
                try {
                    sharedObject.shutdownObject();
                } finally {
                    state = com.melnodor.sb.operator.Operator.SharedObject.State.SHUTDOWN;
                }
            } else {
                _LOGGER.warn("In attempt to shutdown shared object {}.{}: expected anything but state {}, got state {}",
                        getContainer().getName(), key, com.melnodor.sb.operator.Operator.SharedObject.State.SHUTDOWN, state);
            }
        }

        /**
         * Synchronized so callers on other threads see the latest transition.
         */
        synchronized com.melnodor.sb.operator.Operator.SharedObject.State getState() {
            return state;
        }
    }
}
