/*
 * Runs one server node: a ContainerManager held in a Context, one TaskRunner thread that runs
 * queued Runnables as exclusive container-manager tasks, and a run state guarded by _stateLock.
 * Containers added before start() are remembered in order and started when start() moves the state
 * from NONE to RUNNING. Suspend, resume and shutdown requests become BaseExclusiveTask objects
 * that run inline or are pushed onto the queue while the caller waits on the task's monitor.
 * Operator commands get a container prefix (default "default"), run under _stateLock, and turn any
 * diagnostics into one exception. The node also keeps dequeue and connection handles by connection
 * id, lists entities, and can run a thread that logs stalled enqueues.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.EntityType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.appgen.AppGenerator;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.ContainerConnection;
import com.melnodor.sb.containers.ContainerDescriptor;
import com.melnodor.sb.containers.ContainerException;
import com.melnodor.sb.containers.ContainerManager;
import com.melnodor.sb.containers.ContainerNotStartedException;
import com.melnodor.sb.containers.NonExistentContainerException;
import com.melnodor.sb.qt.dtm.runtime.DtmUtils;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.Enqueuer;
import com.melnodor.sb.runtime.MainModule;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.runtime.Native;
import com.melnodor.sb.runtime.NoSuchComponentException;
import com.melnodor.sb.runtime.OperatorResourceResolver;
import com.melnodor.sb.runtime.ParallelModule;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.runtime.Shutdown;
import com.melnodor.sb.runtime.StatsThread;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.StreamInfo;
import com.melnodor.sb.runtime.SystemApp;
import com.melnodor.sb.runtime.TypecheckStreamProperties;
import com.melnodor.sb.util.BitOps;
import com.melnodor.sb.util.BlockingQueue;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.GetStackTrace;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.Status;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.nio.ByteOrder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Registers itself as the environment's network stats provider in the constructor, and answers
 * getAuthService by delegating to the provider passed in.
 */
public class StreamBaseNode implements StatsThread.NetworkStatsProvider, AuthServiceProvider {

    /**
     * The anonymous subclass's getEnclosingClass yields this class, so the logger is named after
     * StreamBaseNode without writing its class literal.
     */
    private final static Logger _LOGGER = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    static {
        // make sure the appgen class is loaded
        AppGenerator.class.getName();
    }

    /**
     * ShutdownTask compares its name to this null value with Util.equals and also treats an empty
     * name the same way, so shutdown(null) or shutdown("") stops the whole server.
     */
    public static final String SHUTDOWN_EVERYTHING = null;

    /**
     * Holds the container manager and the per-connection registries; each collection is a
     * synchronized wrapper, but every loop over one in this class also locks the collection
     * itself, as iteration needs.
     */
    private static class Context implements Serializable {

        private static final long serialVersionUID = -554557051379741317L;

        private final ContainerManager _cm;

        /**
         * Dequeue handles by connection id; removeContainer and shutdownContext copy the values
         * under this map's lock before closing anything.
         */
        private final Map<ByteString, DequeueHandle> _dequeueHandles = Collections.synchronizedMap(new HashMap<ByteString, DequeueHandle>());

        /**
         * Closed with Status.SHUTDOWN and emptied by shutdownContext, after the dequeue handles.
         */
        private final List<NetworkHandle> _oldHandles = Collections.synchronizedList(new ArrayList<NetworkHandle>());

        /**
         * Connection handles by connection id; getConnectionHandle creates missing entries and
         * EnqueueDeadMan scans the map while holding its lock.
         */
        private final Map<ByteString, ConnectionHandle> _connectionHandles = Collections.synchronizedMap(new HashMap<ByteString, ConnectionHandle>());

        // containers to start when the node is started
        private final Set<String> _containersToStartOnStart = Collections.synchronizedSet(new LinkedHashSet<String>());

        /**
         * Any failure building the ContainerManager propagates out of the StreamBaseNode
         * constructor.
         */
        Context(RuntimeEnv env, SBARGenerator.SBAR systemSBAR) throws StreamBaseException {
            _cm = new ContainerManager(env, systemSBAR);
        }
    }

    /**
     * Guards _state and makes start(), non-parallel container starts and the operator commands run
     * one at a time.
     */
    private final Object _stateLock = new Object();

    /**
     * Feeds the TaskRunner thread. Once closed, runExclusiveTask throws, BaseExclusiveTask runs
     * work inline, and the EnqueueDeadMan loop stops.
     */
    private final BlockingQueue<TaskEntry> _tasks = new BlockingQueue<TaskEntry>();

    /**
     * Started in the constructor and joined by shutdownServer, unless shutdownServer is itself
     * running on this thread.
     */
    private final Thread _taskRunner;

    private final Context _context;

    /**
     * Starts at NONE and is set to RUNNING by start(); suspend, resume and restart of operators
     * are refused unless it is RUNNING.
     */
    private ParallelModule.RunState _state = ParallelModule.RunState.NONE;

    private final RuntimeEnv _env;

    private final int _maxClientPages;

    private final AuthServiceProvider _authProvider;

    /**
     * Created only by start() and only when ENABLE_ENQUEUE_DEADMAN is set; shutdownServer joins it
     * under the same flag.
     */
    private EnqueueDeadMan enqueueDeadManThread;

    /**
     * Pairs a Runnable with the stopLoopingBoxes flag that is passed to
     * ContainerManager.runExclusiveTask.
     */
    private static class TaskEntry {

        Runnable _runnable;

        boolean _stopLoopingBoxes;

        TaskEntry(Runnable runnable, boolean stopLoopingBoxes) {
            _runnable = runnable;
            _stopLoopingBoxes = stopLoopingBoxes;
        }

    }

    /**
     * Pops tasks off the queue and runs each of them as an exclusive task of the
     * container manager, until the queue is closed.
     */
    private class TaskRunner implements Runnable {

        private final BlockingQueue<?> _queue;

        TaskRunner(BlockingQueue<?> queue) {
            _queue = queue;
        }

        /**
         * Registers the thread with the environment before its first task and unregisters it just
         * before returning.
         */
        public void run() {
            getEnv().registerThread("TaskRunner");
            _LOGGER.debug("Starting task runner");
            //noinspection InfiniteLoopStatement
            while (true) {
                // If pop is interrupted, entry stays null, so an interrupt ends the runner the
                // same way a closed queue does.
                TaskEntry entry = null;
                try {
                    entry = (TaskEntry) _queue.pop();
                } catch (InterruptedException ex) {
                    _LOGGER.error("Task Runner got exception", ex);
                }
                if (entry == null) {
                    getEnv().unregisterThread();
                    _LOGGER.debug("Task runner is done");
                    return;
                }
                // Every Throwable is caught and logged, so one failing task never stops the runner
                // from taking the next entry.
                try {
                    _LOGGER.debug("runExclusiveTask in thread: {}", Thread.currentThread().getName());
                    _context._cm.runExclusiveTask(entry._runnable, entry._stopLoopingBoxes);
                } catch (Throwable ex) {
                    // DtmUtils.checkForTransactionException picks the throwable that gets logged,
                    // both with its stack trace and as the task's failure.
                    Throwable cause = DtmUtils.checkForTransactionException(ex);
                    _LOGGER.warn(cause.getMessage(), cause);
                    _LOGGER.warn("Exception caught running task: {}: {}", entry._runnable.getClass()
                            .getName(), cause);
                }
            }
        }

    }

