/*
 * Runs an operator as a small state machine kept in a volatile int and changed under the object's
 * monitor. resumeImpl, suspendImpl and shutdownImpl move the state, and notifyAll wakes
 * OperatorThreads blocked in shouldRun. Registered Runnables are kept in two parallel lists: their
 * threads start on the first start, or at once when registered later. Nearly every runtime service
 * delegates to the transient caretaker and throws IllegalStateException without one. Port counts,
 * the configuration accessor and the design-time checks fall back to defaults instead.
 */
package com.melnodor.sb.operator;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.operator.internal.OperatorCaretaker;
import com.melnodor.sb.operator.internal.OperatorUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Path;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.NodeList;

/**
 * Base class of Java operators and adapters. A subclass declares its ports
 * ({@link #setPortHints}), checks its parameters and input schemas and sets its output schemas in
 * {@link #typecheck()}, prepares in {@link #init()}, and handles each input tuple in
 * {@link #processTuple(int, Tuple)}, sending results with {@link #sendOutput(int, Tuple)}.
 * The server runs it through a caretaker, which also drives its life cycle: not yet started,
 * started (running), suspended, shut down.
 */
public abstract class Operator implements Serializable, LocatedItem {
    private static final long serialVersionUID = 1L;

    /** The operator has been created (and maybe initialized) but not started. */
    public static final int STATE_NOT_YET_STARTED = 0;
    /** The operator processes tuples. */
    public static final int STATE_STARTED = 1;
    /** The operator is suspended: tuples are queued or dropped. */
    public static final int STATE_SUSPENDED = 2;
    /** The operator has been shut down. */
    public static final int STATE_SHUTDOWN = 3;

    /**
     * Indexed by the STATE_ constants 0 to 3, so its order must match their values.
     */
    private static final String[] STATE_NAMES = { "NOT_YET_STARTED", "STARTED", "SUSPENDED", "SHUTDOWN" };

    /** The default time, in milliseconds, the operator's threads get to react to a state change. */
    public static final int DEFAULT_STATE_CHANGE_TIMEOUT = 10000;

    /** Log levels an operator may be configured with (OFF first). */
    public enum LogLevel {
        OFF, ERROR, WARN, INFO, DEBUG, TRACE, ALL
    }

    /** Gives access to the operator configuration blocks of the server configuration. */
    public interface ConfigurationAccessor {
        /** @return the configuration elements matching the XPath expression */
        NodeList getConfigurationBlocksAsXML(String xpath) throws XPathExpressionException;
    }

    /** The accessor used when the server has no operator configuration: it finds nothing. */
    public static final ConfigurationAccessor OP_CONFIG_MGR_NO_CONF = new ConfigurationAccessor() {
        // Returns an empty NodeList rather than null, so callers can loop over the result without
        // a null check. item returns null for any index.
        public NodeList getConfigurationBlocksAsXML(String xpath) {
            return new NodeList() {
                public org.w3c.dom.Node item(int index) {
                    return null;
                }

                public int getLength() {
                    return 0;
                }
            };
        }
    };

    /**
     * An object shared by the operators of a container, started, suspended, resumed and shut
     * down with the container.
     */
    public interface SharedObject {
        /** The life cycle states of a shared object. */
        enum State {
            INITIAL, STARTED, SUSPENDED, SHUTDOWN
        }

        void startObject() throws StreamBaseException;

        void suspendObject() throws StreamBaseException;

        void resumeObject() throws StreamBaseException;

        void shutdownObject() throws StreamBaseException;
    }

    /** Registers and finds {@link SharedObject}s by key. */
    public interface SharedObjectManager {
        void registerSharedObject(Object key, SharedObject value) throws AlreadyRegisteredException, StreamBaseException;

        SharedObject removeSharedObject(Object key);

        SharedObject.State getSharedObjectState(Object key);

        SharedObject getSharedObject(Object key);
    }

    /** The server the operator runs in. */
    public interface RuntimeEnvironment {
        /** Internal use only. */
        Object xxgetInternalServerInstance();

        StreamBaseURI getURI();

        com.melnodor.sb.Constants.LeadershipStatus getLeadershipStatus();

        SharedObjectManager getSharedObjectManager();

        ExecutorService createExecutor(int maxNumberOfWorkerThreads);

        void registerUnmanagedThread(String name);

        void unregisterUnmanagedThread();
    }

    /** A typecheck error about one property (parameter) of the operator. */
    public static class PropertyTypecheckException extends TypecheckException {
        private static final long serialVersionUID = 1L;
        /**
         * Keeps the name of the failing parameter so tools can point to it.
         */
        private final String propertyName;

