/*
 * Describes a timer task as a Runnable carrying its id, its first delay and its period.
 */
package com.melnodor.sb.runtime;

/**
 * A task scheduled on an {@link InternalTimer}.
 */
public interface InternalTimerTask extends Runnable {
    String getId();

    /** @return the period in milliseconds, 0 for a one-shot task */
    long getInterval();

    /** @return the delay before the first run, in milliseconds */
    long getFirstDelay();
}