    /**
     * Keeps a thread that does nothing but sleep; it is started only when
     * force-high-resolution-timer is true.
     */
    private class ForceHighResThread extends Thread {

        ForceHighResThread() {
            super("ForceHighResThread");
        }

        public void run() {
            //noinspection InfiniteLoopStatement
            while (true) {
                try {
                    // 0x7fffffff is Integer.MAX_VALUE milliseconds, about 24.8 days; interrupts
                    // are swallowed and the loop sleeps again, so the thread never exits.
                    Thread.sleep(0x7fffffff);
                } catch (InterruptedException ie) {
                }
            }
        }

    }

    /**
     * Suspends a whole container when the name matches one, otherwise suspends it as a single
     * operator and keeps that operator's status string; the status stays empty for a container.
     */
    private class SuspendTask extends BaseExclusiveTask {
        private Optional<String> status = Optional.empty();
        final boolean skipInvalidOperator;

        SuspendTask(String name, boolean skipInvalidOperator) {
            super(name);
            this.skipInvalidOperator = skipInvalidOperator;
        }

        public Optional<String> getStatus() {
            return status;
        }

        @Override
        public void run() {
            // Locks the same monitor doTask waits on, so this body can only start once the queuing
            // caller has released it inside wait.
            synchronized (this) {
                try {
                    if (_context._cm.containerExists(_name)) {
                        _context._cm.getContainer(_name).suspend();
                    }
                    else {
                        // suspendOperators takes _stateLock, requires RUNNING, and throws if it
                        // gathered any diagnostics; the exception is kept in _exception below.
                        List<String> statusStrings = StreamBaseNode.this.suspendOperators(new String[]{_name}, skipInvalidOperator);
                        assert statusStrings.size() <= 1 :
                            String.format("expected at most one status suspending one operator '%s'", _name);
                        status = statusStrings.isEmpty() ? Optional.empty() : Optional.of(statusStrings.get(0));
                    }
                } catch (StreamBaseException sbe) {
                    _LOGGER.debug("SuspendTask got exception: {}", sbe);
                    // Stored for doTask to rethrow on the calling thread, since this body may be
                    // running on the TaskRunner thread.
                    _exception = sbe;
                } finally {
                    // Set in finally so a caller waiting in doTask stops waiting even when run
                    // throws something that is not a StreamBaseException.
                    _done = true;
                    notify();
                }
            }
        }
    }

    /**
     * Mirrors SuspendTask: a container name resumes the container, any other name is resumed as
     * one operator and its status string is kept.
     */
    private class ResumeTask extends BaseExclusiveTask {
        private Optional<String> status = Optional.empty();
        private boolean skipInvalidOperator;

        ResumeTask(String name, boolean skipInvalidOperator) {
            super(name);
            this.skipInvalidOperator = skipInvalidOperator;
        }

        public Optional<String> getStatus() {
            return status;
        }

        @Override
        public void run() {
            synchronized (this) {
                try {
                    if (_context._cm.containerExists(_name)) {
                        _context._cm.getContainer(_name).resume();
                    }
                    else {
                        // resumeOperators takes _stateLock and requires RUNNING; a non-running
                        // node or a bad name throws and is kept in _exception.
                        List<String> statusStrings = StreamBaseNode.this.resumeOperators(new String[]{_name}, skipInvalidOperator);
                        assert statusStrings.size() <= 1 : String.format("expected at most one status resuming one operator '%s'", _name);
                        status = statusStrings.isEmpty() ? Optional.empty() : Optional.of(statusStrings.get(0));
                    }
                } catch (StreamBaseException sbe) {
                    _LOGGER.debug("ResumeTask got exception: {}", sbe);
                    _exception = sbe;
                } finally {
                    _done = true;
                    notify();
                }
            }
        }
    }

    /**
     * A non-empty name removes that container or shuts down that operator with skipInvalidOperator
     * false; a null or empty name shuts down the whole server.
     */
    private class ShutdownTask extends BaseExclusiveTask {

        ShutdownTask(String name) {
            super(name);
        }

        @Override
        public void run() {
            synchronized (this) {
                try {
                    if (!Util.equals(_name, SHUTDOWN_EVERYTHING) && !Util.isEmpty(_name)) {
                        if (_context._cm.containerExists(_name)) {
                            removeContainer(_name);
                        } else {
                            // The name is wrapped in a one-element array; a name that is not a
                            // container is treated as an operator path and gets the container
                            // prefix if it lacks one.
                            shutdownOperators(new String[]{_name}, false);
                        }
                    } else {
                        // Usually reached on the TaskRunner thread, so shutdownServer checks for
                        // that before joining the runner.
                        shutdownServer();
                    }
                } catch (StreamBaseException sbe) {
                    _LOGGER.debug("ShutdownTask got exception: {}", sbe);
                    _exception = sbe;
                } finally {
                    _done = true;
                    notify();
                }
            }
        }
    }

    /**
     * Carries a name, a done flag and a stored exception; every subclass's run must, while holding
     * this object's monitor, set _done and call notify in finally, or doTask only stops waiting
     * once the container manager reports shutdown.
     */
    private abstract class BaseExclusiveTask implements Runnable {
        String _name;
        boolean _done = false;
        StreamBaseException _exception = null;

        BaseExclusiveTask(String name) {
            _name = name;
        }

        boolean isDone() {
            return _done;
        }

        /**
         * Runs the task and rethrows its StreamBaseException on the caller's thread; it returns
         * only after the task finished or the container manager shut down.
         */
        public void doTask() throws StreamBaseException {
            synchronized (this) {
                try {
                    // Runs inline when no runner will take the task: the queue is closed, the
                    // caller is the runner (queuing and waiting would make it wait on itself), or
                    // the state is SUSPENDED.
                    if (_tasks.isClosed() ||
                        _taskRunner == Thread.currentThread() ||
                        _state == ParallelModule.RunState.SUSPENDED)
                    {
                        // Tasks won't be run, so just immediately
                        // perform this task in the current thread.
                        run();
                        return;
                    } else {
                        // Drop this task on the queue
                        runExclusiveTask(this, true);
                        // The one-second timeout re-checks isShutdown, so a caller does not wait
                        // forever if the manager shuts down before the task runs; the loop also
                        // absorbs spurious wakeups.
                        while (!_context._cm.isShutdown() && !isDone()) {
                            wait(1000L);
                        }
                    }
                } catch (InterruptedException e) {
                    _LOGGER.debug("With name \"{}\" got InterruptedException: {}", _name, e);
                    // An interrupt while waiting becomes a StreamBaseException; the queued task
                    // may still run later.
                    throw new StreamBaseException("With name \"" + _name + "\" got InterruptedException: ", e);
                }
                // When the wait ends because of shutdown rather than completion, _exception is
                // still null and doTask returns normally.
                if (_exception != null) {
                    throw _exception;
                }
            }
        }
    }


