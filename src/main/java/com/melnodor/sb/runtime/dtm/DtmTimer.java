package com.melnodor.sb.runtime.dtm;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.annotation.ByReference;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.Managed;
import com.lanbeto.platform.swtimer.TimerNotifier;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.runtime.InternalTimer;
import com.melnodor.sb.runtime.InternalTimerTask;
import com.melnodor.sb.runtime.ModuleRunnable;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A timer which is backed by DTM. This is partition aware.
 */
@Managed
public class DtmTimer extends TransactionalMemory implements InternalTimer {

    /** The task which will be run asynch at periodic intervals */
    @Key(name="ByIdentifier", 
        unique=true, ordered=false, mutable=false, fields={"m_identifier"})
    private static class ManagedTimerTask extends TimerNotifier implements InternalTimerTask {

        // INITIALIZED exists only before the first schedule. SCHEDULED means a platform timer is
        // active under m_timerIdentifier. SUSPENDED means the platform timer has been cancelled
        // but the task is kept.
        private enum State {
            INITIALIZED,
            SCHEDULED,
            SUSPENDED
        }

        /**
         * Construct a task which will be executed at some periodic interval.
         * @param path The timers path (not unique)
         * @param partition The partition or "__none_"
         * @param runnable The task which has the run method for executing user
         *                 visible logic
         * @param lock a lock to acquire around the timerNotify
         * @param delay The delay before the task is run
         * @param interval The interval
         */
        private ManagedTimerTask(String path, 
                                String partition,
                                ModuleRunnable runnable, 
                                Optional<Lock> lock,
                                long delay, 
                                long interval) {
            // Delay and interval are milliseconds. An interval of 0 marks a one-shot task.
            assert delay >= 0L : delay;
            assert interval >= 0L : interval;
            assert runnable != null;
            m_path = path;
            m_runnable = runnable;
            m_interval = interval;
            m_startDelay = delay;
            m_state = State.INITIALIZED;
            m_lock = lock;
            // The task's own reference string is the identifier returned to callers and the value
            // get(identifier) looks up.
            m_identifier = ManagedObject.objectToReference(this);
        }

        /** Get the timers identifer (INTERNAL) */
        @Override public String getId() {
            return m_identifier;
        }
        
        /** Get the interval (INTERNAL) */
        @Override public long getInterval() {
            return m_interval;
        }

        /** Get the next delay */
        @Override public long getFirstDelay() {
            return m_startDelay;
        }
        
        /** 
         * Called by the timer notifier when the library has a task to execute.
         * @throws StreamBaseRuntimeException If the runnable raises an EvalException
         */
        @Override
        public void timerNotify(String id, Object object) {
            // The platform hands back the task itself as the notification object.
            assert object instanceof ManagedTimerTask : this;

            ManagedTimerTask task = (ManagedTimerTask) object;
            assert task.equals(this) : object + ":" + this;
            assert getState() == State.SCHEDULED;
            // Only the first part of a delay longer than a platform timer takes has passed
            if (m_remainingDelay != 0L) {
                startOneShot(m_remainingDelay);
                return;
            }
            task.log("Running");
            
            // The lock is copied to a local because cancelTask deletes this object inside the try.
            // The finally block must not read fields of a deleted object.
            Optional<Lock> lock = m_lock;
            if (lock.isPresent()) {
                lock.get().lock();
            }
            
            try {
                // Call the user task
                run();

                // run() throws on an EvalException, which skips every step below but still
                // releases the lock.
                if (isOneShot()) {
                    // No more work scheduled as we are a one shot.
                    // After this runs, we should be deleted.
                    cancelTask();
                } else if (needsMakeUpTime()) {
                    // The one-shot that covered the start delay or the make-up time is replaced by
                    // a recurring timer. The state is set to SUSPENDED so the SCHEDULED assert in
                    // scheduleRecurringTask holds. hasRun() is now true, so that call goes
                    // straight to the recurring branch.
                    cancel(m_timerIdentifier);
                    clearMakeUpTime();
                    m_state = State.SUSPENDED;
                    scheduleRecurringTask();
                } 
                // Otherwise this is a recurring task and will continue to 
                // run into perpetuity.
            } finally {
                if (lock.isPresent()) {
                    lock.get().unlock();
                }
            }
        }

