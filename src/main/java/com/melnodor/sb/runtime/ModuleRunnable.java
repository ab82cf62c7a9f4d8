/*
 * A unit of work whose run may throw EvalException; MemoryStats' recalculation task is one
 * implementation.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.runtime.exceptions.EvalException;

/**
 * A unit of work run on a module's thread (a {@link SyncThread} of its parallel region): a
 * tuple, a timer firing, a start or stop task.
 */
public interface ModuleRunnable {
    void run() throws EvalException;
}