    /**
     * Order matters: the environment, context and TaskRunner exist before plugin libraries load,
     * so loadNativeLibraries can call getEnv() and any thrown exception aborts construction.
     */
    StreamBaseNode(RuntimeEnv env,
                   SBARGenerator.SBAR systemSBAR,
                   AuthServiceProvider authProvider) throws StreamBaseException
    {
        if (CompilerProperties.getInstance().CODEGEN.GENERATION_METHOD.equals(CompilerProperties.Codegen.GenerationMethod.javac)) {
            // look up the javac command
            Util.getJavacCmd();
        }

        // The runtime byte order becomes the platform's native order before any container is
        // created.
        RuntimeEnv.setByteOrder(ByteOrder.nativeOrder());

        _env = env;
        // Lets the environment query this node as its network stats provider.
        _env.setNetworkStatsProvider(this);
        _context = new Context(_env, systemSBAR);
        _authProvider = authProvider;

        _taskRunner = new Thread(new TaskRunner(_tasks), "TaskRunner");
        _taskRunner.start();

        // Optionally keep a sleeping thread around to force a high resolution timer.
        String highRes = _env.getConfFile().getParameter("false", "server", "force-high-resolution-timer");
        if (Util.isTrue(highRes)) {
            _LOGGER.debug("Starting thread to force high resolution timer");
            Thread forcehighResThread = new ForceHighResThread();
            forcehighResThread.start();
        }

        // Falls back to DequeueHandle.MAX_CLIENT_PAGES_DEFAULT when page-pool does not set
        // max-client-pages; 0 is accepted but logged as a warning.
        _maxClientPages = _env.getConfFile().getIntParameter(DequeueHandle.MAX_CLIENT_PAGES_DEFAULT, "page-pool", "max-client-pages");
        if (_maxClientPages == 0) {
            _LOGGER.warn("max-client-pages has been configured to 0. Slow (or hung) dequeue clients can drive the StreamBase server into memory exhaustion.");
        }
        _LOGGER.debug("MaxClientPages: {}", _maxClientPages);
        loadNativeLibraries();
    }

    /**
     * Reads each plugin element of the optional global module; a plugin may give a file, a
     * directory, or both, and both are loaded. Nothing happens when there is no global module tag.
     */
    private void loadNativeLibraries() throws StreamBaseException {
        _LOGGER.debug("loading native libraries");
        ConfTag globalModule = getEnv().getConfFile().getModuleTag(Xml.NOT_REQUIRED, "global");
        if (globalModule != null) {
            Iterator<Element> plugins = Xml.elements(globalModule.getClonedElement(), "plugin");
            while (plugins.hasNext()) {
                Element p = plugins.next();
                String file = Xml.attribute(p, "file", Xml.NOT_REQUIRED);
                if (!Util.isEmpty(file)) {
                    Native.loadPluginLibrary(null, file);
                }
                String directory = Xml.attribute(p, "directory", Xml.NOT_REQUIRED);
                if (!Util.isEmpty(directory)) {
                    File dir = new File(directory);
                    if (!dir.isDirectory()) {
                        // A directory attribute that does not name an existing directory stops
                        // loading and fails the node constructor.
                        throw new StreamBaseException(MessageFormat.format("global.plugin directory: {0} is not a directory", dir));
                    }
                    _LOGGER.debug("checking directory: {} for native libs", dir);
                    // Only names ending in Native.LIB_EXTENSION are loaded, in the order listFiles
                    // returns them.
                    File[] libs = dir.listFiles(new FilenameFilter() {
                        public boolean accept(File dir, String name) {
                            return name.endsWith(Native.LIB_EXTENSION);
                        }
                    });
                    for (File lib : libs) {
                        Native.loadPluginLibrary(lib);
                    }
                }
            }
        }
    }

    /**
     * An empty box sets the parameter on an empty path. Otherwise the first container whose
     * metadata contains the operator is used, and its name is prepended unless the box path
     * already begins with it.
     */
    public void setRuntimeParam(String param, String value, String box)
        throws StreamBaseException
    {
        _LOGGER.debug("setRuntimeParam: op {} param {} value {}", box, param, value);

        Container c = null;
        // When box is empty, c stays null; the check below then stops at the zero-component test
        // and never reads c.getName().
        if (box.length() != 0) {
            // Verify the operator name, and look up the container for the operator,
            // being tolerant of not yet started containers

            boolean containsOperator = false;
            Iterator<Container> i = _context._cm.containers().iterator();
            while (i.hasNext()) {
                c = i.next();
                try {
                    if (c.getModule().getMetaData().containsOperator(box)) {
                        containsOperator = true;
                        break;
                    }
                } catch (ContainerNotStartedException ex) {
                }
            }
            if (!containsOperator) {
                throw new StreamBaseException("No such operator: "+ Util.quote(box));
            }
        }

        Path boxPath = new Path(box);
        // Example: box op1 found in container c1 has first component op1, not c1, so the parameter
        // is set on c1 prepended to op1; a box starting with c1 is used as given.
        if (boxPath.getNumComponents() == 0 ||
            boxPath.getFirstComponent().equals(c.getName()))
        {
            _env.setRuntimeParam(param, value, boxPath);
        } else {
            // Adjust (prepend) the operator name if it was specified with a container,
            // and we resolved the container name to something else
            _env.setRuntimeParam(param, value, boxPath.prependParent(c.getName()));
        }
    }

    /**
     * Same as the four-argument form with a null progress monitor.
     */
    public void addContainer(ContainerDescriptor descriptor,
                             ModuleResolver resolver,
                             OperatorResourceResolver opResolver)
        throws StreamBaseException
    {
        addContainer(descriptor, resolver, opResolver, ProgressMonitorWithWarnings.nullMonitor());
    }

    public void addContainer(ContainerDescriptor descriptor,
                             ModuleResolver resolver,
                             OperatorResourceResolver opResolver,
                             ProgressMonitorWithWarnings monitor)
        throws StreamBaseException
    {
        String containerName = descriptor.getContainerName();
        _LOGGER.debug("addContainer: {} on Thread {}", containerName, Thread.currentThread());
        // The container manager registers the container first; startAddedContainer then starts it
        // now or queues it for start().
        _context._cm.addContainer(descriptor, resolver, opResolver, monitor);

        // Start the container now, or queue it until the node is started
        startAddedContainer(descriptor);
        _LOGGER.debug("addContainer: {} complete", containerName);
    }

    /**
     * With parallel startup the state is read under the lock and the container starts after
     * releasing it, so several containers can start at once. Otherwise the lock is held for the
     * whole start, serializing with start() and the operator commands.
     */
    public void startAddedContainer(ContainerDescriptor descriptor) throws StreamBaseException {
        final ParallelModule.RunState state;
        if (CompilerProperties.getInstance().SYSTEM.PARALLEL_CONTAINER_STARTUP) {
            // Fetch the current state and then release the lock
            synchronized (_stateLock) {
                state = _state;
            }
            addOrQueueContainer(descriptor, state);
        } else {

            // Verify the current state and start the container, holding the lock.
            synchronized (_stateLock) {
                addOrQueueContainer(descriptor, _state);
            }
        }
    }