        /**
         * Execute the given task and set the next run time.
         */
        @Override
        public void run() {
            try {
                m_runnable.run();
                // The next run is recorded only after the runnable succeeds.
                setNextRun();
            } catch (EvalException e) {
                throw new StreamBaseRuntimeException(e.getLocalizedMessage(), e);
            }
        }

        private State getState() {
            return m_state;
        }
        
        private boolean hasRun() {
            // -1 means the task has not run yet.
            return m_nextRun != -1L;
        }
        
        private void suspend() {
            assert m_state == State.SCHEDULED : this;
            cancel(m_timerIdentifier);
            m_state = State.SUSPENDED;
            // The remaining time is saved for resume. For example, a task due in 300 ms resumes as
            // a 300 ms one-shot, then switches back to recurring. A remaining time of 0 counts as
            // no make-up, so the task resumes straight as recurring.
            m_makeUpTime = getTimeRemaining();
            log("Suspended");
        }
        
        private void resume() {
            assert getState() == State.SUSPENDED;
            log("Resuming");
            
            // A one shot, or a task with a make-up time, is rescheduled as a one shot;
            // otherwise the task goes back to recurring.
            if (isOneShot() || needsMakeUpTime()) {
                // A one-shot task with no make-up time restarts with its original first delay.
                scheduleOneShotTask();
            } else {
                scheduleRecurringTask();
            }
        }

        /** enforce the rule that we can only cancel a task which is scheduled */
        private void cancelTask() {
            assert getState() == State.SCHEDULED;
            cancel(m_timerIdentifier);
            log("Canceled");
            // The task is deleted, so later lookups by its identifier find nothing.
            ManagedObject.delete(this);
        }

        /** Time until the next run, or the interval if the task has never run */
        private long getTimeRemaining() {
            // A task that has never run reports its full interval, regardless of its start delay.
            long timeRemaining = (m_nextRun == -1) 
                    ? getInterval() 
                        : (m_nextRun - System.currentTimeMillis());
            assert timeRemaining >= 0L : this;
            return timeRemaining;
        }

        /** Set the next time this runnable should execute. This is a periodic task so just add the interval */
        private void setNextRun() {
            // For example, interval 1000 at time 5000 gives 6000. A one-shot task gets the current
            // time.
            m_nextRun = System.currentTimeMillis() + m_interval;
        }

        /** Private helper to log */
        private void log(String prefix) {
            _LOGGER.debug("{} task {} delay {} make-up {} interval {}",
                         prefix, getId(), getFirstDelay(), m_makeUpTime, isOneShot() ? "ONE_SHOT" : getInterval());
        }

        /** True iff this is a one-shot task */
        private boolean isOneShot() {
            return getInterval() == 0L;
        }
        
        /** True iff we need to set a make-up delay for our startup */
        private boolean needsMakeUpTime() {
            // Zero means no make-up time is pending.
            return m_makeUpTime != 0L;
        }
        
        /** Clear the make-up time saved during suspend */
        private void clearMakeUpTime() {
            m_makeUpTime = 0L;
        }

        /** Schedule a one-shot task. This can be a new task registered via {@code scheduleOnce(...)} or a 
         *  task that has been resumed which had a make-up time.
         *  @return Get the unique task ID for this task
         */
        private String scheduleOneShotTask() {
            assert getInterval() == 0L || needsMakeUpTime()  : this;
            assert getState() != State.SCHEDULED : this;

            // Make-up time takes priority over the first delay.
            final long startDelay = needsMakeUpTime() ? m_makeUpTime : getFirstDelay();
            startOneShot(startDelay);
            m_state = State.SCHEDULED;
            log("Scheduled one-shot");
            return m_identifier;
        }

        /**
         * Starts the platform's one-shot timer, which takes int milliseconds: a longer delay is
         * waited out in parts of Integer.MAX_VALUE ms, timerNotify starting the next part.
         */
        private void startOneShot(long delay) {
            m_remainingDelay = Math.max(delay - Integer.MAX_VALUE, 0L);
            m_timerIdentifier = highResolutionStartOneShot((int) Math.min(delay, Integer.MAX_VALUE), this);
        }