        public PropertyTypecheckException(String propertyName, String message) {
            super(message);
            this.propertyName = propertyName;
        }

        public String getPropertyName() {
            return propertyName;
        }
    }

    /**
     * A thread running one of the operator's {@link Runnable}s (see {@link #registerRunnable}).
     * It runs while the operator is started; its Runnable should return when
     * {@link #shouldRun()} turns false.
     */
    public class OperatorThread extends Thread {
        private final Runnable runnable;
        private final boolean alwaysRun;
        /**
         * volatile because stopThread sets it from the shutting-down thread while this thread
         * reads it in shouldRun.
         */
        private volatile boolean stopped;

        OperatorThread(Runnable runnable, boolean alwaysRun, String name) {
            super(name);
            this.runnable = runnable;
            this.alwaysRun = alwaysRun;
            // Daemon threads do not keep the JVM alive if shutdown never joins them.
            setDaemon(true);
        }

        /**
         * Unless alwaysRun, waits while the operator is suspended (until it is resumed or shut down).
         * @return false once the operator is shut down
         */
        public boolean shouldRun() {
            // The wait has to hold Operator.this, the monitor that resumeImpl and shutdownImpl
            // call notifyAll on. Otherwise the thread would get IllegalMonitorStateException and
            // never be woken.
            synchronized (Operator.this) {
                // The loop checks again after every wake-up, since a wake-up can be spurious or
                // the state may have moved on. Threads registered with alwaysRun never wait here.
                while (!alwaysRun && !stopped && isSuspended()) {
                    try {
                        Operator.this.wait();
                    } catch (InterruptedException e) {
                        // An interrupt, which stopThread sends, ends the wait and tells the
                        // Runnable to stop.
                        return false;
                    }
                }
            }
            return !stopped && !isShutdown();
        }

        void stopThread() {
            stopped = true;
            // The interrupt wakes the thread from the wait in shouldRun, or from other blocking
            // calls, so it can see stopped.
            interrupt();
        }

        @Override
        public void run() {
            // A local copy keeps registerThread and unregisterThread on the same caretaker.
            // Without a caretaker the Runnable still runs, just unregistered.
            OperatorCaretaker ct = caretaker;
            if (ct != null) {
                ct.registerThread(getName());
            }
            try {
                runnable.run();
            } finally {
                if (ct != null) {
                    ct.unregisterThread();
                }
            }
        }
    }

    /**
     * transient, so a deserialized operator has no caretaker until setCaretaker is called. Until
     * then every delegated service throws.
     */
    private transient OperatorCaretaker caretaker;
    /**
     * volatile so unsynchronized readers such as isRunning and shouldRun's final check see the
     * latest state.
     */
    private volatile int state = STATE_NOT_YET_STARTED;
    private Path path = Path.EMPTY_PATH;
    private LocatedItem location = Location.NOWHERE;
    private String displayName;
    private String shortDisplayName;
    /**
     * -1 means no hint was set. The port count getters treat it as 0.
     */
    private int inputPortHint = -1;
    private int outputPortHint = -1;
    private boolean startWithApp = true;
    private boolean droppingTuples;
    private boolean reuseTuple;
    private int stateChangeTimeout = DEFAULT_STATE_CHANGE_TIMEOUT;
    private CaptureTransformStrategy captureStrategy = CaptureTransformStrategy.FLATTEN;
    /**
     * runnables and runnableAlwaysRun are parallel lists: index i pairs a Runnable with its
     * alwaysRun flag. Both are appended together under the lock.
     */
    private final List<Runnable> runnables = new ArrayList<Runnable>();
    private final List<Boolean> runnableAlwaysRun = new ArrayList<Boolean>();
    private final transient List<OperatorThread> threads = new ArrayList<OperatorThread>();

    // ---- what subclasses implement --------------------------------------------------------

    /**
     * Checks the parameters and input schemas and sets the output schemas.
     * @throws TypecheckException when the operator cannot run as configured
     */
    public abstract void typecheck() throws TypecheckException;

    /** Handles a tuple arriving on an input port. */
    public abstract void processTuple(int inputPort, Tuple tuple) throws StreamBaseException;

    /** Prepares the operator to run; runs once, before the operator starts. */
    public void init() throws StreamBaseException {
    }

    /** Called when the operator is shut down, after its threads were told to stop. */
    public void shutdown() {
    }

    /** Called after the operator was suspended. */
    public void suspended() {
    }

