package com.melnodor.sb.runtime;

import com.melnodor.sb.Cancellable;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.internal.TransactionIsolationLevel;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds one SyncThread per path, all sharing one module. The scheduling methods always use the
 * thread for the module's own path.
 */
public class SyncThreadManager implements ModuleRunnableScheduler {

    private final ParallelModule module;
    private final Map<Path, SyncThread> syncThreads =
        Collections.synchronizedMap(new HashMap<Path, SyncThread>());
    private final AtomicBoolean done = new AtomicBoolean(false);
    private final SyncThread defaultSyncThread;


    /**
     * Create a sync thread manager for a module.
     * @param module
     */
    public SyncThreadManager(ParallelModule module) {
        // The module is assigned before getSyncThread uses it to create the default thread.
        this.module = module;
        // We always synchronize with our module's sync thread.
        defaultSyncThread = getSyncThread(module.getPath());
    }

    public TransactionIsolationLevel getTransactionIsolationLevel()
    {
        return module.getTransactionIsolationLevel();
    }

    /**
     * Find or create a syncthread for a path.
     * @param path The path to find/create the thread for.
     */
    public SyncThread getSyncThread(Path path) {
        // Locking the synchronized map makes the get and the put one step, so callers with the
        // same path always get the same SyncThread.
        synchronized (syncThreads) {
            SyncThread st = syncThreads.get(path);
            if (st == null) {
                Msg.debug2("{0}: Creating syncthread for: {1}",
                           module.getPath(), path);
                // Created but not started; the thread starts on its first schedule() after the
                // module has started.
                st = new SyncThread(module, path);
                syncThreads.put(path, st);
            }
            return st;
        }
    }

    /**
     * Suspend the sync thread
     * @return true iff the sync thread was already suspended
     */
    public boolean suspendSyncThread()
    {
        boolean suspended = false;
        synchronized (syncThreads) {
            for (SyncThread st : syncThreads.values()) {
                // Every thread is suspended, but only the last thread iterated decides the result;
                // HashMap iteration order is unspecified.
                suspended = st.suspendSyncThread();
            }
        }
        return suspended;
    }


    /**
     * Resume the sync thread
     */
    public void resumeSyncThread()
    {
        synchronized (syncThreads) {
            for (SyncThread st : syncThreads.values()) {
                st.resumeSyncThread();
            }
        }
    }


    /**
     * Shut down all managed sync threads and wait for them to finish.
     */
    public void shutdownAndJoin() {
        synchronized (syncThreads) {
            for (SyncThread st : syncThreads.values()) {
                // Threads are joined one after another while the map is locked, each wait bounded
                // by its timeout; getSyncThread blocks meanwhile.
                st.shutdownAndJoin();
            }
            // Set only after every join has returned.
            done.set(true);
        }

    }


    public boolean isDone()
    {
        return done.get();
    }


    /**
     * Create a stat record for the managed threads.
     * @param snapshot our stat snapshot
     */
    public void createStatSnapshot(StatSnapshot snapshot) throws TupleException {
        synchronized (syncThreads) {
            for (SyncThread st : syncThreads.values()) {
                st.createStatSnapshot(snapshot);
            }
        }
    }

    /**
     * Schedule a ModuleRunnable to be run on the module's default sync thread.
     * @param runnable the runner to schedule.
     */
    public void schedule(ModuleRunnable runnable) {
        defaultSyncThread.schedule(runnable);
    }

    /**
     * Schedule a ModuleRunnable to be run at a certain time.
     * @param when the time at which to run the job
     * @param runnable the runner to schedule.
     */
    public void schedule(Timestamp when,
                         ModuleRunnable runnable) {
        defaultSyncThread.schedule(when, runnable);
    }


    public Cancellable scheduleCancellable(Timestamp when,
                                        ModuleRunnable runner) {
        return defaultSyncThread.scheduleCancellable(when, runner);
    }

    /**
     * Test if this is one of our sync threads.
     * @param currentThread
     */
    public boolean isSyncThread(Thread currentThread)
    {
        // Thread does not override equals, so this is an identity match against the managed
        // threads.
        return syncThreads.containsValue(currentThread);
    }

    /**
     * Get the scheduler status.
     * @param result the list to append our status string to.
     */
    public void schedulerStatus(List<String> result)
    {
        synchronized (syncThreads) {
            for (SyncThread st: syncThreads.values()) {
                result.add(st.schedulerStatus());
            }
        }
    }

    /**
     * @return the path of the default sync thread.
     */
    public Path getPath()
    {
        return defaultSyncThread.getPath();
    }


    /**
     * Get the thread managed in this manager.
     * @return a list of the managed threads (a copy).
     */
    public List<SyncThread> syncThreads()
    {
        synchronized (syncThreads) {
            // Returning a copy lets callers iterate without holding the map lock.
            return new ArrayList<SyncThread>(syncThreads.values());
        }
    }


    public long incrementTupleId() {
        return module.incrementTupleId();
    }

    public MemoryStats getMemoryStats() {
        return module.getMemoryStats();
    }
    
    public ReentrantLock getLock() {
        return module.getLock();
    }

    public void checkExceptions() throws EvalException {
        module.checkExceptions();
    }

}
