/*
 * Sits between the producers of work and a parallel region. Tasks enter through the three schedule
 * methods, and queues read the region's path, lock, tuple counter, memory figures and isolation
 * level. checkExceptions has a default that does nothing, so an implementation that does not
 * record task errors need not override it, and callers may call it whatever the implementation.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Cancellable;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.client.internal.TransactionIsolationLevel;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Path;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs {@link ModuleRunnable}s on the threads of a parallel region, now or at a given time, and
 * tells the queues feeding the region what they need of it (its lock, tuple ids, memory).
 */
public interface ModuleRunnableScheduler {
    /** Runs the task as soon as possible, after the tasks already scheduled. */
    void schedule(ModuleRunnable runnable);

    /** Runs the task at the given time (by the region's time service). */
    void schedule(Timestamp when, ModuleRunnable runnable);

    /** Like {@link #schedule(Timestamp, ModuleRunnable)}, returning a handle that can cancel it. */
    Cancellable scheduleCancellable(Timestamp when, ModuleRunnable runnable);

    Path getPath();

    /** @return the lock the region's work runs under */
    ReentrantLock getLock();

    /** Counts one more tuple processed by the region; @return the new count */
    long incrementTupleId();

    MemoryStats getMemoryStats();

    TransactionIsolationLevel getTransactionIsolationLevel();

    /** Rethrows an error a task of the region raised, if any. */
    default void checkExceptions() throws EvalException {
    }
}
