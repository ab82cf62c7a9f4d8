package com.melnodor.sb.runtime;

import com.melnodor.sb.Cancellable;
import com.melnodor.sb.Timestamp;

/**
 * Runs {@link ModuleRunnable}s on the threads of a parallel region, now or at a given time.
 */
public interface ModuleRunnableScheduler {
    /** Runs the task as soon as possible, after the tasks already scheduled. */
    void schedule(ModuleRunnable runnable);

    /** Runs the task at the given time (by the region's time service). */
    void schedule(Timestamp when, ModuleRunnable runnable);

    /** Like {@link #schedule(Timestamp, ModuleRunnable)}, returning a handle that can cancel it. */
    Cancellable scheduleCancellable(Timestamp when, ModuleRunnable runnable);
}
