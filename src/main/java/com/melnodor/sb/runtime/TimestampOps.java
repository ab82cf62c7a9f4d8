/*
 * Static entry points that let generated code and functions work with timestamps as longs, each
 * delegating to Timestamp's encode, getType, toMsecs or fromString and turning parse errors into
 * EvalException.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Timestamp;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.runtime.exceptions.EvalException;

/**
 * Timestamp operations on the long form of timestamps (see {@link Timestamp#encode}) that
 * generated code and the functions use: making, taking apart and parsing timestamps.
 */
public final class TimestampOps {
    /**
     * Only static methods; never instantiated.
     */
    private TimestampOps() {
    }

    /** @return the long form of a timestamp of the given type (0 absolute, 1 interval) and milliseconds */
    public static long Timestamp_msecs(long type, long msecs) {
        // type is passed to encode unchanged; the two variants below fix it to ABSOLUTE or
        // INTERVAL.
        return Timestamp.encode(type, msecs);
    }

    /** @return the long form of the absolute time msecs milliseconds after the epoch */
    public static long Timestamp_msecs_absolute(long msecs) {
        return Timestamp.encode(Timestamp.ABSOLUTE, msecs);
    }

    /** @return the long form of the interval of msecs milliseconds */
    public static long Timestamp_msecs_interval(long msecs) {
        return Timestamp.encode(Timestamp.INTERVAL, msecs);
    }

    /** @return the type (0 absolute, 1 interval) of a timestamp in long form */
    public static long Timestamp_getType(long value) {
        return Timestamp.getType(value);
    }

    /** @return the milliseconds of a timestamp in long form */
    public static long Timestamp_toMsecs(long value) {
        return Timestamp.toMsecs(value);
    }

    /** @return the current wall-clock time in long form */
    public static long Timestamp_now_default() {
        // Reads System.currentTimeMillis directly, not the module's time service, so a controlled
        // clock does not affect it.
        return Timestamp.encode(Timestamp.ABSOLUTE, System.currentTimeMillis());
    }

    /**
     * @return the long form of the timestamp written in s (an absolute time, in the local time
     * zone unless one is given, or an interval)
     * @throws EvalException when s is no timestamp
     */
    public static long parse(String s) throws EvalException {
        try {
            return Timestamp.fromString(s).getValue();
        } catch (TupleException e) {
            // The TupleException's message and the exception itself become the EvalException's
            // message and cause, so callers of generated code see one exception type.
            throw new EvalException(e.getMessage(), e);
        }
    }
}