    /** Called after the operator was resumed (not on its first start). */
    public void resumed() {
    }

    /** Called when another node of the cluster becomes active. */
    public void remoteNodeActive(String remoteNodeName) {
    }

    /** Called when another node of the cluster becomes unavailable. */
    public void remoteNodeUnavailable(String remoteNodeName) {
    }

    /** Called when an availability zone loses its quorum. */
    public void remoteQuorumLost(String availabilityZoneName, String reason) {
    }

    /** Called when a data partition becomes active on this node. */
    public void partitionActive(String name) {
    }

    /** Called when a data partition stops being active on this node. */
    public void partitionNotActive(String name) {
    }

    /** @return the number of tuples the operator holds (e.g. queued), for statistics */
    public int size() {
        return 0;
    }

    /** @return whether the operator passes its input through unchanged (no copy is needed) */
    public boolean isPassthruOperator() {
        return false;
    }

    /** @return whether the operator may run concurrently with others by default */
    public boolean isConcurrentByDefault() {
        return false;
    }

    /** @return whether the operator can keep its state in transactional memory */
    public boolean supportsTransactionalMemory() {
        return false;
    }

    // ---- identity -------------------------------------------------------------------------

    void setCaretaker(OperatorCaretaker caretaker) {
        this.caretaker = caretaker;
    }

    OperatorCaretaker getCaretaker() {
        return caretaker;
    }

    private OperatorCaretaker caretaker() {
        if (caretaker == null) {
            // Services that need the server fail with the operator's name instead of a
            // NullPointerException.
            throw new IllegalStateException("Operator " + getName() + " is not installed in a server");
        }
        return caretaker;
    }

    public void setPath(Path path) {
        // Null becomes the empty path, so getName and toString never see a null path.
        this.path = path == null ? Path.EMPTY_PATH : path;
    }

    public Path getPath() {
        return path;
    }

    /** @return the operator's name (the last component of its path) */
    public String getName() {
        // With an empty path the name falls back to the class's simple name.
        return path.getNumComponents() == 0 ? getClass().getSimpleName() : path.getLastComponent();
    }

    public void setLocation(LocatedItem location) {
        this.location = location == null ? Location.NOWHERE : location;
    }

    public Location getLocation() {
        return location.getLocation();
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        // Unset display names fall back to the class name: the fully qualified one here, the
        // simple one in getShortDisplayName.
        return displayName != null ? displayName : getClass().getName();
    }

    public void setShortDisplayName(String shortDisplayName) {
        this.shortDisplayName = shortDisplayName;
    }

    public String getShortDisplayName() {
        return shortDisplayName != null ? shortDisplayName : getClass().getSimpleName();
    }

    // ---- life cycle -----------------------------------------------------------------------

    int getState() {
        return state;
    }

    public String getStateAsString() {
        // state always holds one of the four constants, so this index stays in bounds.
        return STATE_NAMES[state];
    }

    public boolean isRunning() {
        return state == STATE_STARTED;
    }

    public boolean isSuspended() {
        return state == STATE_SUSPENDED;
    }

    public boolean isShutdown() {
        return state == STATE_SHUTDOWN;
    }

    public boolean hasNotYetStarted() {
        return state == STATE_NOT_YET_STARTED;
    }

    /** @return whether tuples arriving while suspended are dropped rather than processed */
    public boolean isDroppingTuples() {
        return droppingTuples;
    }

    /** Sets whether tuples arriving while the operator is suspended are dropped. */
    public void setDroppingTuples(boolean droppingTuples) {
        this.droppingTuples = droppingTuples;
    }

    public void setStartWithApp(boolean startWithApp) {
        this.startWithApp = startWithApp;
    }

    public boolean getStartWithApp() {
        return startWithApp;
    }

    public void setStateChangeTimeout(int stateChangeTimeout) {
        this.stateChangeTimeout = stateChangeTimeout;
    }

    public int getStateChangeTimeout() {
        return stateChangeTimeout;
    }

    private IllegalStateException badState(String what, boolean throwOnInvalidState) {
        // Returns null when throwOnInvalidState is false, so callers ignore an invalid transition
        // without any effect.
        return throwOnInvalidState
            ? new IllegalStateException(MessageFormat.format("Cannot {0} operator {1} in state {2}", what, getName(), getStateAsString()))
            : null;
    }