    /**
     * Descriptors marked suspend-on-startup are neither started nor queued here.
     */
    private void addOrQueueContainer(ContainerDescriptor descriptor, ParallelModule.RunState state) throws StreamBaseException {
        String containerName = descriptor.getContainerName();
        if (!descriptor.getSuspendOnStartup()) {
            if (state == ParallelModule.RunState.RUNNING) {
                try {
                    _LOGGER.debug("addContainer: {} about to start", containerName);
                    long start = System.nanoTime();
                    _context._cm.getContainer(containerName).start();
                    // Nanoseconds divided by 1,000,000 give whole milliseconds; 2,500,000 ns logs
                    // as 2 ms.
                    long elapsed = System.nanoTime() - start;
                    _LOGGER.debug("addContainer: {} finished starting in {} ms", containerName, (elapsed / 1000000));
                } catch (StreamBaseException ex) {
                    ex.printStackTrace();
                    // A container that fails to start is removed again, with no removal task,
                    // before the exception is rethrown to addContainer's caller.
                    _context._cm.removeContainer(containerName, null);
                    throw ex;
                }
            } else {
                _LOGGER.debug("addContainer: {} putting on start list", containerName);
                // Any state other than RUNNING defers the start to start(); the set keeps one
                // entry per name.
                _context._containersToStartOnStart.add(containerName);
            }
        }
    }

    /**
     * Snapshots the dequeue handles when constructed, copying under the map's lock, so run
     * iterates a private list; handles created after construction are not included.
     */
    private class RemoveContainerTask implements ContainerManager.Task {
        final ArrayList<DequeueHandle> _dequeueHandles;

        RemoveContainerTask() throws NoSuchApplicationException {
            final Map<ByteString,DequeueHandle> dequeueHandles = _context._dequeueHandles;
            synchronized (dequeueHandles) {
                _dequeueHandles = new ArrayList<DequeueHandle>(dequeueHandles.values());
            }
        }

        /**
         * Called by the container manager with the name of the container being removed; each
         * handle closes its part for that container via closeForContainer.
         */
        public void run(final String containerName) throws ContainerException {
            for (final DequeueHandle handle : _dequeueHandles) {
                handle.closeForContainer(containerName);
            }
        }
    }

    public void removeContainer(String containerName)
        throws StreamBaseException
    {
        _LOGGER.debug("removeContainer: {}", containerName);
        RemoveContainerTask removeContainerTask = new RemoveContainerTask();
        _context._cm.removeContainer(containerName, removeContainerTask);
    }

    /**
     * Returns one serialized StreamProperties XML document per stream that is neither excluded as
     * an input stream nor internally generated, always with the FLATTEN capture strategy.
     */
    public String[] typecheck(String sbapp, String filename, int typecheckOptions)
        throws StreamBaseException
    {
        _LOGGER.debug("typecheck: {}", sbapp);
        App app = _context._cm.typecheck(sbapp, filename, typecheckOptions, ProgressMonitorWithWarnings.nullMonitor());
        List<String> ret = new ArrayList<String>();
        for (Stream s : app.streams()) {
            if (!s.excludeAsInputStream() && !s.isInternallyGenerated()) {
                _LOGGER.debug("typecheck returns stream: {}", s.getName());
                TypecheckStreamProperties tsp = s.getStreamProperties();
                StreamProperties props = new StreamProperties(new Path(tsp.getQualifiedName()),
                                                              tsp.getSchema(),
                                                              s.isInputStream(),
                                                              s.isOutputStream(),
                                                              CaptureTransformStrategy.FLATTEN
                                                              );
                Document d = props.as_xml();
                ret.add(Xml.serialize(d.getDocumentElement(), true));
            }
        }
        // An app with no qualifying streams yields an empty array.
        return ret.toArray(new String[0]);
    }


    /**
     * Allowed only from NONE. Starts the system container, then queued containers in order, clears
     * the queue and sets RUNNING, all under _stateLock. If any start throws, the state stays NONE
     * and the queue is not cleared.
     */
    void start() throws StreamBaseException {
        synchronized (_stateLock) {
            _LOGGER.debug("Start called");
            if (_state != ParallelModule.RunState.NONE) {
                throw new IllegalStateException("attempt to start application that isn't started");
            }
            _context._cm.getSystemContainer().start();
            // Iterating a synchronized set needs its own lock held as well.
            synchronized (_context._containersToStartOnStart) {
                for (String c : _context._containersToStartOnStart) {
                    _context._cm.getContainer(c).start();
                }
                _context._containersToStartOnStart.clear();
            }
            _LOGGER.debug("containers started");
            _state = ParallelModule.RunState.RUNNING;
        }
        // The deadman thread starts after the state lock is released; it runs until the task queue
        // is closed.
        if (CompilerProperties.getInstance().SBD.ENABLE_ENQUEUE_DEADMAN) {
            enqueueDeadManThread = new EnqueueDeadMan();
            enqueueDeadManThread.setName("Enqueue Deadman timer");
            enqueueDeadManThread.start();
        }
    }

    /**
     * A null or empty name drains every container; otherwise only the named container's module,
     * and a container whose getModule returns null is left alone.
     */
    public void drain(String containerName) throws StreamBaseException {
        _LOGGER.debug("Calling drain for container: {}", containerName);
        try {
            if (Util.isEmpty(containerName)) {
                _context._cm.drainContainers();
            } else {
                MainModule m = _context._cm.getContainer(containerName).getModule();
                if (m != null) {
                    m.drain();
                }
            }
        } catch (InterruptedException ex) {
            throw new StreamBaseException("Exception caught while draining", ex);
        }
    }

    /**
     * Blocks until the ShutdownTask finishes; it runs inline if the queue is already closed or the
     * caller is the task runner.
     */
    public void shutdown(String name) throws StreamBaseException {
        _LOGGER.debug("Creating a ShutdownTask for \"" + name + "\"");
        ShutdownTask st = new ShutdownTask(name);
        st.doTask(); // Blocks
    }

    /**
     * Closes the queue first so no new tasks run and the runner exits. It then waits on each
     * started container's module lock, joins the deadman thread, shuts down the context, and
     * always calls Shutdown.doShutdown.
     */
    private void shutdownServer() throws StreamBaseException {
        _LOGGER.debug("shutdown called");
        if (!_tasks.isClosed()) {
            _tasks.close();
            // Joining the current thread would never return, which is why the runner is not joined
            // when this runs on it.
            if (_taskRunner != Thread.currentThread()) {
                Util.join(_taskRunner);
            }
        }
        // make sure all the boxes are stopped
        Iterator<Container> i = _context._cm.containers().iterator();
        while (i.hasNext()) {
            Container c = i.next();
            try {
                MainModule m = c.getModule();
                if (m != null) {
                    // Locking and at once unlocking each module lock makes shutdown wait until
                    // whoever holds the lock releases it; containers that are not started are
                    // skipped.
                    Lock l = m.getLock();
                    l.lock();
                    try {
                        _LOGGER.debug("got module lock on container: {}", c.getName());
                    } finally {
                        l.unlock();
                    }
                }
            } catch (ContainerNotStartedException ex) {
            }
        }
        if (CompilerProperties.getInstance().SBD.ENABLE_ENQUEUE_DEADMAN) {
            // The deadman loop ends because the queue is now closed; the wait is bounded by twice
            // the poll interval, so a 1000 ms poll allows 2000 ms.
            Util.joinWithInterrupt(enqueueDeadManThread, CompilerProperties.getInstance().SBD.ENQUEUE_DEADMAN_POLLMS * 2, 1);
        }
        try {
            // The class loader is closed too; doShutdown in finally runs even if the context
            // shutdown throws.
            shutdownContext(_context, /*close class loader*/ true);
        } finally {
            Shutdown.doShutdown();
        }
    }

