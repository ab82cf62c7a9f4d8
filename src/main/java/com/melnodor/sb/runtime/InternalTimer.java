/*
 * Declares scheduling of module tasks by delay, by period or at an absolute time. Each scheduling
 * call returns an id string that the suspend, resume and cancel methods take.
 */
package com.melnodor.sb.runtime;

/**
 * Runs {@link ModuleRunnable}s after a delay, once or repeatedly. Each scheduled task has an id
 * (returned when scheduling) by which it can be suspended, resumed and cancelled.
 */
public interface InternalTimer {
    /** @return the path (name) of the timer */
    String getPath();

    /** Runs the task once at the given time (milliseconds since the epoch, by the timer's clock). */
    String scheduleOnceAt(ModuleRunnable runnable, long msecAtTimestamp);

    /** Runs the task once after delay milliseconds. */
    String scheduleOnce(ModuleRunnable runnable, long delay);

    /** Runs the task after delay milliseconds, then every interval milliseconds (once when interval is 0). */
    String schedule(ModuleRunnable runnable, long delay, long interval);

    /** Stops the task until {@link #resume(String)}; the rest of its current period is kept. */
    void suspend(String identifier);

    /**
     * Restarts a task stopped by suspend, going on with the time that was left when it was
     * suspended.
     */
    void resume(String identifier);

    /**
     * Removes the task with the given id from the timer.
     */
    void cancelTimer(String identifier);

    /** Cancels every task of the timer. */
    void cancelAll();
}
