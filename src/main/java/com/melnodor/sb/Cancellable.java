package com.melnodor.sb;

/**
 * Something scheduled that can be called off before it runs.
 */
public interface Cancellable {
    /** Stops the task from running; a task already run or cancelled is not affected. */
    void cancel();
}