    /**
     * A null context does nothing. Handles are closed before containers are stopped, and a failed
     * stop is only logged so the container manager shutdown still runs.
     */
    private static void shutdownContext(Context context, boolean closeClassLoader)
        throws StreamBaseException
    {
        _LOGGER.debug("shutdownContext()");

        if (context != null) {
            synchronized (context._dequeueHandles) {
                // Closes a copy of the values, then clears the map, all while holding the map's
                // lock.
                ArrayList<NetworkHandle> listcopy = new ArrayList<NetworkHandle>(context._dequeueHandles.values());
                closeHandles(listcopy);
                context._dequeueHandles.clear();
            }
            synchronized (context._oldHandles) {
                closeHandles(context._oldHandles);
                context._oldHandles.clear();
            }

            try {
                context._cm.stopContainers();
            } catch (StreamBaseException ex) {
                _LOGGER.warn("Exception on main module stop: {}", ex.getMessage());
            }
            context._cm.shutdown(closeClassLoader);
        }
    }

    /**
     * Closes every handle in the list with Status.SHUTDOWN; the caller clears the list afterwards.
     */
    private static void closeHandles(List<NetworkHandle> handlesList) {
        Iterator<NetworkHandle> handles = handlesList.iterator();
        while (handles.hasNext()) {
            NetworkHandle handle = handles.next();
            handle.close(Status.SHUTDOWN);
        }
    }

    /**
     * Unlike restart, suspend and resume there is no RUNNING check; names get a container prefix
     * and the manager call runs under _stateLock. Any diagnostic makes the call throw, so the
     * status list is returned only when there were none.
     */
    public List<String> shutdownOperators(String[] operatorNames, boolean skipInvalidOperator) throws StreamBaseException {

        _LOGGER.debug("shutdown operators {}", Util.join(" ", operatorNames));

        List<String> diagnostics = new ArrayList<String>(operatorNames.length);

        String[] operatorNamesWithContainerNames = ensureOperatorNamesIncludeContainerName(operatorNames);

        List<String> status = new ArrayList<String>();
        synchronized (_stateLock) {
            status = _context._cm.shutdownOperators(operatorNamesWithContainerNames, diagnostics, skipInvalidOperator);
        }
        handleDiagnostics(diagnostics);
        return status;
    }

    /**
     * When the node is not RUNNING, a diagnostic is recorded instead of calling the manager, and
     * handleDiagnostics then throws it, so the caller gets an exception rather than an empty list.
     */
    public List<String> restartOperators(String[] operatorNames, boolean skipInvalidOperator) throws StreamBaseException {

        _LOGGER.debug("restart operators {}", Util.join(" ", operatorNames));

        List<String> diagnostics = new ArrayList<String>();

        String[] operatorNamesWithContainerNames = ensureOperatorNamesIncludeContainerName(operatorNames);

        List<String> status = new ArrayList<String>();
        synchronized (_stateLock) {

            if (_state != ParallelModule.RunState.RUNNING) {
                String diag = MessageFormat.format("Cannot restart operators: {0}, the StreamBase server is not currently running.", Arrays.asList(operatorNames));
                diagnostics.add(diag);
                _LOGGER.warn(diag);
            } else {
                status = _context._cm.restartOperators(operatorNamesWithContainerNames, diagnostics, skipInvalidOperator);
            }
        }
        handleDiagnostics(diagnostics);
        return status;
    }

    /**
     * Same rules as restartOperators: RUNNING is required, names get a container prefix, and any
     * diagnostic is thrown.
     */
    public List<String> suspendOperators(String[] operatorNames, boolean skipInvalidOperator) throws StreamBaseException {

        _LOGGER.debug("suspend operators {}", Util.join(" ", operatorNames));

        List<String> diagnostics = new ArrayList<String>(operatorNames.length);

        String[] operatorNamesWithContainerNames = ensureOperatorNamesIncludeContainerName(operatorNames);

        List<String> status = new ArrayList<String>();
        synchronized (_stateLock) {

            if (_state != ParallelModule.RunState.RUNNING) {
                String diag = MessageFormat.format("Cannot suspend operators: {0}, the StreamBase server is not currently running.", Arrays.asList(operatorNames));
                diagnostics.add(diag);
                _LOGGER.warn(diag);
            } else {
                status = _context._cm.suspendOperators(operatorNamesWithContainerNames, diagnostics, skipInvalidOperator);
            }
        }
        handleDiagnostics(diagnostics);
        return status;
    }

    /**
     * The assertion only runs with assertions enabled; the work goes through SuspendTask, normally
     * on the TaskRunner thread, and blocks until done.
     */
    public Optional<String> suspend(String name, boolean skipInvalidOperator) throws StreamBaseException {
        assert !Util.isEmpty(name): "Suspend: Must supply a container name or operator";

        _LOGGER.debug("Creating a SuspendTask for \"" + name + "\"");
        SuspendTask st = new SuspendTask(name, skipInvalidOperator);
        st.doTask(); // Blocks
        return st.getStatus();
    }

    /**
     * Same rules as suspendOperators: RUNNING is required, names get a container prefix, and any
     * diagnostic is thrown.
     */
    public List<String> resumeOperators(String[] operatorNames, boolean skipInvalidOperator) throws StreamBaseException {

        _LOGGER.debug("resume operators {}", Util.join(" ", operatorNames));

        List<String> diagnostics = new ArrayList<String>(operatorNames.length);

        String[] operatorNamesWithContainerNames = ensureOperatorNamesIncludeContainerName(operatorNames);

        List<String> status = new ArrayList<String>();
        synchronized (_stateLock) {

            if (_state != ParallelModule.RunState.RUNNING) {
                String diag = MessageFormat.format("Cannot resume operators: {0}, the StreamBase server is not currently running.", Arrays.asList(operatorNames));
                _LOGGER.warn(diag);
                diagnostics.add(diag);
            } else {
                status = _context._cm.resumeOperators(operatorNamesWithContainerNames, diagnostics, skipInvalidOperator);
            }
        }
        handleDiagnostics(diagnostics);
        return status;
    }


    /**
     * Blocks on a ResumeTask; an operator name returns its status string, a container name returns
     * an empty Optional.
     */
    public Optional<String> resume(String name, boolean skipInvalidOperator) throws StreamBaseException {
        assert !Util.isEmpty(name): "Resume: Must supply a container name or operator";

        _LOGGER.debug("Creating a ResumeTask for \"" + name + "\"");
        ResumeTask rt = new ResumeTask(name, skipInvalidOperator);
        rt.doTask(); // Blocks
        return rt.getStatus();
    }

    /**
     * Reads under _stateLock so it does not interleave with operator shutdown, restart, suspend or
     * resume.
     */
    public String[] getOperatorProperties(String operatorName, boolean skipInvalidOperator) throws StreamBaseException {
        _LOGGER.debug("get operator properties {}", operatorName);

        String[] operatorProperties = null;
        synchronized (_stateLock) {
            operatorProperties = _context._cm.getOperatorProperties(operatorName, skipInvalidOperator);
        }
        return operatorProperties;
    }