        /** Schedule a recurring task. This can be a new task registerd via {@code schedule(...)} or
         *  or a task which need to run for a one-shot task then move to recurring.
         *  @return The unique task ID for this task
         */
        private String scheduleRecurringTask() {
            assert getInterval() != 0L : this;
            assert getState() != State.SCHEDULED : this;
            
            // For example, delay 500 and interval 1000 give a first run after 1500 ms, then a run
            // every 1000 ms.
            if (!hasRun() && getFirstDelay() != 0L) {
                // We're just being scheduled for the first run and we have a delay,
                // this becomes a one shot for the start delay plus the interval.
                //
                // After the first run, we will be scheduled again for a make-up which will 
                // at that time fall into the normal logic
                m_makeUpTime = getFirstDelay() + getInterval();
                scheduleOneShotTask();
                return m_identifier;
            }

            // Otherwise schedule as recurring
            m_timerIdentifier = highResolutionStartRecurring((int) getInterval(), this);
            m_state = State.SCHEDULED;
            log("Scheduled recurring");
            return m_identifier;
        }

        /**
         * Private helper to get a particular task
         * @param identifier The identifer of the task (INTERNAL)
         * @return The task, if found
         */
        private static Optional<ManagedTimerTask> get(final String identifier) {
            assert identifier != null;
            KeyManager<ManagedTimerTask> km = new KeyManager<>();
            KeyQuery<ManagedTimerTask> kq = km.createKeyQuery(ManagedTimerTask.class, "ByIdentifier");
            KeyFieldValueList kfvl = new KeyFieldValueList();
            kfvl.add("m_identifier", identifier);
            kq.defineQuery(kfvl);
            
            // ByIdentifier is unique, so there is at most one match. A cancelled task yields an
            // empty Optional.
            ManagedTimerTask task = kq.getSingleResult(LockMode.READLOCK);
            return Optional.ofNullable(task);
        }

        private String getPath() {
            return m_path;
        }

        /** A readable description of the task */
        @Override
        public String toString() {
            return "ManagedTimerTask [m_interval=" + m_interval + ", m_nextRun=" + m_nextRun + ", m_identifier=" + m_identifier
                    + ", m_timerIdentifier=" + m_timerIdentifier + ", m_state=" + m_state + ", m_startDelay=" + m_startDelay
                    + ", m_makeUpTime=" + m_makeUpTime + ", m_runnable=" + m_runnable + "]";
        }

        private final long m_interval;
        private long m_nextRun = -1L;
        private final String m_identifier;
        private String m_timerIdentifier = "";
        private State m_state;
        private final long m_startDelay;
        private long m_makeUpTime = 0L; // milliseconds to use for next start
        private long m_remainingDelay = 0L; // milliseconds still to wait once the one-shot timer fires

        private final String m_path;

        @ByReference private final ModuleRunnable m_runnable;
        @ByReference private final Optional<Lock> m_lock;
    }

    private final String m_path;
    private final String m_partition;
    /**
     * The lock is held by reference and applies to every task this timer schedules afterwards.
     */
    @ByReference private Optional<Lock> m_lock;
    /**
     * The counter increments once per scheduled task, giving task paths "t.0", "t.1" and so on for
     * timer path "t".
     */
    private long m_counter = 0L;

    /** 
      * Construct a new DTM timer
      * @param path The path
      * @param partition The partition name or "__none_"
      */
    public DtmTimer(String path, String partition) {
        // A null lock means timerNotify runs without locking.
        this(path, partition, null);
    }
    
    private DtmTimer(String path, String partition, Lock lock) {
        super(path, partition);
        m_path = path;
        m_partition = partition;
        m_lock = Optional.ofNullable(lock);
    }
    