    /**
     * Starts (from not yet started) or resumes (from suspended) the operator, starting the
     * threads of its registered Runnables.
     */
    public synchronized void resumeImpl(boolean throwOnInvalidState) {
        // The first start launches a thread for every Runnable registered so far. resumed() is not
        // called on this path.
        if (state == STATE_NOT_YET_STARTED) {
            state = STATE_STARTED;
            for (int i = 0; i < runnables.size(); i++) {
                startThread(runnables.get(i), runnableAlwaysRun.get(i));
            }
        } else if (state == STATE_SUSPENDED) {
            state = STATE_STARTED;
            // notifyAll wakes the threads waiting in shouldRun before resumed() runs. Both happen
            // under the monitor.
            notifyAll();
            resumed();
        } else if (state != STATE_STARTED) {
            IllegalStateException e = badState("resume", throwOnInvalidState);
            if (e != null) {
                throw e;
            }
        }
    }

    /** Suspends a started operator. */
    public synchronized void suspendImpl(boolean throwOnInvalidState) {
        if (state == STATE_STARTED) {
            // No notify is needed here. Threads see the suspension the next time they call
            // shouldRun, and then wait.
            state = STATE_SUSPENDED;
            suspended();
        } else if (state != STATE_SUSPENDED) {
            IllegalStateException e = badState("suspend", throwOnInvalidState);
            if (e != null) {
                throw e;
            }
        }
    }

