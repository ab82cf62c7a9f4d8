/*
 * Models a timestamp value as milliseconds plus an absolute-or-interval flag, and converts it to
 * and from a one-long encoding, Date, seconds and text. All factories go through the private
 * constructor, which accepts only types 0 and 1. Arithmetic keeps the type rules given in the
 * method comments and rounds to whole milliseconds; compareTo, equals and hashCode all use both
 * fields. Text uses SimpleDateFormat for absolute times and hand-built forms for intervals, and
 * fromString tries the absolute pattern, then the interval pattern, then a plain number of
 * seconds.
 */
package com.melnodor.sb;

import java.io.Serializable;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A timestamp value: either an absolute time (milliseconds since the epoch, type 0) or an
 * interval (a length of time in milliseconds, type 1). Immutable.
 * <p>
 * Tuples and generated code hold a timestamp as one long, its {@link #getValue() value}: the
 * milliseconds shifted left by one bit, with the type in the low bit. {@link #setValue(long)}
 * makes a Timestamp back from that long.
 * <p>
 * Text forms: an absolute time is written "yyyy-MM-dd HH:mm:ss.SSSZ" in the local zone and read
 * from "yyyy-MM-dd[( |T)HH:mm[:ss[.SSS]]][Z|+hhmm|+hh:mm]" (local zone when none is given); an
 * interval is written "[-][D day(s) ]HH:mm:ss.SSS" and read from that form or from a plain
 * number of seconds.
 */
public final class Timestamp implements Serializable, Comparable<Timestamp> {
    private static final long serialVersionUID = 1L;

    /** The type of an absolute time. */
    public static final long ABSOLUTE = 0;
    /** The type of an interval. */
    public static final long INTERVAL = 1;

    private static final long MS_PER_DAY = 24L * 60 * 60 * 1000;

    private final long msecs;
    private final boolean interval;

    private Timestamp(long type, long msecs) {
        if (type != ABSOLUTE && type != INTERVAL)
            throw new IllegalArgumentException("Bad timestamp type " + type);
        this.msecs = msecs;
        this.interval = type == INTERVAL;
    }

    // ------------------------------------------------------------ factories

    /** A timestamp of the given type (0 absolute, 1 interval) of the given milliseconds. */
    public static Timestamp msecs(long type, long msecs) {
        return new Timestamp(type, msecs);
    }

    /** A timestamp of the given type of the given seconds, rounded to the millisecond. */
    public static Timestamp secs(long type, double secs) {
        // For example, secs(INTERVAL, 0.0015) gives Math.round(1.5), which is 2 ms.
        return new Timestamp(type, Math.round(secs * 1000.0));
    }

    /** The current time. */
    public static Timestamp now() {
        return new Timestamp(ABSOLUTE, System.currentTimeMillis());
    }

    /** The absolute time of the given date. */
    public static Timestamp fromDate(Date d) {
        return new Timestamp(ABSOLUTE, d.getTime());
    }

    /** The timestamp whose {@link #getValue() value} is v. */
    public static Timestamp setValue(long v) {
        // getType masks to the low bit, so any long gives a valid type and the constructor never
        // throws here.
        return new Timestamp(getType(v), toMsecs(v));
    }

    // ------------------------------------------------------------ the long form

    /** The long form of a timestamp of the given type and milliseconds. */
    public static long encode(long type, long msecs) {
        // For example, absolute 1000 ms gives 2000 and interval 1000 ms gives 2001; the shift
        // drops the top bit, so only milliseconds within the 63-bit range round-trip.
        return (msecs << 1) | (type & 1);
    }

    /** The type (0 absolute, 1 interval) of a timestamp in long form. */
    public static long getType(long value) {
        return value & 1;
    }

    /** The milliseconds of a timestamp in long form. */
    public static long toMsecs(long value) {
        // The arithmetic shift keeps the sign: interval -3 ms encodes as -5, and -5 >> 1 is -3
        // again.
        return value >> 1;
    }

    // ------------------------------------------------------------ accessors

    /** This timestamp in long form. */
    public long getValue() {
        return encode(getType(), msecs);
    }

    public long getType() {
        return interval ? INTERVAL : ABSOLUTE;
    }

    public boolean isInterval() {
        return interval;
    }

    public boolean isAbsolute() {
        return !interval;
    }

    public long toMsecs() {
        return msecs;
    }

    public double toSecs() {
        return msecs / 1000.0;
    }

    public Date toDate() {
        return new Date(msecs);
    }

    // ------------------------------------------------------------ arithmetic

    /**
     * The sum: an absolute time plus an interval is an absolute time, two intervals give an
     * interval. Two absolute times cannot be added.
     */
    public Timestamp add(Timestamp o) {
        if (!interval && !o.interval)
            throw new IllegalArgumentException("Cannot add two absolute timestamps");
        // Absolute plus interval, in either order, is absolute; only interval plus interval stays
        // an interval.
        return new Timestamp(interval && o.interval ? INTERVAL : ABSOLUTE, msecs + o.msecs);
    }

    /**
     * The difference: absolute minus absolute is the interval between them, absolute minus interval
     * an absolute time, interval minus interval an interval. An absolute time cannot be taken from
     * an interval.
     */
    public Timestamp subtract(Timestamp o) {
        if (interval && !o.interval)
            throw new IllegalArgumentException("Cannot subtract an absolute timestamp from an interval");
        // For example, absolute 5000 minus absolute 2000 is interval 3000, and absolute 5000 minus
        // interval 2000 is absolute 3000.
        long type = (!interval && o.interval) ? ABSOLUTE : INTERVAL;
        return new Timestamp(type, msecs - o.msecs);
    }

    /** An interval times a factor. */
    public Timestamp multiply(double factor) {
        checkInterval("multiply");
        // Rounded to the millisecond: a 1000 ms interval times 0.0015 gives 2 ms.
        return new Timestamp(INTERVAL, Math.round(msecs * factor));
    }

    /** An interval divided by a factor. */
    public Timestamp divide(double divisor) {
        checkInterval("divide");
        // Also true for -0.0, so both zeros are rejected before the division.
        if (divisor == 0)
            throw new ArithmeticException("Division of an interval by zero");
        return new Timestamp(INTERVAL, Math.round(msecs / divisor));
    }

    /**
     * How many times the interval o goes into this interval, or into the time since the epoch of
     * this absolute time (a time window's openings are counted so).
     */
    public double divide(Timestamp o) {
        if (o.msecs == 0)
            throw new ArithmeticException("Division by a zero interval");
        // For example, 90000 ms over 60000 ms gives 1.5.
        return (double) msecs / o.msecs;
    }

    private void checkInterval(String op) {
        if (!interval)
            throw new IllegalArgumentException("Cannot " + op + " an absolute timestamp");
    }

    // ------------------------------------------------------------ comparison

    /** Orders by milliseconds; at equal milliseconds an absolute time comes first. */
    @Override
    public int compareTo(Timestamp o) {
        int c = Long.compare(msecs, o.msecs);
        return c != 0 ? c : Boolean.compare(interval, o.interval);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Timestamp))
            return false;
        Timestamp t = (Timestamp) o;
        return msecs == t.msecs && interval == t.interval;
    }

    @Override
    public int hashCode() {
        // Hashes the long form, which holds both fields, so it matches equals.
        return Long.hashCode(getValue());
    }

    // ------------------------------------------------------------ text

    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss.SSSZ";

    @Override
    public String toString() {
        return interval ? formatInterval(msecs) : format(msecs, null);
    }

    /** The text of this timestamp in the given zone (absolute times only; null is the local zone). */
    public String toString(TimeZone tz) {
        return interval ? formatInterval(msecs) : format(msecs, tz);
    }

    /** The text of this timestamp, with the zone offset of absolute times when withZone is set. */
    public String toString(boolean withZone) {
        if (withZone || interval)
            return toString();
        // Uses FORMAT without its last character, the Z, so the text carries no offset; the local
        // zone applies.
        return new SimpleDateFormat(FORMAT.substring(0, FORMAT.length() - 1)).format(new Date(msecs));
    }

    private static String format(long ms, TimeZone tz) {
        SimpleDateFormat f = new SimpleDateFormat(FORMAT);
        f.setLenient(false);
        if (tz != null)
            f.setTimeZone(tz);
        return f.format(new Date(ms));
    }

    private static String formatInterval(long ms) {
        StringBuilder sb = new StringBuilder();
        // The sign is written once up front, and the rest works on the magnitude.
        if (ms < 0) {
            sb.append('-');
            ms = -ms;
        }
        long days = ms / MS_PER_DAY;
        // Days are removed first, so the hours field stays under 24: -90061001 ms prints "-1 day
        // 01:01:01.001".
        ms %= MS_PER_DAY;
        if (days != 0)
            sb.append(days).append(days == 1 ? " day " : " days ");
        long h = ms / 3600000, m = ms / 60000 % 60, s = ms / 1000 % 60, f = ms % 1000;
        sb.append(String.format("%02d:%02d:%02d.%03d", h, m, s, f));
        return sb.toString();
    }

    /**
     * Matches the text toString writes, an offset such as +0100 included, so absolute times read
     * back. Seconds can appear only after minutes, and up to nine fraction digits are accepted.
     */
    private static final Pattern ABS = Pattern.compile(
        "(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[ T](\\d{1,2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d{1,9}))?)?)?\\s*(Z|[+-]\\d{2}:?\\d{2})?");
    /**
     * Accepts the text formatInterval writes, such as "-2 days 03:00:00.000"; hours are not
     * limited to 23 here.
     */
    private static final Pattern IVL = Pattern.compile(
        "(-)?(?:(\\d+)\\s+days?\\s+)?(\\d+):(\\d{2}):(\\d{2})(?:\\.(\\d{1,9}))?");

    /**
     * Reads a timestamp from text in one of the forms of the class comment: an absolute time in
     * the local zone unless a zone is given, or an interval.
     */
    public static Timestamp fromString(String s) throws TupleException {
        return fromString(s, null);
    }

    /** Like {@link #fromString(String)}, with absolute times without a zone read in tz. */
    public static Timestamp fromString(String s, TimeZone tz) throws TupleException {
        if (s == null)
            throw new TupleException("Cannot read a timestamp from null");
        String t = s.trim();
        Matcher m = ABS.matcher(t);
        // The absolute form is tried first; text such as "10:30" matches neither pattern and
        // reaches the seconds fallback, which rejects it.
        if (m.matches()) {
            String zone = m.group(8);
            TimeZone z = zone == null ? (tz == null ? TimeZone.getDefault() : tz)
                : TimeZone.getTimeZone(zone.equals("Z") ? "GMT" : "GMT" + zone.substring(0, 3) + ":" + zone.substring(zone.length() - 2));
            StringBuilder norm = new StringBuilder();
            // An absent hour, minutes or seconds defaults to 0, so one pattern parses every
            // accepted shape; the fraction is left out and added afterwards.
            norm.append(m.group(1)).append('-').append(m.group(2)).append('-').append(m.group(3)).append(' ')
                .append(m.group(4) == null ? "0" : m.group(4)).append(':')
                .append(m.group(5) == null ? "00" : m.group(5)).append(':')
                .append(m.group(6) == null ? "00" : m.group(6));
            SimpleDateFormat f = new SimpleDateFormat("yyyy-M-d H:mm:ss");
            f.setLenient(false);
            f.setTimeZone(z);
            ParsePosition pp = new ParsePosition(0);
            Date d = f.parse(norm.toString(), pp);
            // Non-lenient parsing rejects out-of-range fields such as month 13, and the index
            // check rejects any text left over after the parse.
            if (d == null || pp.getIndex() != norm.length())
                throw new TupleException("Bad timestamp \"" + s + "\"");
            // The fraction is added to the parsed instant, so it does not depend on the zone.
            return new Timestamp(ABSOLUTE, d.getTime() + fraction(m.group(7)));
        }
        m = IVL.matcher(t);
        if (m.matches()) {
            long ms = (m.group(2) == null ? 0 : Long.parseLong(m.group(2))) * MS_PER_DAY
                + Long.parseLong(m.group(3)) * 3600000 + Long.parseLong(m.group(4)) * 60000
                + Long.parseLong(m.group(5)) * 1000 + fraction(m.group(6));
            // The sign applies to the whole sum, days included.
            return new Timestamp(INTERVAL, m.group(1) != null ? -ms : ms);
        }
        try {
            // A plain number is read as seconds of interval: "1.5" gives 1500 ms.
            return secs(INTERVAL, Double.parseDouble(t));
        } catch (NumberFormatException e) {
            throw new TupleException("Bad timestamp \"" + s + "\": expected yyyy-MM-dd HH:mm:ss.SSS[Z] or an interval");
        }
    }

    private static long fraction(String digits) {
        if (digits == null)
            return 0;
        // Pads to at least three digits and keeps three, so "5" is 500 ms, "12" is 120 ms and
        // "123456" is cut to 123 ms.
        String d = (digits + "00").substring(0, 3);
        return Long.parseLong(d);
    }
}