    public String getOperatorProperty(String operatorName, String propertyName, boolean skipInvalidOperator) throws StreamBaseException {
        _LOGGER.debug("for operator {} get property {}", operatorName, propertyName);

        String operatorProperty = null;
        synchronized (_stateLock) {
            operatorProperty = _context._cm.getOperatorProperty(operatorName, propertyName, skipInvalidOperator);
        }
        return operatorProperty;
    }

    /**
     * The command argument is passed to the manager as the property name; the call holds
     * _stateLock like the reads above.
     */
    public void setOperatorProperty(String operatorName, String command, String value, boolean skipInvalidOperator) throws StreamBaseException {
        _LOGGER.debug("invoke operator command {}.{}", operatorName, command);

        synchronized (_stateLock) {
            _context._cm.setOperatorProperty(operatorName, command, value, skipInvalidOperator);
        }
    }

    /**
     * Statuses are collected from the container's module under _stateLock; when getModule returns
     * null the result is an empty array.
     */
    public String[] operatorStatus(String containerName)
        throws StreamBaseException
    {
        _LOGGER.debug("Get status on Operators for container: {}", containerName);
        List<String> allStatuses = new LinkedList<String>();
        synchronized (_stateLock) {
            com.melnodor.sb.runtime.Module m = _context._cm.getContainer(containerName).getModule();
            if (m != null) {
                m.operatorStatus(allStatuses);
            }
        }
        return allStatuses.toArray(new String[allStatuses.size()]);
    }

    /**
     * A null result from the container manager becomes NoSuchComponentException for that stream
     * path.
     */
    public StreamInfo getStreamInfo(Path streamPath, CaptureTransformStrategy transformStrategy) throws StreamBaseException {
        StreamInfo info = _context._cm.getStreamInfo(streamPath, transformStrategy);
        if (info == null) {
            throw new NoSuchComponentException(NoSuchComponentException.STREAM, streamPath);
        }
        return info;
    }

    /**
     * Looks the schema up by name in one container's module metadata; a missing schema becomes
     * NoSuchComponentException.
     */
    private Schema getSchema(String containerName, String schemaname)
        throws StreamBaseException
    {
        Schema s = _context._cm.getContainer(containerName).getModule().getMetaData().getSchema(schemaname);
        if (s == null) throw new NoSuchComponentException(NoSuchComponentException.SCHEMA, schemaname);
        return s;
    }

    public String getSchemaAsXML(String containerName, String schemaname)
        throws StreamBaseException
    {
        Schema s = getSchema( containerName, schemaname );
        return Xml.serialize(s.as_xml(), true);
    }

    /**
     * Returns the first match in container order; containers whose module is null are skipped, and
     * the error message shows the hash in hex.
     */
    public String getSchemaByHashAsXML(byte[] schemahash)
        throws StreamBaseException
    {
        Schema s = null;
        Iterator<Container> i = _context._cm.containers().iterator();
        while (i.hasNext()) {
            Container c = i.next();
            MainModule module = c.getModule();
            if (module != null) {
                s = module.getMetaData().getSchemaByHash(schemahash);
            }
            if (s != null) break;
        }
        if (s == null) {
            throw new NoSuchComponentException(NoSuchComponentException.SCHEMA, "hash: "+ Util.toHexString(schemahash));
        }
        return Xml.serialize(s.as_xml(), true);
    }

    /**
     * Example: without flag 1 the path c1.s1 is stored as s1. The TreeSet keeps results sorted, so
     * equal names from different containers collapse into one entry.
     */
    private static void addPathToSet( TreeSet<String> res, Path p, int flags) {
        // flag 1 keeps the leading (container) component of the path
        if( BitOps.isSet( flags, 1 ) )
            res.add( p.toString() );
        else
            res.add(p.getAllButFirstComponent().toString());
    }

    /**
     * The type is lowercased and replaced by the EntityType name when one matches; the original
     * spelling is kept for the unknown-type error.
     */
    public String[] listEntities(String containerName, String type, int flags,
                                 CaptureTransformStrategy strategy)
        throws StreamBaseException
    {
        String origType = type;
        type = type.toLowerCase();

        EntityType eType = EntityType.forName(type);
        if (eType != null) {
            type = eType.toString();
        }

        TreeSet<String> out = new TreeSet<String>();
        // Lists every container name, system containers included, and ignores flags and
        // containerName.
        if (type.equals("container")) {
            for (Container c : _context._cm.containers()) {
                out.add(c.getName());
            }
            return out.toArray(new String[out.size()]);
        }
        // flag 5 lists entities of all non-system containers
        if (BitOps.isSet(flags, 5)) {
            for (Container c : _context._cm.containers()) {
                if (!c.isSystemContainer()) {
                    listEntities(type, flags, origType, out, c, strategy);
                }
            }
        } else {
            Container c = _context._cm.getContainer(containerName);
            listEntities(type, flags, origType, out, c, strategy);
        }
        return out.toArray(new String[out.size()]);
    }

    /**
     * Flag 8 limits the result to adapters and flag 16 to custom Java operators. Text after a
     * colon is the subtype, so operator:foo gives foo, and no colon gives a null subtype.
     */
    public Map<String, List<String>> listOperators(String containerName, String type, int flags) throws NonExistentContainerException, ContainerNotStartedException {
        type = type.toLowerCase();

        EntityType eType = EntityType.forName(type);
        if (eType != null) {
            type = eType.toString();
        }
        assert type.startsWith("operator") : type;

        Container c = _context._cm.getContainer(containerName);

        int colon = type.indexOf(':');
        boolean adaptersOnly = BitOps.isSet(flags, 8);
        boolean customJavaOperatorsOnly = BitOps.isSet(flags, 16);
        String subType = null;
        if (colon != -1) {
            subType = type.substring(colon + 1);
        }
        return c.getModule().getMetaData().getOperatorInfo(subType, true, adaptersOnly, customJavaOperatorsOnly);
    }