    /** Shuts the operator down: stops its threads (waiting up to the state change timeout) and calls {@link #shutdown()}. */
    public void shutdownImpl() {
        List<OperatorThread> toJoin;
        // The state change and the copy of the thread list happen under the lock, but the joins
        // happen outside it. Threads in shouldRun need this monitor to wake and return, so joining
        // while holding it would stall them until the timeout.
        synchronized (this) {
            if (state == STATE_SHUTDOWN) {
                // A second shutdown returns here, so shutdown() runs at most once.
                return;
            }
            state = STATE_SHUTDOWN;
            // Wakes every thread waiting in shouldRun so it returns false.
            notifyAll();
            toJoin = new ArrayList<OperatorThread>(threads);
            threads.clear();
        }
        for (OperatorThread t : toJoin) {
            t.stopThread();
        }
        // All joins share one deadline. With the default 10000 ms, if the first thread takes 7000
        // ms to finish, the remaining threads get 3000 ms between them.
        long deadline = System.currentTimeMillis() + stateChangeTimeout;
        for (OperatorThread t : toJoin) {
            long wait = deadline - System.currentTimeMillis();
            // An expired deadline skips the join. The current thread is skipped because joining
            // itself would wait out the whole remaining time.
            if (wait > 0 && t != Thread.currentThread()) {
                try {
                    t.join(wait);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and the joins stop, but shutdown() is still
                    // called below.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // shutdown() runs after the joins, even if some threads are still alive when the deadline
        // passes.
        shutdown();
    }

    /**
     * Registers a Runnable to run on its own {@link OperatorThread} once the operator starts.
     * @param alwaysRun whether the thread keeps running while the operator is suspended
     */
    public synchronized void registerRunnable(Runnable runnable, boolean alwaysRun) {
        runnables.add(runnable);
        runnableAlwaysRun.add(alwaysRun);
        // A Runnable registered after start gets its thread right away. If the operator is
        // suspended, that thread waits in shouldRun unless alwaysRun is set.
        if (state == STATE_STARTED || state == STATE_SUSPENDED) {
            startThread(runnable, alwaysRun);
        }
    }

    public void registerRunnable(Runnable runnable) {
        registerRunnable(runnable, false);
    }

    private void startThread(Runnable runnable, boolean alwaysRun) {
        // The thread name is the path plus ':' and the 1-based position in threads, so the first
        // thread ends in ":1".
        OperatorThread t = new OperatorThread(runnable, alwaysRun, getPath() + ":" + (threads.size() + 1));
        threads.add(t);
        t.start();
    }

    // ---- ports and schemas ----------------------------------------------------------------

    /** Declares how many input and output ports the operator has (a hint for tools). */
    public void setPortHints(int inputPorts, int outputPorts) {
        this.inputPortHint = inputPorts;
        this.outputPortHint = outputPorts;
    }

    public int getInputPortHint() {
        return inputPortHint;
    }

    public int getOutputPortHint() {
        return outputPortHint;
    }

    public int getInputPortCount() {
        // Without a caretaker the hint is used, with the unset value -1 clamped to 0.
        return caretaker == null ? Math.max(inputPortHint, 0) : caretaker.getInputPortCount();
    }

    public int getOutputPortCount() {
        return caretaker == null ? Math.max(outputPortHint, 0) : caretaker.getOutputPortCount();
    }

    /** Fails the typecheck unless exactly count input ports are connected. */
    public void requireInputPortCount(int count) throws PortMismatchException {
        // Only an exact match passes: more ports fail just as fewer do.
        if (getInputPortCount() != count) {
            throw new PortMismatchException(location, getName(), PortMismatchException.INPUT_PORTS, getInputPortCount(), count);
        }
    }

    public Schema getInputSchema(int port) {
        return caretaker().getInputSchema(port);
    }

    public Schema getOutputSchema(int port) {
        return caretaker().getOutputSchema(port);
    }

    /** Sets the schema of an output port; only during {@link #typecheck()}. */
    public void setOutputSchema(int port, Schema schema) throws TypecheckException {
        caretaker().setOutputSchema(port, schema);
    }

    public void setCaptureStrategy(CaptureTransformStrategy strategy) {
        this.captureStrategy = strategy;
    }

    public CaptureTransformStrategy getCaptureStrategy() {
        return captureStrategy;
    }

    /** Sets whether the tuple passed to processTuple may be reused for the next call. */
    public void setReuseTuple(boolean reuseTuple) {
        this.reuseTuple = reuseTuple;
    }

    public boolean getReuseTuple() {
        return reuseTuple;
    }

    // ---- runtime services -----------------------------------------------------------------

    public void sendOutput(int port, Tuple tuple) throws StreamBaseException {
        caretaker().sendOutput(port, tuple);
    }

    public void sendOutput(int port, List<Tuple> tuples) throws StreamBaseException {
        caretaker().sendOutput(port, tuples);
    }

    public void sendOutputAsync(int port, Tuple tuple) throws StreamBaseException {
        caretaker().sendOutputAsync(port, tuple);
    }

    public void sendOutputAsync(int port, List<Tuple> tuples) throws StreamBaseException {
        caretaker().sendOutputAsync(port, tuples);
    }

    public InputStream getResourceContents(String name) throws StreamBaseException {
        return caretaker().getResourceContents(name);
    }

    public File getResourceFile(String name) throws StreamBaseException {
        return caretaker().getResourceFile(name);
    }

    public TableAccessor getTableAccessor(String name) throws StreamBaseException {
        return caretaker().getTableAccessor(name);
    }

    public Connection getDataSourceConnection(String datasource) throws StreamBaseException {
        return caretaker().getDataSourceConnection(datasource);
    }

    /** Evaluates an expression (with the fields of t in scope) and returns its value as a string. */
    public String evaluate(String expression, Tuple t) throws StreamBaseException {
        return caretaker().eval(expression, t);
    }

    public void setDynamicVariable(String name, Object value) throws StreamBaseException {
        caretaker().setDynamicVariable(name, value);
    }

    public Tuple getDynamicVariables() throws TupleException {
        return caretaker().getDynvars();
    }

    public Schema getNamedSchema(String name) {
        return caretaker().getNamedSchema(name);
    }

    public RuntimeEnvironment getRuntimeEnvironment() {
        return caretaker().getRuntimeEnvironment();
    }

    public ConfigurationAccessor getOperatorConfigurationAccessor() {
        // Without a caretaker the accessor finds nothing instead of throwing.
        return caretaker == null ? OP_CONFIG_MGR_NO_CONF : caretaker.getOperatorConfigurationAccessor();
    }

    public void setManagedState(String key, Serializable value) {
        caretaker().setManagedState(key, value);
    }

    public Serializable getManagedState(String key) {
        return caretaker().getManagedState(key);
    }

    public StorageMethod getDataStorageMethod() {
        return OperatorUtil.translateToExternal(caretaker().getDataStorageMethod());
    }

    public TransactionIsolationLevel getTransactionIsolationLevel() {
        return OperatorUtil.translateToExternal(caretaker().getTransactionIsolationLevel());
    }

    public boolean isDesignTime() {
        // An operator with no caretaker counts as design time and never as runtime. With a
        // caretaker, both answers come from it.
        return caretaker == null || caretaker.isDesignTime();
    }

    public boolean isRuntime() {
        return caretaker != null && caretaker.isRuntime();
    }

    /** Reports an error through the server's error stream; fatal stops the container. */
    public void sendErrorOutput(boolean fatal, String message) {
        caretaker().emitError(fatal, message);
    }

    public void sendErrorOutput(Throwable t, int port, Tuple tuple) {
        caretaker().emitError(false, t, port, tuple);
    }

    @Override
    public String toString() {
        // Uses getStateAsString, so it shows the life cycle state by name.
        return getClass().getName() + "[" + getPath() + ", " + getStateAsString() + "]";
    }
}
