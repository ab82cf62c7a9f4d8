package com.melnodor.sb.runtime;

import com.melnodor.sb.Cancellable;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.client.internal.TransactionIsolationLevel;
import com.melnodor.sb.qt.dtm.runtime.DtmUtils;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.runtime.exceptions.SyncThreadException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * SyncThread is a thread that executes ModuleRunnables that represent
 * the processing of tuples for one or more nodes.
 */
public class SyncThread extends Thread implements ModuleRunnableScheduler {

    /** Debug flag */
    private static final boolean DEBUG =
        CompilerProperties.getInstance().SYSTEM.SYNCTHREAD_DEBUG;

    /** Class representing a scheduled task. */
    private static class ScheduledTask implements Comparable<ScheduledTask>,
            Serializable, Cancellable {
        /**
         * Each uid comes from one SyncThread's counter, so two tasks compare equal only when they
         * are the same task.
         */
        private static final long serialVersionUID = -3474330061066482562L;
        private final long when;
        private final ModuleRunnable runnable;
        private volatile boolean enabled = true;
        private final int uid;

        /**
         * @param when
         * @param runnable
         * @param uid
         */
        public ScheduledTask(Timestamp when, ModuleRunnable runnable, int uid) {
            // Kept in milliseconds so it can be compared directly with module.getTargetTime() in
            // doRun.
            this.when = when.toMsecs();
            this.runnable = runnable;
            this.uid = uid;
        }

        /**
         * Check our enabled flag.
         * @return true if this task is enabled.
         */
        public boolean enabled() {
            return enabled;
        }

        /**
         * Cancel this task.
         * Note that the scheduler will drop this task when it
         * takes a look at it the next time through.
         *
         * @see com.melnodor.sb.Cancellable#cancel()
         */
        public void cancel() {
            // Only clears the flag; the task stays in scheduledTasks until doRun reaches it, and
            // then drops it instead of running it.
            enabled = false;
        }

        /**
         * Compare ourselves to another task and return -1 if we
         * sort before them, 0 if we are equal, 1 if they sort before us.
         */
        public int compareTo(ScheduledTask otherTask) {
            long other = otherTask.when;
            int ouid = otherTask.uid;
            if (when < other) return -1;
            // Equal due times are ordered by uid, so tasks due in the same millisecond run in the
            // order they were scheduled.
            if (when == other) return (uid < ouid) ? -1 :
                                      (uid == ouid) ? 0 : 1;
            return 1;
        }
    }


    /**
     * The runnable instance that the SyncThread will run.
     */
    public class SyncThreadRunnable implements Runnable {

        /**
         * Wraps one task in a transaction; checkExceptions runs after the task so that an
         * exception the module recorded during it fails this transaction.
         */
        private class SyncThreadRunTxn extends AbstractTransaction {
            final ModuleRunnable mr;

            SyncThreadRunTxn(String id, TransactionIsolationLevel isoLevel,
                        ModuleRunnable mr) {
                super(id, isoLevel);
                this.mr = mr;
            }

            @Override
            public void executeTaskImpl() throws StreamBaseException {
                mr.run();
                module.checkExceptions();
            }
        }

        // Used to step through our tasks.
        private int taskIndex = 0;

        void reset()
        {
            taskIndex = 0;
        }


        /**
         * True once shutdown is requested or every task in nextTasks has been taken, including
         * when nextTasks is empty.
         */
        boolean done()
        {
            return done || (taskIndex >= nextTasks.size());
        }


