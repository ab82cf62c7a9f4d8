/*
 * Provides the base for a module that runs its work on its own sync thread and keeps its lifecycle
 * in an atomic run state. The state moves from NONE or INITIALIZED to RUNNING through start or
 * resume, between RUNNING and SUSPENDED, and finally to STOPPED, which start refuses to leave.
 * Callers post ModuleRunnable work through schedule. Callers that enqueue hold the module lock,
 * and its acquire hooks suspend the sync thread around locking. Start, stop and stat snapshots
 * also drive the parallel-boundary sequencer, partly inside transactions. Tuple tracing, stats
 * reporters and tuple-to-string rendering share this per-module state.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Cancellable;
import com.melnodor.sb.ReadOnlyTupleRep;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.TupleUtil;
import com.melnodor.sb.appgen.TupleStringGen;
import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.containers.TraceOptions;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.dtm.runtime.DtmUtils;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.runtime.modules.queues.StreamTargetSequencer;
import com.melnodor.sb.util.ByteArrayUtils;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.LockingList;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPOutputStream;

public abstract class ParallelModule extends Module implements ModuleRunnableScheduler {
    private static final long serialVersionUID = -2523307857556440043L;

    /**
     * Zeroes profileState.currentMethod on each run and then reschedules itself 2000 ms later, so
     * the reset repeats for as long as the sync thread runs it; start() begins the chain.
     */
    private class ResetProfileStateRunnable implements ModuleRunnable {
        private boolean afterSerialization = false;

        public void run() throws EvalException {
            // When this flag is set, the runnable returns without rescheduling, which ends the
            // chain.
            if (afterSerialization) {
                return;
            }
            if (profileState != null) {
                profileState.currentMethod = 0;
            }
            // The target is an absolute wall-clock time: if now is 10_000 ms, the next run is at
            // 12_000 ms; the same instance is passed again.
            schedule(Timestamp.msecs(0, System.currentTimeMillis() + RESET_PROFILE_STATE_INTERVAL_MSEC), this);
        }
    }

    /**
     * The queue getters below are called here from the base constructor, before any subclass
     * constructor body runs, so overrides must not read subclass fields.
     */
    protected ParallelModule(String name, String fullyQualifiedTypeName, Module parent, CaptureManager captureManager) throws StreamBaseException {
        super(name, fullyQualifiedTypeName, parent, captureManager);
        parallelBoundarySequencer = new StreamTargetSequencer(this, getStorageMethod(),
                getParallelRegionQueueDataDistributionPolicy(),
                getParallelRegionQueueInitialBufferSize(),
                getParallelRegionQueueMaxBufferSize(),
                getParallelRegionQueueMaxOutstandingTuples(),
                getParallelRegionQueueMaxProcessingBatchSize(),
                getParallelRegionQueueWaitStrategy(),
                getEnv() == null ? null : getEnv().getConfFile()
        );
    }

    /*
     * Utility to allow parallel modules to
     * override as needed.
     */
    public String getParallelRegionQueueDataDistributionPolicy() {
        // Subclasses override these; the base returns null or -1 for every setting, and the values
        // go unchanged to the sequencer.
        return null;
    }

    public int getParallelRegionQueueInitialBufferSize() {
        return -1;
    }

    public int getParallelRegionQueueMaxBufferSize() {
        return -1;
    }

    public int getParallelRegionQueueMaxOutstandingTuples() {
        return -1;
    }

    public int getParallelRegionQueueMaxProcessingBatchSize() {
        return -1;
    }

    public String getParallelRegionQueueWaitStrategy() {
        return null;
    }

    /**
     * Fairness comes from compiler properties for the module path. The LockingList hooks suspend
     * the sync thread while a caller takes the lock and restore it afterwards.
     */
    private static class ParallelLockee extends ReentrantLock implements LockingList.Lockee {
        private static final long serialVersionUID = 7533595763241202307L;

        private final SyncThreadManager syncThreadManager;
        private boolean oldSuspended;

        public ParallelLockee(SyncThreadManager syncThreadManager, Path path) {
            super(CompilerProperties.getInstance().SYSTEM.useFairLockingForPath(path));
            this.syncThreadManager = syncThreadManager;
        }

        public void beforeLock() {
            // Keeps the value returned by suspendSyncThread; afterLock resumes the sync thread
            // only when that value is false, so a thread suspended elsewhere stays suspended.
            oldSuspended = syncThreadManager.suspendSyncThread();
        }

        public void afterLock() {
            if (!oldSuspended) {
                syncThreadManager.resumeSyncThread();
            }
        }
    }

    public static enum RunState {
        NONE("NONE"),
        INITIALIZED("INITIALIZED"),
        RUNNING("RUNNING"),
        SUSPENDED("SUSPENDED"),
        STOPPED("STOPPED");

        private RunState(String stringRepresentation) {
            this.stringRepresentation = stringRepresentation;
        }
        private String stringRepresentation;
        @Override
        public String toString() {
            return stringRepresentation;
        }
    }

    /**
     * Starts at NONE; every lifecycle method reads and writes it with separate get and set calls.
     */
    private final AtomicReference<RunState> state = new AtomicReference<RunState>(RunState.NONE);
    private final SyncThreadManager syncThreadManager = new SyncThreadManager(this);
    private final ParallelLockee moduleLock = new ParallelLockee(syncThreadManager, getPath());
    // module lock must be initialized before we construct the condition
    private final Condition suspendCondition = moduleLock.newCondition();
    private final StreamTargetSequencer parallelBoundarySequencer;
    /**
     * Tracing stays off until modifyRuntimeTracing installs other options.
     */
    private TraceOptions traceOptions = new TraceOptions(false);
    /**
     * Incremented only under the module lock by incrementTupleId; getTupleId reads it without the
     * lock.
     */
    private long tupleId = 0;
    /**
     * Keyed by each reporter's exact runtime class, so a lookup by a superclass does not find
     * subclass reporters.
     */
    private final Map<Class <? extends StatsReporter>, List<StatsReporter>> statsReporters = new HashMap<Class <? extends StatsReporter>, List<StatsReporter>>();
    /**
     * Created lazily by getHeapTimer; suspend and stopTimers cancel its events when it exists.
     */
    private InternalTimer heapTimer;

    private class TraceFile implements Closeable {
        private FileOutputStream file = null;
        private GZIPOutputStream zipOutputStream = null;
        private BufferedWriter writer = null;
        private final boolean buffered; // this field is really the inverse of IO auto-flush.
        TraceFile(String fileName, boolean append, boolean compress, boolean buffered) throws IOException {

            // With compression, text passes through the BufferedWriter, then GZIP, then the file,
            // so the writer must be flushed and closed first for the gzip trailer to be written.
            if(compress) {
                // when compressing, ".gz" is appended to the file name.
                file = new FileOutputStream(fileName+".gz", append);
                zipOutputStream = new GZIPOutputStream(file);
                writer = new BufferedWriter(new OutputStreamWriter(zipOutputStream, "UTF-8"));
            } else {
                file = new FileOutputStream(fileName, append);
                writer = new BufferedWriter(new OutputStreamWriter(file, "UTF-8"));
            }
            this.buffered = buffered;
        }

        @Override
        public void close() throws IOException {

            // We need to close each separately, since the
            // exception cases can leave us with open streams.
            Util.close(writer);
            Util.close(zipOutputStream);
            Util.close(file);
        }
    }

    /**
     * When null, traceTuple sends each trace line to the log through Msg.notice.
     */
    private TraceFile traceFile = null;

    /**
     * One buffer, 1024 bytes to start, in native order, reused by every createTupleStringImpl
     * call, so each result must be built before the next call overwrites it.
     */
    private final ByteOrderedDataOutput createTupleStringBuffer = new ByteOrderedDataOutput(1024, ByteOrder.nativeOrder());
    /**
     * Holds one ReadOnlyTupleRep per schema; later calls reset it onto the shared buffer rather
     * than allocating a new one.
     */
    private final Map<Schema, ReadOnlyTupleRep> createTupleStringCache = new HashMap<Schema, ReadOnlyTupleRep>();


    /**
     * Wait until this module and all the children below this
     * module are completely drained.
     *
     * @throws InterruptedException
     */
    public final void drain() throws InterruptedException
    {
        // Only a RUNNING module is drained; suspended, stopped or unstarted modules return at
        // once.
        if (getState() != RunState.RUNNING) {
            return;
        }

        // This thread must not hold the module lock, because the method blocks until the sync
        // thread runs the posted runnable.
        assert !getLock().isHeldByCurrentThread();

        // Drains nested parallel modules first, depth-first, before waiting on this one.
        for (Module m : getChildren()) {
            if (m instanceof ParallelModule) {
                ((ParallelModule) m).drain();
            }
        }

        // The latch is counted down by a runnable posted to this module's sync thread, so await
        // returns once that thread has reached it.
        final CountDownLatch latch = new CountDownLatch(1);

        schedule(new ModuleRunnable() {
                    public void run() throws EvalException {
                        latch.countDown();
                    }
        });
        latch.await();
    }

    @Override
    protected void start() {
    	Msg.debug(getPath() + ": start");
    	
    	// STOPPED is terminal: a stopped module can never be started again.
    	if (state.get() == RunState.STOPPED)
    	{
    		throw new IllegalStateException(Msg.format("{0}: Cannot restart a stopped module",getName()));       	
    	}

        // A second start on a RUNNING module does nothing; otherwise the state is set before
        // super.start so that canEnqueue already sees RUNNING.
        if (state.get() != RunState.RUNNING) {
            state.set(RunState.RUNNING);
            super.start();
            schedule(new ResetProfileStateRunnable());
            try {
                // The sequencer starts inside a transaction; a failure is rethrown unchecked while
                // the state stays RUNNING.
                new AbstractTransaction("start, thread id: "+
                        Thread.currentThread().getId(),
                        getTransactionIsolationLevel()) {
                    @Override
                    public void executeTaskImpl() throws StreamBaseException {
                        parallelBoundarySequencer.start();
                    }
                }.executeTask();
            } catch (StreamBaseException e) {
                throw new StreamBaseRuntimeException("error setting done", e);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void stop()
    {
        Msg.debug(getPath() + ": stop");
        try {
            // Only a running or suspended module joins its sync thread and becomes STOPPED; the
            // finally block still stops the sequencer, cancels timers and closes the trace file on
            // every call.
            if (state.get() == RunState.RUNNING || state.get() == RunState.SUSPENDED) {
                stopSyncThread();
                state.set(RunState.STOPPED);
                super.stop();
            }
        } finally {
            parallelBoundarySequencer.stop();
            stopTimers();
            Util.close(traceFile);
        }
    }

    /**
     * The heap timer is always cancelled; the DTM timer is cancelled in its own transaction only
     * when storage is transactional memory.
     */
    private void stopTimers() {
        // The thread id and name are read here to label the transaction.
        final long id = Thread.currentThread().getId();
        final String name = Thread.currentThread().getName();
        if (heapTimer !=null)
        {
            heapTimer.cancelAll();
        }
        if (!getStorageMethod().isTransactionalMemory()) {
            return;
        }
        try {

            new AbstractTransaction(("stop timers and queues thread id" +
                    id + ", thread name: " + name),
                    getTransactionIsolationLevel()) {
                @Override
                public void executeTaskImpl() throws StreamBaseException {
                    getDtmTimer().cancelAll();
                }
            }.executeTask();
        } catch (Throwable t) {
            // Any failure is passed to checkForTransactionException and then logged as a notice
            // rather than rethrown.
            DtmUtils.checkForTransactionException(t);
            Msg.notice(t);
        }
    }

    public void stopSyncThread() {
        syncThreadManager.shutdownAndJoin();
    }

    public final boolean isStarted() {
        return (state.get() == RunState.RUNNING);
    }

    public final boolean isSuspended() {
        return (state.get() == RunState.SUSPENDED);
    }

    public final boolean isStopped() {
        return state.get() == RunState.STOPPED;
    }

    public final RunState getState() {
        return state.get();
    }

    protected final void setState(RunState runState) {
        this.state.set(runState);
    }

    /**
     * Suspended modules still accept enqueues; NONE, INITIALIZED and STOPPED do not.
     */
    public final boolean canEnqueue() {
        RunState rs = state.get();
        return rs == RunState.RUNNING || rs == RunState.SUSPENDED;
    }

    public final boolean isDone() {
        return syncThreadManager.isDone();
    }

    /**
     * Adds modules in preorder, with this module first; a child that is not a ParallelModule is
     * skipped along with its whole subtree.
     */
    private void addAllParallelModules(ArrayList<Module> all) {
        all.add(this);
        Module[] children = getChildren();
        for (int i=0;i<children.length;i++) {
            if (children[i] instanceof ParallelModule) {
                ((ParallelModule)children[i]).addAllParallelModules(all);
            }
        }
    }

    @Override
    public final ParallelModule getParallelRoot() {
        return this;
    }

    public final ParallelModule[] getAllParallelModules() {
        ArrayList<Module> all = new ArrayList<Module>();
        addAllParallelModules(all);
        return all.toArray(new ParallelModule[all.size()]);
    }

    @Override
    public final InternalTimer getHeapTimer() {
        // Created on first use with this module's path and a supplier of its time service.
        if (heapTimer == null) {
            heapTimer = new LocalTimer(getPathString(), this::getTimeService);
        }
        return heapTimer;
    }

    /**
     * Suspend module.
     */
    @Override
    protected void suspend() {
        // Only a RUNNING module is suspended. Its sync thread is paused and pending heap-timer
        // events are cancelled, so they do not fire after resume.
        if (state.get() == RunState.RUNNING) {
            state.set(RunState.SUSPENDED);
            syncThreadManager.suspendSyncThread();
            if (heapTimer != null) {
                heapTimer.cancelAll();
            }
            super.suspend();
        } else {
            Msg.debug("cannot suspend parallel module: {0}, not in correct state: {1}",
                                   getPath(), state);
        }

    }

    /**
     * Resume module, or start it if it was never started.
     */
    @Override
    protected void resume()
    {
        // A never-started module gets a full start, including the profile-reset chain and the
        // sequencer start.
        if (state.get() == RunState.NONE || state.get() == RunState.INITIALIZED) {
            start();
        } else if (state.get() != RunState.RUNNING) {
            state.set(RunState.RUNNING);
            syncThreadManager.resumeSyncThread();
            super.resume();
        } else {
            Msg.debug("cannot resume parallel module: {0}, not in correct state: {1}",
                                   getPath(), state);
        }
    }

    @Override
    public void createStatSnapshot(final StatSnapshot snapshot) throws TupleException {
        try {
            final StatSnapshot in = snapshot;
            new AbstractTransaction(("Statistics Snapshot: " +
                    getPath()),
                    getTransactionIsolationLevel()) {
                @Override
                public void executeTaskImpl() throws StreamBaseException {
                    parallelBoundarySequencer.createStatSnapshot(in);
                }

            }.executeTask();
        } catch (StreamBaseException e) {
            throw new TupleException(e);
        }
        syncThreadManager.createStatSnapshot(snapshot);
        super.createStatSnapshot(snapshot);
    }

    @Override
    public final ReentrantLock getLock() {
        return moduleLock;
    }

    /**
     * The caller must hold the module lock, which await releases while waiting. Returns true only
     * when the state ends as RUNNING; STOPPED or any other state yields false.
     */
    public boolean waitForStart() {
        assert getLock().isHeldByCurrentThread() : "lock not held by current thread";

        if (state.get() == RunState.RUNNING) {
            return true;
        }

        assert state.get() != RunState.NONE : "state is NONE";

        // Waits in 200 ms slices and rechecks the state each time, so a change is noticed within
        // about 200 ms even when no signal arrives.
        while (state.get() == RunState.SUSPENDED || state.get() == RunState.INITIALIZED) {
            try {
                suspendCondition.await(WAIT_FOR_START_INTERVAL_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // An interrupt ends the wait with an unchecked exception rather than a false
                // result.
                throw new RuntimeException(Msg.format("Exception waiting for parallel module to start"), e);
            }
        }

        if (state.get() == RunState.STOPPED) {
            Msg.info("waitForStart: the module has terminated");
        } else {
            Msg.info("waitForStart: state = " + state.get());
        }

        return state.get() == RunState.RUNNING;

    }

    /**
     * Throws unless the caller holds the module lock; it returns true for every state except
     * STOPPED, including NONE.
     */
    public boolean isEnqueueOK() {
        if (!getLock().isHeldByCurrentThread())
        {
            throw new IllegalStateException(Msg.format("Not holding the Module lock for module: {0}",getPath()));
        }
        return !isStopped();
    }

    @Override
    public void reportErrorToParent(EvalException e) {
        // The error is passed to the parent asynchronously, and then a rollback is requested if a
        // transaction is available.
        getParent().reportErrorAsync(e);
        getEnv().triggerRollbackIfTransactionAvailable(e);
    }

    /**
     * The pattern is matched with find, so it can match anywhere in the name: a pattern "out"
     * traces "output1". A null pattern traces every stream.
     */
    public boolean shouldTrace(String streamName) {
        if (traceOptions.traceOn == TraceOptions.Status.TRUE) {
            if (traceOptions.streamPattern == null) {
                return true;
            } else {
                return traceOptions.streamPattern.matcher(streamName).find();
            }
        }
        return false;
    }

    /**
     * Any current trace file is closed before the new options are checked, so even a call that
     * throws leaves the new options stored and no file open.
     */
    public void modifyRuntimeTracing(TraceOptions traceOptions) throws StreamBaseException {
        this.traceOptions = traceOptions;
        Util.close(traceFile);
        traceFile = null;
        Msg.debug("{0}: setupTracing: {1}", getPath(), traceOptions);
        if (traceOptions.traceOn == TraceOptions.Status.TRUE) {
            if (!getMainModule().traceEnabled()) {
                throw new StreamBaseException(Msg.format("{0}: Unable to enable tracing.  "+
                        "Tracing was not enabled at generation time",
                        getMainModule().getPath()));
            }
            // An empty file-name base leaves traceFile null, so traces go to the log.
            if (!Util.isEmpty(traceOptions.filenameBase)) {
                // The name is the base, then the module path, then ".sbtrace": base "/tmp/t" with
                // path "a.b" gives "/tmp/ta.b.sbtrace". Metadata goes to a matching
                // ".sbtrace-meta" file first.
                String filename = traceOptions.filenameBase + getPath().toString() + ".sbtrace";
                try {
                    dumpMetaData(traceOptions.filenameBase + getPath().toString() + ".sbtrace-meta", false);
                    // The file is appended to unless overwriteFiles is set; a header line with the
                    // start time is written first.
                    traceFile = new TraceFile(filename, !traceOptions.overwriteFiles, traceOptions.compress, traceOptions.buffered);
                    Timestamp now = Timestamp.now();
                    traceFile.writer.write(Msg.format("# ms since epoch, tupleid, operator/streamname, tuple-data - trace started: {0} - {1}ms", now, String.valueOf(now.toMsecs())));
                    traceFile.writer.write(Util.LINE_SEPARATOR);
                } catch (IOException e) {
                    Msg.debug(e);
                    Msg.error("Unable to create tracefile {0}: {1}, traces will go to stdout", filename, e);
                    // If the file cannot be created, traceFile stays null and traces go to the
                    // log.
                    traceFile = null;
                }
            }
        }
    }

    /**
     * Writes one CSV-style line of wall-clock ms, current tuple id, stream name and tuple text,
     * and flushes each line when the file is not buffered.
     */
    public void traceTuple(String streamName, String tuple) {
        if (traceFile != null) {
            try {
                traceFile.writer.write(String.valueOf(System.currentTimeMillis()));
                traceFile.writer.write(",");
                traceFile.writer.write(String.valueOf(getTupleId()));
                traceFile.writer.write(",");
                traceFile.writer.write(streamName);
                traceFile.writer.write(",");
                traceFile.writer.write(tuple);
                traceFile.writer.write(Util.LINE_SEPARATOR);
                if (! traceFile.buffered) {
                    traceFile.writer.flush();
                }
            } catch (IOException e) {
                Msg.debug(e);
                Msg.error("Unable to write to tracefile {0}, traces will go to stdout", e);
                // After a write error, the file is dropped; the check below then logs this same
                // tuple, so it is not lost.
                traceFile = null;
            }
        }
        if (traceFile == null) {
            Msg.notice("{0},{1},{2}", String.valueOf(getTupleId()), streamName, tuple);
        }
    }

    /**
     * Pre-increment under the lock, so the first id handed out is 1.
     */
    public long incrementTupleId() {
        assert getLock().isHeldByCurrentThread();

        return ++tupleId;
    }

    public long getTupleId() {
        return tupleId;
    }

    public StreamTargetSequencer getParallelBoundarySequencer() {
        return parallelBoundarySequencer;
    }

    /**
     * Reporters are grouped by exact class. Duplicates are kept, and the same instance registered
     * twice appears twice.
     */
    public void registerStatsReporter(StatsReporter rep) {
        assert rep != null;
        List<StatsReporter> list = statsReporters.get(rep.getClass());
        if (list == null) {
            list = new ArrayList<StatsReporter>();
            statsReporters.put(rep.getClass(), list);
        }
        list.add(rep);
    }

    @SuppressWarnings("unchecked")
    public <T extends StatsReporter> List<T> getStatsReporters(Class<T> reporter) {
        // Returns the live internal list for that class, or an immutable empty list when none is
        // registered.
        List<T> res = (List<T>)statsReporters.get(reporter);
        if (res == null) {
            return Collections.emptyList();
        }
        return res;
    }

    public void schedule(ModuleRunnable runner) {
        syncThreadManager.schedule(runner);
    }

    public void schedule(Timestamp msecs, ModuleRunnable runner) {
        syncThreadManager.schedule(msecs, runner);
    }

    public Cancellable scheduleCancellable(Timestamp msecs, ModuleRunnable runner) {
        return syncThreadManager.scheduleCancellable(msecs, runner);
    }

    SyncThreadManager getSyncThreadManager() {
        return syncThreadManager;
    }

    /**
     * Appends the scheduler status of this module and of every nested parallel module found by
     * getAllParallelModules.
     */
    public void schedulerStatus(List<String> result) {
        for (ParallelModule pm : getAllParallelModules()) {
            pm.syncThreadManager.schedulerStatus(result);
        }
    }

    protected String createTupleStringImpl(DataClassBase dc, final Schema schema, TupleStringGen.Format format) {
        ReadOnlyTupleRep tuple;
        try {
            createTupleStringBuffer.reset();
            // Serializes the data object into the shared buffer from offset 0 and then points the
            // schema's cached tuple view at those bytes.
            dc.serializeToBytes(createTupleStringBuffer, 0);

            tuple = createTupleStringCache.get(schema);
            if (tuple == null) {
                tuple = new ReadOnlyTupleRep(schema, createTupleStringBuffer.getBuffer(), 0, ByteOrder.nativeOrder());
                createTupleStringCache.put(schema, tuple);
            } else {
                tuple.reset(schema, createTupleStringBuffer.getBuffer(), 0, ByteArrayUtils.get(ByteOrder.nativeOrder()));
            }
        } catch (StreamBaseException e) {
            Msg.debug(e);
            // A serialization failure is returned as an error-message string rather than thrown.
            return Msg.format("Unable to create tuple error tuple: {0}", ErrorFormatter.format(e));
        }
        switch (format) {
            case CSV:
            case LEGACY_ERROR: {
                StringBuilder buf = getTupleStringBuilder();
                // CSV and LEGACY_ERROR share one path and differ only in the two format flags;
                // null fields print as "null".
                TupleUtil.appendString(tuple, buf, CSV.DEFAULT_FORMAT, (format == TupleStringGen.Format.LEGACY_ERROR), false, "null", (format == TupleStringGen.Format.CSV));
                return buf.toString();
            }
            case JSON:
                // JSON output includes null fields and uses the map form.
                return TupleJSONUtil.toJSONString(tuple, EnumSet.of(TupleJSONUtil.Options.INCLUDE_NULL_FIELDS, TupleJSONUtil.Options.PREFER_MAP));
            default:
                throw new RuntimeException(Msg.format("Unknown Tuple String Format {0}", format));
        }
    }

    @Override
    public MemoryStats getMemoryStats()
    {
        return getMainModule().getMemoryStats();
    }

    public long getTargetTime() {
        return getTimeService().getTargetTime();
    }

    /**
     * Length of each timed wait slice in waitForStart.
     */
    private static final int WAIT_FOR_START_INTERVAL_MS = 200;

    /**
     * Delay between runs of ResetProfileStateRunnable.
     */
    private static final int RESET_PROFILE_STATE_INTERVAL_MSEC = 2 * 1000; // 2 sec

}
