/*
 * Decides when a Heartbeat operator emits heartbeats. Data times arrive through beforeData and the
 * module's clock through onClock. Both move a single lastBeat forward under the object's lock and
 * call the Tick once for each period boundary crossed. The first time seen only fixes the phase,
 * so no backlog of past heartbeats is sent.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.runtime.exceptions.EvalException;

/**
 * The pacing of a Heartbeat operator: heartbeats fall on the multiples of the period (by the
 * clock of the data, the heartbeat field of the tuples, and of the module when no data comes).
 * Before a data tuple with time t is passed on, a heartbeat is sent for every multiple b of the
 * period with lastBeat &lt; b &lt;= t that has not been sent; when the module's clock reaches b +
 * slack without data past b, the heartbeat for b is sent too. Heartbeats never go backwards.
 * The heartbeats are handed to generated code through a {@link Ticker.Tick}.
 */
public final class HeartbeatClock {
    private final long periodMs;
    private final long slackMs;
    private final Ticker.Tick beat;
    /** The time of the last heartbeat sent, or Long.MIN_VALUE before the first data or clock time. */
    private long lastBeat = Long.MIN_VALUE;

    public HeartbeatClock(long periodMs, long slackMs, Ticker.Tick beat) {
        if (periodMs <= 0) {
            throw new IllegalArgumentException("A heartbeat period must be positive, not " + periodMs + " ms");
        }
        this.periodMs = periodMs;
        // A negative slack is taken as 0, so the clock then beats as soon as it reaches a
        // boundary.
        this.slackMs = Math.max(0, slackMs);
        this.beat = beat;
    }

    public long getPeriod() {
        return periodMs;
    }

    public long getSlack() {
        return slackMs;
    }

    /** @return the time of the last heartbeat sent (Long.MIN_VALUE when none) */
    public synchronized long getLastBeat() {
        return lastBeat;
    }

    /** @return the greatest multiple of the period not after t */
    private long floor(long t) {
        // floorDiv rounds toward negative infinity, so with a 1000 ms period a time of -1 gives
        // -1000, not 0.
        return Math.floorDiv(t, periodMs) * periodMs;
    }

    /** Sends the heartbeats up to (and including) the multiple of the period not after t. */
    private void beatUpTo(long t) throws EvalException {
        long last = floor(t);
        if (lastBeat == Long.MIN_VALUE) {
            // the first time seen only sets the phase; no heartbeat for the past
            lastBeat = last < t ? last : last - periodMs;
            if (last < t) {
                return;
            }
        }
        for (long b = lastBeat + periodMs; b <= last; b += periodMs) {
            lastBeat = b;
            beat.tick(b);
        }
    }

    /** Called with the heartbeat field's time (milliseconds) of a data tuple before it is sent on. */
    public synchronized void beforeData(long msecs) throws EvalException {
        beatUpTo(msecs);
    }

    /** Called on each tick of the module's clock (milliseconds). */
    public synchronized void onClock(long msecs) throws EvalException {
        if (lastBeat == Long.MIN_VALUE) {
            // The phase comes from the clock less slack, e.g. msecs 5300 with slack 500 gives
            // floor(4800) = 4000.
            lastBeat = floor(msecs - slackMs);
            return;
        }
        beatUpTo(msecs - slackMs);
    }
}