        // Run until all tasks are complete
        public void run() {
            while (!done()) {
                assert taskIndex >= 0 && nextTasks.size() >= taskIndex:
                    taskIndex+"|"+nextTasks.size();
                // taskIndex moves past the task before it runs, so a task that throws is not
                // retried.
                ModuleRunnable mr = nextTasks.get(taskIndex++);
                if (DEBUG) {
                    Msg.debug("SyncThread for {0} running {1}",
                        syncThreadPath, mr);
                }

                // Run it in a transactional wrapper.
                try {
                    new SyncThreadRunTxn("SyncThreadRunnable for module: " +
                               module.getPath().toString(), getTransactionIsolationLevel(), mr)
                    .executeTask();
                    // Counts only tasks that completed without throwing.
                    tasksExecuted++;
                }
                catch (Throwable t) {
                    // Any Throwable is reported to the main module as a SyncThreadException, and
                    // the loop goes on with the next task.
                    t = DtmUtils.checkForTransactionException(t);
                    Msg.error(t);
                    Msg.error("SyncThread exception caught in {0}: {1}",
                              syncThreadPath, t);
                    module.getMainModule().error(new SyncThreadException(mr, t));
                }

                if (DEBUG) {
                    Msg.debug("(done)");
                }

                // With this setting each call runs one task, so doRun releases and re-takes the
                // module lock between tasks.
                if (CompilerProperties.getInstance().SYSTEM.SYNCTHREAD_MODULE_LOCK_PER_TASK)
                {
                    // Exit the loop, release the lock, so that other SyncThreads
                    // can run concurrently.
                    break;
                }
            }

            // The batch is cleared only when fully consumed or on shutdown; after an early break,
            // the remaining tasks stay for the next call.
            if (done()) {
                nextTasks.clear();
            }
        }
    }


    /** The number of tasks we have run. */
    private int tasksExecuted = 0;
    /** Scheduled tasks. */
    private final PriorityQueue<ScheduledTask> scheduledTasks =
            new PriorityQueue<ScheduledTask>();
    /** The tasks that are to run. */
    private List<ModuleRunnable> tasks = new ArrayList<ModuleRunnable>();
    /** Tasks to run the next time we run, while <code>tasks</code> is being cleared. */
    private List<ModuleRunnable> nextTasks = new ArrayList<ModuleRunnable>();
    /** Lock for scheduling new tasks. */
    private Object lock = new Object();
    /** Are we done? */
    private volatile boolean done = false;

    /** The number of currently queued tasks. */
    private volatile int numTasks;
    /** Are we suspended? */
    private volatile boolean suspended = false;

    /** Module associated with us */
    private final ParallelModule module;
    /** Module's path */
    private final Path syncThreadPath;
    /** Next uid. */
    private int uid = 0;
    /**
     * Are we started yet?
     */
    private boolean threadStarted = false;

    /**
     * The thread is not started here; schedule() starts it once the module is started.
     */
    SyncThread(ParallelModule module, Path syncThreadPath) {
        this.module = module;
        this.syncThreadPath = syncThreadPath;
        if (module instanceof MainModule) {
            setName("Main module " + syncThreadPath);
        }
        else {
            setName("Module " + syncThreadPath);
        }
    }

    public TransactionIsolationLevel getTransactionIsolationLevel()
    {
        return module.getTransactionIsolationLevel();
    }

    /**
     * Suspend the sync thread
     * @return true iff the sync thread was already suspended
     */
    public boolean suspendSyncThread()
    {
        synchronized (lock) {
            // An already suspended thread is not notified again.
            if (suspended) return true;
            suspended = true;
            // Make sure it gets our notify and sees suspend.
            lock.notify();
            return false;
        }
    }


    /**
     * Resume the sync thread
     */
    public void resumeSyncThread()
    {
        synchronized (lock) {
            if (suspended) {
                suspended = false;
                // Resume the sync thread
                lock.notify();
            }
        }
    }

    /**
     * Signal {@link #run()} to return.
     */
    void shutdownAndJoin() {
        // Make sure the thread notices that we are done.
        synchronized (lock) {
            done = true;
            // Wake up the thread so it sees that we are done.
            lock.notify();
        }
        // The join is bounded by a timeout, so this may return while the thread is still running.
        Util.join(this, CompilerProperties.getInstance().SYSTEM.SYNCTHREAD_JOIN_TIMEOUT);
    }


    /**
     * Mark the thread as started.
     */
    @Override
    public void run() {
        try {
            // Set under the lock that schedule() holds while it checks threadStarted, so no
            // start() is attempted after this point.
            synchronized (lock) {
                threadStarted = true;
            }
            // Now we know that there is actually a thread running for this instance
            // and they can be notified.
            Msg.debug("{0}: Starting SyncThread with {1} tasks, nextTasks: {2}",
                      syncThreadPath, Integer.valueOf(scheduledTasks.size()), Integer.valueOf(nextTasks.size()));
            module.getEnv().registerThread(syncThreadPath + ": Queue handler");
            doRun();
        }
        finally {
            module.getEnv().unregisterThread();
            if (DEBUG)
                Msg.debug("SyncThread {0} done", syncThreadPath);
        }
    }