    /**
     * Dispatches on the normalized type for one container; flag 2 asks for deep results, and for
     * streams it also admits non-dequeueable ones.
     */
    private void listEntities(String type, int flags, String origType, TreeSet<String> out, Container c, CaptureTransformStrategy strategy) throws ContainerNotStartedException, StreamBaseException {
        com.melnodor.sb.runtime.Module m = c.getModule();

        boolean deep = BitOps.isSet(flags, 2);

        if (type.equals("schema")) {
            for (Path p : m.getMetaData().getSchemaPaths(deep)) {
                addPathToSet(out, p, flags);
            }
        } else if (type.equals("stream") || type.equals("output-stream") || type.equals("input-stream")) {
            // We have to list the streams
            boolean outputStreamsOnly = (type.equals("output-stream") && !_context._cm.getEnv().intermediateStreamDequeueEnabled());
            boolean inputStreamsOnly = (type.equals("input-stream"));
            boolean includeNonDequeueable = BitOps.isSet(flags, 2);
            Collection<StreamInfo> infos =
                m.getMetaData().getStreams(true, null);
            for (StreamInfo info : infos) {
                // Streams whose capture transform strategy differs from the requested one are
                // skipped, as are internally generated streams.
                if (info.getProps().getCaptureTransformStrategy() != strategy || info.isInternallyGenerated()) {
                    continue;
                }
                boolean includeStream;
                // Example: input-stream without flag 2 keeps dequeueable input streams; with flag
                // 2 it keeps all input streams.
                if (inputStreamsOnly || outputStreamsOnly) {
                    boolean meetsDequeueabilityRequirements = info.isDequeueable() || includeNonDequeueable;
                    if (outputStreamsOnly && meetsDequeueabilityRequirements) {
                        includeStream = info.isOutputStream();
                    } else if (inputStreamsOnly && meetsDequeueabilityRequirements) {
                        includeStream = info.isInputStream();
                    } else {
                        assert !meetsDequeueabilityRequirements;
                        includeStream = false;
                    }
                } else if (includeNonDequeueable) {
                    includeStream = info.isInputStream() || info.isOutputStream() || info.isDequeueable();
                } else {
                    includeStream = info.isDequeueable();
                }
                if (includeStream) addPathToSet(out, info.getProps().getPath(), flags);
            }
        } else if (type.equals("box") || type.startsWith("operator")) {
            String subType = null;
            int colon = type.indexOf(':');
            boolean adaptersOnly = BitOps.isSet(flags, 8);
            boolean customJavaOperatorsOnly = BitOps.isSet(flags, 16);
            if (colon != -1) {
                subType = type.substring(colon + 1);
            }
            for (com.melnodor.sb.runtime.Module.OperatorInfo op : m.getMetaData().getOperatorInfoForType(subType, deep)) {
                // With neither flag 8 nor flag 16, every operator is kept. Otherwise an operator
                // is kept only if it matches an enabled kind; with both flags, an adapter or a
                // custom Java operator is kept.
                if ((adaptersOnly || customJavaOperatorsOnly) && !(adaptersOnly && com.melnodor.sb.runtime.Module.OperatorInfo.isAdapterType(op.getType())) && !(customJavaOperatorsOnly && com.melnodor.sb.runtime.Module.OperatorInfo.isCustomJavaOperatorType(op.getType()))){
                    continue;
                }
                addPathToSet(out, op.getPath(), flags);
            }
        } else if (type.equals("table")) {
            for (Path p : m.getMetaData().getTablePaths(deep)) {
                addPathToSet(out, p, flags);
            }
        } else if (type.equals("tableconcrete")) {
            for (Path p : m.getMetaData().getTablePaths(deep, true)) {
                addPathToSet(out, p, flags);
            }
        } else if (type.equals("window") || type.equals("windows") || type.equals("window-spec") || type.equals("window-specs")) {
            for (Path p : m.getMetaData().getWindowSpecPaths(deep)) {
                addPathToSet(out, p, flags);
            }
        } else if (type.startsWith("container-connection")) {
            // Upstream connections come before downstream ones and a connection in both is kept
            // once; these strings are added without removing a container prefix.
            Set<ContainerConnection> conns = new LinkedHashSet<ContainerConnection>();
            conns.addAll(_context._cm.getUpstreamConnections(c));
            conns.addAll(_context._cm.getDownstreamConnections(c));
            for (ContainerConnection sc : conns) {
                out.add(sc.toString());
            }
        } else if (type.equals("module-ref")) {
            // Lists the module's direct children; with flag 2 each child is replaced by the
            // modules its getAllModules returns.
            java.util.stream.Stream<com.melnodor.sb.runtime.Module> modules =
                Arrays.stream(m.getChildren());
            if (deep) {
                modules = modules.flatMap(child ->
                        Arrays.stream(child.getAllModules()));
            }
            modules.map(com.melnodor.sb.runtime.Module::getPath)
                .forEach(modulePath ->
                        addPathToSet(out, modulePath, flags));
        } else {
            // Reached for any type not matched above, reporting it as the caller spelled it.
            throw new StreamBaseException(MessageFormat.format("Unknown entity type: \"{0}\"", origType));
        }
    }

    /**
     * Returns null for an id with no registered dequeue handle.
     */
    public DequeueHandle getDequeueHandle(ByteString connectionId) throws NoSuchApplicationException {
        return _context._dequeueHandles.get(connectionId);
    }

    /**
     * Stored under the handle's own connection id; an existing entry with that id is replaced in
     * the map.
     */
    public DequeueHandle newDequeueHandle(ByteString connectionId, boolean hasPageLimit) throws StreamBaseException {
        DequeueHandle handle = new DequeueHandle(this, _context._cm, connectionId);
        _context._dequeueHandles.put(handle.getConnectionId(), handle);
        return handle;
    }

    void removeDequeueHandle(ByteString connection_id) {
        _context._dequeueHandles.remove(connection_id);
    }

    /**
     * Check and create happen under the map's lock, so concurrent callers with the same id share
     * one handle; basicAuth is used only when a new handle is created.
     */
    public ConnectionHandle getConnectionHandle(ByteString connId, String[] basicAuth) {
        synchronized (_context._connectionHandles) {
            ConnectionHandle existing = _context._connectionHandles.get(connId);
            if (existing == null) {
                existing = new ConnectionHandleImpl(this, _context._cm, connId, basicAuth);
                _context._connectionHandles.put(existing.getConnectionId(), existing);
            }
            return existing;
        }
    }

    /**
     * Returns a copy made under the lock, so callers can iterate it while handles are added or
     * removed.
     */
    public Set<ByteString> getConnectionIds() throws NoSuchApplicationException {
        synchronized (_context._connectionHandles) {
            return new HashSet<ByteString>(_context._connectionHandles.keySet());
        }
    }

    void removeConnectionHandle(ByteString connectionId) {
        _context._connectionHandles.remove(connectionId);
    }

    /**
     * Only pushes the entry; the TaskRunner thread runs it later, and a closed queue throws
     * NoSuchApplicationException instead.
     */
    private void runExclusiveTask(Runnable runnable, boolean stopLoopingBoxes) throws InterruptedException, StreamBaseException {
        if (!_tasks.isClosed()) {
            _tasks.push(new TaskEntry(runnable, stopLoopingBoxes));
        } else {
            throw new NoSuchApplicationException("Attempt to run a task when application isn't started");
        }
    }

    /**
     * Example: op1 becomes default.op1; c1.op1 is kept when container c1 exists; x.op1 becomes
     * default.x.op1 when x is not a container.
     */
    private String[] ensureOperatorNamesIncludeContainerName(String[] operatorNames) throws StreamBaseException {
        String[] operatorNamesWithContainerName = new String[operatorNames.length];
        for (int i = 0; i < operatorNames.length; i++) {
            boolean foundContainer = false;
            String operatorName = operatorNames[i];
            Path operatorPath = new Path(operatorName);
            if (operatorPath.getNumComponents() > 1) {
                String possibleContainerName = operatorPath.getFirstComponent();
                // The prefix "default" counts as a container name even when no container by that
                // name exists.
                if (_context._cm.containerExists(possibleContainerName) || possibleContainerName.equals("default")) {
                    foundContainer = true;
                }
            }
            if (foundContainer) {
                operatorNamesWithContainerName[i] = operatorNames[i];
            } else {
                operatorNamesWithContainerName[i] = operatorPath.prependParent("default").toString();
            }
        }
        return operatorNamesWithContainerName;
    }

    /**
     * An empty list joins to an empty string and nothing is thrown; several diagnostics become one
     * comma-separated message.
     */
    private void handleDiagnostics(List<String> diagnostics) throws StreamBaseException {
        String diag = Util.join(",", diagnostics);
        if (diag.length() != 0) {
            throw new StreamBaseException(diag);
        }
    }

