/*
 * Drives periodic generated code: start schedules run() on the module's default timer every
 * intervalMs, and each run reads the time service, advances nextDue, may drop a late tick, then
 * calls the Tick under the parallel root's lock and counts it. pause cancels the timer but leaves
 * the ticker restartable, while stop sets stopped so start and run do nothing afterwards. start,
 * pause, stop, getCount and the bookkeeping in run share state through this object's monitor; the
 * tick itself runs outside the monitor, under the region lock.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.runtime.exceptions.EvalException;

import java.util.concurrent.locks.Lock;

/**
 * Calls generated code at a fixed period by the module's clock (the time service: the wall clock
 * or a controlled one), on the module's timer, each call holding the lock of the module's
 * parallel region once the region has started (the Metronome operator; Heartbeat's idle
 * ticks). A call is given the clock's time. A tick late by a whole period or more is dropped when
 * dropDelayed is set; after maxTicks calls (when not negative) the ticker stops.
 */
public final class Ticker implements ModuleRunnable {
    /** The generated code called on each tick. */
    public interface Tick {
        /**
         * msecs is the time service's time read when run began, before waiting for the region
         * lock.
         */
        void tick(long msecs) throws EvalException;
    }

    private final Module module;
    private final long intervalMs;
    /**
     * Negative means no limit; zero means start never schedules anything.
     */
    private final long maxTicks;
    private final boolean dropDelayed;
    private final Tick tick;
    /**
     * Counts only ticks that reached the generated code without throwing; dropped ticks and ticks
     * skipped before the region started are not counted.
     */
    private long count;
    /**
     * The time the next tick is expected; set by start, advanced by run, and used to judge
     * lateness.
     */
    private long nextDue;
    /**
     * Non-null exactly while a timer is scheduled, which keeps start from scheduling twice.
     */
    private String timerId;
    /**
     * Volatile so run can check it without holding the monitor.
     */
    private volatile boolean stopped;

    public Ticker(Module module, long intervalMs, long maxTicks, boolean dropDelayed, Tick tick) {
        // A zero interval would also make the modulo in run divide by zero.
        if (intervalMs <= 0) {
            throw new IllegalArgumentException("A ticker's interval must be positive, not " + intervalMs + " ms");
        }
        this.module = module;
        this.intervalMs = intervalMs;
        this.maxTicks = maxTicks;
        this.dropDelayed = dropDelayed;
        this.tick = tick;
    }

    private long now() {
        return module.getTimeService().getTargetTime();
    }

    /** Starts ticking: the first tick comes one period from now. */
    public synchronized void start() {
        if (timerId != null || stopped || maxTicks == 0) {
            return;
        }
        // Restarting after pause resets the schedule, so the first tick after start is judged
        // against this new due time rather than the old one.
        nextDue = now() + intervalMs;
        timerId = module.getDefaultTimer().schedule(this, intervalMs, intervalMs);
    }

    /** Stops ticking until {@link #start()} is called again (the module is suspended). */
    public synchronized void pause() {
        if (timerId != null) {
            module.getDefaultTimer().cancelTimer(timerId);
            timerId = null;
        }
    }

    /** Stops ticking (for good). */
    public synchronized void stop() {
        stopped = true;
        if (timerId != null) {
            module.getDefaultTimer().cancelTimer(timerId);
            timerId = null;
        }
    }

    /** Null-safe {@link #pause()} for generated code (the ticker is made when the module starts). */
    public static void pauseIfAny(Ticker ticker) {
        if (ticker != null) {
            ticker.pause();
        }
    }

    /** Null-safe {@link #start()}. */
    public static void startIfAny(Ticker ticker) {
        if (ticker != null) {
            ticker.start();
        }
    }

    /** Null-safe {@link #stop()}. */
    public static void stopIfAny(Ticker ticker) {
        if (ticker != null) {
            ticker.stop();
        }
    }

    /** @return how many ticks were passed to the generated code */
    public synchronized long getCount() {
        return count;
    }

    /**
     * Called by the timer each period.
     */
    public void run() throws EvalException {
        if (stopped) {
            return;
        }
        long now = now();
        synchronized (this) {
            long due = nextDue;
            // Moves to the next period boundary after now, never less than one period after due.
            // With intervalMs 100 and due 1000: now 1030 gives max(1100, 1030 - 30 + 100) = 1100;
            // now 1250 gives max(1100, 1250 - 50 + 100) = 1300, skipping the missed boundaries
            // 1100 and 1200.
            nextDue = Math.max(due + intervalMs, now - (now - due) % intervalMs + intervalMs);
            // In the 1250 case 250 >= 100, so with dropDelayed the tick is skipped; the schedule
            // has already been advanced either way.
            if (dropDelayed && now - due >= intervalMs) {
                return;
            }
        }
        // The monitor is released before taking the region lock, so start, pause and stop are not
        // held up while a tick waits or runs.
        ParallelModule root = module.getParallelRoot();
        Lock lock = root.getLock();
        lock.lock();
        try {
            // stopped is checked again because stop may have run while this thread waited for the
            // lock; a false waitForStart also returns without counting.
            if (stopped || !root.waitForStart()) {
                return;
            }
            // Each tick advances the region's tuple id before the generated code runs.
            root.incrementTupleId();
            tick.tick(now);
        } finally {
            lock.unlock();
        }
        boolean last;
        synchronized (this) {
            count++;
            // With maxTicks 3, the third counted tick stops the ticker; stop is called only after
            // the region lock is released.
            last = maxTicks >= 0 && count >= maxTicks;
        }
        if (last) {
            stop();
        }
    }

    @Override
    public String toString() {
        return "Ticker[" + module.getPathString() + " every " + intervalMs + " ms, " + count + " ticks]";
    }
}