    /**
     * Actually run the main loop.  Split out so run() can clean up afterwards.
     */
    private void doRun()
    {
        long now = 0;
        SyncThreadRunnable syncThreadRunnable = new SyncThreadRunnable();

        while (true) {
            taskDebugMsgs();

            synchronized (lock) {
                if (done) return;

                // See there are any scheduled tasks ready to be run.
                // Promote any into the main task list.
                if (!scheduledTasks.isEmpty()) {
                    // The module's target time is the clock. Example: a head task due at 1500 with
                    // now at 1000 stays queued and gives a 500 ms wait below.
                    now = module.getTargetTime();
                    for (ScheduledTask st; 
                            (st = scheduledTasks.peek()) != null && 
                            st.when <= now;)
                    {
                        // Due tasks leave the queue whether or not they are enabled; only enabled
                        // ones run.
                        scheduledTasks.remove();
                        if (st.enabled()) {
                            tasks.add(st.runnable);
                        }
                    }
                }

                if (tasks.isEmpty()) {
                    try {
                        boolean isEmpty = true;
                        ScheduledTask st;
                        while ((st = scheduledTasks.peek()) != null) {
                            if (!st.enabled()) {
                                scheduledTasks.remove();
                                continue;
                            }
                            // All tasks due by now were promoted above, so the head is due after
                            // now and the timeout is at least 1. A zero timeout would make wait()
                            // block with no time limit.
                            long timeout = st.when - now;
                            if (DEBUG) {
                                Msg.debug("SyncThread for {0} waiting {1} msecs...",
                                          syncThreadPath, Long.valueOf(timeout));
                            }
                            // Woken by schedule(), resume or shutdown, or by the head task coming
                            // due; either way the outer loop re-evaluates.
                            lock.wait(timeout);
                            isEmpty = false;
                            break;
                        }
                        if (isEmpty) {
                            if (DEBUG) {
                                Msg.debug("SyncThread for {0} waiting...", syncThreadPath);
                            }
                            // Nothing is scheduled, so this waits only for a notify.
                            lock.wait();
                        }
                    }
                    catch (InterruptedException e) {
                        Msg.warn(e);
                        // Maybe we already asked to shutdown.
                        return;
                    }
                    // Loop through to ensure it was "got notify".
                    continue;
                }

                // Flip the lists
                List<ModuleRunnable> tmp = tasks;
                // The previous batch was fully drained before this point, so the new tasks list is
                // empty. schedule() can fill it while the batch runs outside the lock.
                tasks = nextTasks;
                nextTasks = tmp;
                // From here numTasks excludes the batch about to run.
                updateNumTasks();

                // If asked to suspend, let's do that here.
                while (!done && suspended)
                {
                    try {
                        if (DEBUG) {
                            Msg.debug("SyncThread is suspended; waiting");
                        }
                        // This is a bit of a compromise.  If run() just waits forever we'll hang
                        // our shutdown.  Waiting a second handles that sort of thing.  It won't
                        // break suspend/resume.
                        lock.wait(1000);
                    }
                    catch (InterruptedException e) {
                        Msg.error(e);
                        return;
                    }
                }
                // A shutdown during suspension returns without running the swapped batch.
                if (done) return;
            }

            // done is checked again outside the lock because shutdownAndJoin can set it as soon as
            // the lock is released.
            if (done) return;

            // Run the tasks until done.
            syncThreadRunnable.reset();
            // The module lock is held only while tasks run, and is re-taken for each pass of this
            // loop.
            while (!syncThreadRunnable.done()) {
                // Try to grab the module lock.
                ReentrantLock l = module.getLock();
                l.lock();
                try {
                    syncThreadRunnable.run();
                }
                finally {
                    l.unlock();
                }
            }
        }
    }

