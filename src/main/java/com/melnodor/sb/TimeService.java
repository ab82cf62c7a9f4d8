package com.melnodor.sb;

import java.util.concurrent.TimeUnit;

/**
 * The clock of a server: the wall clock, or a clock that applications move themselves (for
 * tests and replays). Its time is the "target time" that now() and timers use.
 */
public interface TimeService {
    /** The current time, in milliseconds since the epoch. */
    long getTargetTime();

    /** Moves the clock forward. */
    void advanceBy(long timeAdvance, TimeUnit timeUnit) throws StreamBaseException;

    /** Moves the clock to the given time (milliseconds since the epoch). */
    void advanceTo(long targetTimeMsec) throws StreamBaseException;

    /** The absolute time the given amount after the current time. */
    Timestamp getFutureTimestamp(long targetAdvance, TimeUnit timeUnit);
}
