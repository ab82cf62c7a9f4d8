/*
 * Holds tuples back for a set time. delay either emits a tuple at once or schedules a copy on the
 * module's default timer and records the timer id. When the timer fires, send takes the parallel
 * region's lock, waits for the region to start, bumps the tuple id and emits. stop sets the
 * stopped flag first, then cancels every recorded timer. A timer that fires anyway finds stopped
 * set and drops its tuple.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Timestamp;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;

/**
 * Holds tuples back for a while (the Delay operator): each tuple is copied and handed back to the
 * generated code ({@link Emit}) once its delay has passed by the module's clock, on the module's
 * timer, holding the lock of the module's parallel region. A tuple with no delay (zero, negative
 * or null) goes out at once.
 */
public final class Delayer {
    /** The generated code sending a delayed tuple on. */
    public interface Emit {
        void emit(DataClassBase row) throws EvalException;
    }

    private final Module module;
    private final Emit emit;
    /**
     * Ids of scheduled timers that have not fired yet, used by getPendingCount and stop.
     */
    private final Set<String> pending = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Volatile, because timer threads read it without the module lock.
     */
    private volatile boolean stopped;

    public Delayer(Module module, Emit emit) {
        this.module = module;
        this.emit = emit;
    }

    /**
     * @param delay a timestamp interval, or a number of seconds, or null
     * @return the delay in milliseconds (0 for null or negative)
     */
    public static long toMillis(Object delay) {
        long ms;
        if (delay == null) {
            ms = 0;
        } else if (delay instanceof Timestamp) {
            // For example, a 2.5-second interval becomes 2500 ms.
            ms = ((Timestamp) delay).toMsecs();
        } else if (delay instanceof Number) {
            // Numbers are seconds, rounded to the nearest millisecond: 1.5 gives 1500 and 0.0004
            // gives 0.
            ms = Math.round(((Number) delay).doubleValue() * 1000.0);
        } else {
            throw new IllegalArgumentException("Not a delay: " + delay);
        }
        // Negative results become 0, so -2 seconds means no delay.
        return Math.max(0, ms);
    }

    /** @return a copy of the row (the caller may reuse the row it passed) */
    private static DataClassBase copy(DataClassBase row) throws EvalException {
        try {
            // Fails with EvalException if the row cannot be cloned.
            return row.clone();
        } catch (CloneNotSupportedException e) {
            throw new EvalException(e);
        }
    }

    /** Sends row on after delayMs milliseconds (at once when delayMs is 0). Called under the module lock. */
    public void delay(DataClassBase row, long delayMs) throws EvalException {
        if (stopped) {
            return;
        }
        // No delay means the original row is emitted on the caller's thread, with no copy and no
        // timer.
        if (delayMs <= 0) {
            emit.emit(row);
            return;
        }
        // Copied because the caller may change or reuse row after this returns.
        final DataClassBase copy = copy(row);
        // A one-element holder lets the callback read the timer id, which is known only after
        // scheduling.
        final String[] id = new String[1];
        // Holding the holder's monitor until the id is added means a timer firing at once blocks
        // in its own synchronized block. Its remove then runs after the add and does not leave a
        // stale id.
        synchronized (id) {
            id[0] = module.getDefaultTimer().scheduleOnce(new ModuleRunnable() {
                public void run() throws EvalException {
                    synchronized (id) {
                        pending.remove(id[0]);
                    }
                    send(copy);
                }
            }, delayMs);
            pending.add(id[0]);
        }
    }

    private void send(DataClassBase row) throws EvalException {
        if (stopped) {
            return;
        }
        ParallelModule root = module.getParallelRoot();
        // The timer thread runs outside the region's lock, so it takes that lock before emitting,
        // as code running under the module lock would already hold it.
        Lock lock = root.getLock();
        lock.lock();
        try {
            // stopped is checked again under the lock because stop may have run while waiting for
            // it. If the region has not started, the tuple is dropped.
            if (stopped || !root.waitForStart()) {
                return;
            }
            // The region's tuple id is advanced before the delayed tuple is emitted.
            root.incrementTupleId();
            emit.emit(row);
        } finally {
            lock.unlock();
        }
    }

    /** @return how many tuples are waiting */
    public int getPendingCount() {
        return pending.size();
    }

    /** Drops the waiting tuples (module shutdown). */
    public void stop() {
        // Set before cancelling, so a timer that fires meanwhile drops its tuple in send.
        stopped = true;
        String[] ids;
        // The ids are copied and cleared while holding the set's own lock, which is the lock its
        // synchronized wrapper uses. Timers are then cancelled outside it.
        synchronized (pending) {
            ids = pending.toArray(new String[pending.size()]);
            pending.clear();
        }
        for (String id : ids) {
            try {
                module.getDefaultTimer().cancelTimer(id);
            } catch (RuntimeException e) {
                // A timer that cannot be cancelled is only logged at debug level, and the
                // remaining ones are still cancelled.
                Msg.debug(e);
            }
        }
    }

    /** Null-safe {@link #stop()} for generated code. */
    public static void stopIfAny(Delayer delayer) {
        if (delayer != null) {
            delayer.stop();
        }
    }
}