    /**
     * Write out debug messages that lay out pending tasks.
     * Only does something if Msg Debug-Level-2 messages are enabled.
     */
    private void taskDebugMsgs()
    {
        if (Msg.debug2()) {
            Msg.debug2("Running SyncThread for: {0} with {1} tasks, nextTasks: {2}",
                      getName(), String.valueOf(scheduledTasks.size()), String.valueOf(nextTasks.size()));
            for (ScheduledTask task: scheduledTasks) {
                String className = task.runnable.getClass().getName();
                Msg.debug2("Sched: {0}", className);
            }
            for (ModuleRunnable task: nextTasks) {
                String className = task.getClass().getName();
                Msg.debug2("Next: {0}", className);
            }
        }
    }


    private int getNumTasks()
    {
        // We could compute this if necessary.
        return numTasks;
    }


    private void updateNumTasks()
    {
        // Callers must hold lock, since tasks and scheduledTasks are read together.
        assert Thread.holdsLock(lock):Msg.format("Not holding lock for syncThread: {0}", getPath());
        numTasks = tasks.size() + scheduledTasks.size();
    }


    /**
     * Schedule the ModuleRunnable for immediate execution.
     * @param runnable the ModuleRunnable to schedule.
     */
    public final void schedule(ModuleRunnable runnable) {
        if (DEBUG)
            Msg.debug("Scheduling " + runnable);
        synchronized (lock) {
            tasks.add(runnable);
            updateNumTasks();
            // The thread starts lazily. Tasks queued before the module started wait until a later
            // schedule() call starts it.
            if (module.isStarted() && !threadStarted) {
                try {
                    start();
                }
                catch (IllegalThreadStateException e) {
                    // someone else beat us to it?
                }
            }
            // There is one waiting consumer, so notify() is enough.
            lock.notify();
        }
    }

    /**
     * Schedule a ModuleRunnable to be run at a certain time.
     * @param when the time at which to run the job
     * @param runnable the runner to schedule.
     */
    public final void schedule(Timestamp when, ModuleRunnable runnable) {
        scheduleCancellable(when, runnable);
    }


    public Cancellable scheduleCancellable(Timestamp when, ModuleRunnable runnable) {
        // Only timestamps of type 0 (TIMESTAMP) can be scheduled.
        if (when.getType() != 0) {
            throw new IllegalArgumentException("Provided timestamp not a TIMESTAMP, cannot schedule");
        }

        final int curUid;
        synchronized (lock) {
            // Taken under the lock because schedule calls can come from several threads; the order
            // of these calls decides ties between equal due times.
            curUid = uid;
            ++uid;
        }

        final ScheduledTask task = new ScheduledTask(when, runnable, curUid);

        // Add the task to the scheduled queue from this sync thread,
        // skipping it if it has been cancelled in the meantime.
        schedule(new ModuleRunnable() {
            // Runs on this sync thread, so only that thread adds to scheduledTasks. A task
            // cancelled before this runs is never queued.
            public void run() throws EvalException
            {
                if (task.enabled()) {
                    scheduledTasks.add(task);
                }
            }
        });
        // The handle can cancel the task either before or after it reaches scheduledTasks.
        return task;
    }

    /**
     * Create a stat record for ourselves.
     * @param snapshot our stat snapshot
     */
    void createStatSnapshot(StatSnapshot snapshot) throws TupleException {
        // Reports numTasks, which changes only on schedule() and on a batch swap.
        snapshot.addModuleStat("mtsq",
                               syncThreadPath.toString(),
                               getNumTasks());
    }

    /**
     * Get the scheduler status.
     * @return our status string.
     */
    public String schedulerStatus()
    {
        // Sizes are read without the lock, so the numbers may come from slightly different
        // moments.
        return Msg.format(
            "scheduler={0}; scheduledTasks={1}; tasks={2}; nextTasks={3}; tasksExecuted={4}",
            syncThreadPath, 
            Integer.valueOf(scheduledTasks.size()),
            Integer.valueOf(tasks.size()),
            Integer.valueOf(nextTasks.size()),
            Integer.valueOf(tasksExecuted)
        );
    }

    /**
     * @return the path of the thread.
     */
    public Path getPath()
    {
        return syncThreadPath;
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