    public int getNumDequeueClients() {
        return _context._dequeueHandles.size();
    }

    public int getNumClients() {
        return _context._connectionHandles.size();
    }

    /**
     * Returns the text before the first dot: c1.op.x gives c1, a leading dot gives an empty name,
     * and a path with no dot throws.
     */
    static String getContainerName(String path) throws ContainerException {
        int dot = path.indexOf('.');
        if (dot == -1) {
            throw new ContainerException(MessageFormat.format("No container specified in entity path: {0}", path));
        }
        return path.substring(0, dot);
    }

    public ContainerManager getContainerManager() {
        return _context._cm;
    }

    public RuntimeEnv getEnv() {
        return _env;
    }

    /**
     * Builds an error tuple and enqueues it onto the system app's error stream through the
     * container manager.
     */
    public void reportError(String type, String subsystem, String description, String streamName) throws StreamBaseException {
        _context._cm.systemEnqueue( SystemApp.ERROR_STREAM,
                                    Errors.createErrorTuple(_env, type, subsystem, description, streamName) );
    }

    /**
     * Saves the container's connections before stopping it, closes dequeue subscriptions into it,
     * resets it, re-registers non-intermediate connections, then starts it again.
     */
    public void restartContainer(String containerName) throws StreamBaseException {
        ContainerManager cm = getContainerManager();
        Container container = cm.getContainer(containerName);

        //save list of connections for container signaling stopping and starting
        LinkedHashSet<ContainerConnection> connections = new LinkedHashSet<ContainerConnection>();
        connections.addAll(cm.getUpstreamConnections(container));
        connections.addAll(cm.getDownstreamConnections(container));

        // close all queue handles into this container
        container.stop();
        // Iterates connection-handle ids and looks up dequeue handles by the same id; ids without
        // a dequeue handle are skipped.
        for (ByteString connId : getConnectionIds()) {
            DequeueHandle handle = getDequeueHandle(connId);
            if (handle != null) {
                handle.closeForContainer(containerName);
            }
        }

        container.reset();

        // reconnect connections
        for (ContainerConnection connection : connections) {
            if (!connection.isIntermediate()) {
                cm.registerAndStartContainerConnection(connection);
            }
        }

        assert ! container.getModule().isStopped() : container.getModule();
        container.start();

        String message = MessageFormat.format("Restarted container {0}", containerName);
        _LOGGER.info(message);
    }

    public AuthService getAuthService() {
        return _authProvider.getAuthService();
    }

    /**
     * Polls every connection handle each interval and logs an enqueue that has stayed in progress
     * with no new enqueue started for longer than the timeout.
     */
    private class EnqueueDeadMan extends Thread {
        class ConnectionActivity {
            /**
             * The start count seen at the previous poll and the number of consecutive stalled
             * polls.
             */
            long enqueueCount;
            int ticks = 0;

            ConnectionActivity(long startCount) {
                this.enqueueCount = startCount;
            }
        }
        Map<ByteString, ConnectionActivity> enqueueCounts = new HashMap<ByteString, ConnectionActivity>();
        /**
         * Integer division: a 10000 ms timeout with 1000 ms polls gives 10.
         */
        int tickLimit = CompilerProperties.getInstance().SBD.ENQUEUE_DEADMAN_TIMEOUTMS /
                             CompilerProperties.getInstance().SBD.ENQUEUE_DEADMAN_POLLMS;

        public void run() {
            _LOGGER.info(MessageFormat.format("EnqueueDeadMan thread starting with timeout {0} MS and poll of {1} MS",
                                              CompilerProperties.getInstance().SBD.ENQUEUE_DEADMAN_TIMEOUTMS,
                                              CompilerProperties.getInstance().SBD.ENQUEUE_DEADMAN_POLLMS
                                              ));

            // Ends once the task queue is closed, which shutdownServer does before joining this
            // thread.
            while (!_tasks.isClosed()) {
                synchronized (_context._connectionHandles) {
                    for (Iterator<ByteString> it = _context._connectionHandles.keySet().iterator(); it.hasNext();) {
                        ByteString id = it.next();
                        ConnectionHandle ch = _context._connectionHandles.get(id);

                        long startCount = ch.getStartEnqueueCount();
                        long completedCount = ch.getCompletedEnqueueCount();

                        // A connection seen for the first time records its current count, so the
                        // same poll already counts as stalled if an enqueue is in progress.
                        ConnectionActivity ca = enqueueCounts.get(id);
                        if (ca == null) {
                            ca = new ConnectionActivity(startCount);
                            enqueueCounts.put(id, ca);
                        }

                        // Stalled means no enqueue started since the last poll; logging also needs
                        // an unfinished enqueue, that is, start and completed counts that differ.
                        boolean stalled = startCount == ca.enqueueCount;
                        if (stalled && (startCount != completedCount)) {
                            // Post-increment: with tickLimit 10, the eleventh stalled poll still
                            // compares 10 > 10, so the message first appears on the twelfth, and
                            // ticks then restart from 0.
                            if (ca.ticks++ > tickLimit) {
                                ca.ticks = 0;

                                Enqueuer currentEnqueuer = ch.getCurrentEnqueuer();
                                Thread currentEnqueueThread = ch.getCurrentEnqueueThread();
                                String path = currentEnqueuer.getPath().toString();
                                StringBuffer stack = new StringBuffer();
                                stack.append(MessageFormat.format("Enqueue to {0} by thread {1}({2}) took longer then {3} MS.\nList of streams for this connection:\n",
                                                                               path,
                                                                               currentEnqueueThread.getName(),
                                                                               currentEnqueueThread.getId(),
                                                                               CompilerProperties.getInstance().SBD.ENQUEUE_DEADMAN_TIMEOUTMS));

                                Iterator<Path> itStreams = ch.getEnqueuedStreams().iterator();
                                while (itStreams.hasNext()) {
                                    stack.append(itStreams.next().toString() + "\n");
                                }
                                stack.append("\nStack trace:\n\n");

                                // Appends each line returned by GetStackTrace.get() after the
                                // stream list, then logs the whole report at info level.
                                for (String s : GetStackTrace.get()) {
                                    stack.append(s + "\n");
                                }
                                _LOGGER.info(stack.toString());
                            }
                        } else {
                            ca.ticks = 0;
                        }
                        // Stored after every check so the next poll compares with this poll's
                        // count.
                        ca.enqueueCount = startCount;
                    }

                    // Pruning runs only when more ids are tracked than connections exist, dropping
                    // the entries whose handle is gone.
                    if (_context._connectionHandles.size() < enqueueCounts.size()) {
                        //cleanup old connections we are tracking
                        for (Iterator<ByteString> itCleanup = enqueueCounts.keySet().iterator(); itCleanup.hasNext();) {
                            ByteString id = itCleanup.next();
                            if (!_context._connectionHandles.containsKey(id)) {
                                itCleanup.remove();
                            }
                        }
                    }
                }
                // Sleeps after releasing the map's lock, so handles can be added or removed
                // between polls.
                Util.sleep(CompilerProperties.getInstance().SBD.ENQUEUE_DEADMAN_POLLMS);
            }
            _LOGGER.debug("EnqueueDeadMan thread stopping");
        }
    }
}