    /**
     * Get or create the timer at this path. 
     * @param path The unique path of the timer
     * @param partition the name of the partition the timer is on, or "__none_"
     * @param lock the lock to acquire for all timerNotifier calls
     * @return A timer instance
     */
    public static DtmTimer getOrCreate(String path, String partition, Lock lock) {
        Optional<DtmTimer> timer = TransactionalMemory.<DtmTimer>getMemory(DtmTimer.class, path, LockMode.WRITELOCK);
        if (timer.isPresent()) {
            // An existing timer takes the caller's lock and keeps its original partition.
            timer.get().m_lock = Optional.ofNullable(lock);
            return timer.get();
        }
        return new DtmTimer(path, partition, lock);
    }

    /**
     * Cancel all timer tasks and then delete the timer
     * @param dtmTimer The timer to delete
     */
    public static void delete(DtmTimer dtmTimer) {
        // Tasks are cancelled and deleted before the timer itself.
        cancelAndRemoveAllTasks(dtmTimer.m_path);
        TransactionalMemory.delete(dtmTimer);
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override public void cancelTimer(String identifier) {
        Optional<ManagedTimerTask> task = ManagedTimerTask.get(identifier);
        // With assertions off, an unknown identifier makes get() throw NoSuchElementException.
        assert task.isPresent() : identifier;
        task.get().cancelTask();
    }

    @Override
    public String getPath() {
        return m_path;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return m_path;
    }
    
    /** {@inheritDoc} */
    @Override
    public String scheduleOnceAt(final ModuleRunnable runnable, final long msecAtTimestamp) {
        final long msecUntilTimestamp = msecAtTimestamp - System.currentTimeMillis();
        // Timestamps in the past are clamped to a delay of 0, so the task runs as soon as
        // possible.
        return scheduleOnce(runnable, msecUntilTimestamp >= 0L ? msecUntilTimestamp : 0L);
    }

    /**
     * Schedule a one-shot task
     * @param delay The time to wait before running the task
     */
    @Override
    public String scheduleOnce(ModuleRunnable runnable, final long delay) {
        final ManagedTimerTask task = new ManagedTimerTask(getUniquePath(), m_partition, runnable, m_lock, delay, 0);
        // The returned value is the task identifier, not the platform timer identifier.
        return task.scheduleOneShotTask();
    }

    /** Schedule a recurring task */
    @Override
    public String schedule(final ModuleRunnable runnable, final long delay, final long interval) {
        final ManagedTimerTask task = new ManagedTimerTask(getUniquePath(), m_partition, runnable, m_lock, delay, interval);
        return task.scheduleRecurringTask();
    }

    /**
     * Get a potentially unique path for a new task, made from the timer path and a counter.
     * 
     * @return A potentially unique path name
     */
    private String getUniquePath() {
        return m_path + "." + Long.toString(m_counter++);
    }

    /**
     * Cancel all tasks associated with this timer
     */
    @Override
    public void cancelAll() {
        cancelAndRemoveAllTasks(m_path);
    }

    /**
     * Suspend this timer object.
     * 
     * @param identifier The unique identifer of the timer to suspend 
     */
    @Override
    public void suspend(String identifier) {
        Optional<ManagedTimerTask> task = ManagedTimerTask.get(identifier);
        assert task.isPresent() : identifier;
        task.get().suspend();
    }

    /**
     * Resume this timer by scheduling it again, using any make-up time saved when it was suspended.
     * 
     * @param identifier The unique identifer of the timer to resume 
     */
    @Override
    public void resume(String identifier) {
        Optional<ManagedTimerTask> task = ManagedTimerTask.get(identifier);
        assert task.isPresent() : identifier;
        task.get().resume();
    }
    
    /**
     * Remove all tasks associated with this timer path
     * @param path The timer path
     */
    private static void cancelAndRemoveAllTasks(String path) {
        // Every task of every timer is scanned, and tasks are matched by path prefix. The trailing
        // "." keeps timer "a" from matching task "ab.0" of timer "ab".
        for (ManagedTimerTask task : ManagedObject.extent(ManagedTimerTask.class, LockMode.READLOCK)) {
            if (task.getPath().startsWith(path + ".")) {
                task.cancelTask();
            } else {
                task.log("Skipping cancelation (" + path + ")");
            }
        }
    }

    private static final Logger _LOGGER = LoggerFactory.getLogger(DtmTimer.class);
}
