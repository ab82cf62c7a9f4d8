/*
 * Represents a distance along an ordering field as an int, long, double or timestamp interval.
 * Each interval holds a boxed Number and a location. Intervals come from parsing text for a
 * required field type, from evaluating an expression at typecheck time, or from zero. They compare
 * by numeric value, turn back into a literal CValue through value(), and print as expression text
 * through toSQLRep. Timestamp intervals are kept as a count of seconds.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.Locale;

/**
 * A distance along an ordering field: a window size, a timeout, a sort slack. For an int, long
 * or double field it is a value of that type; for a timestamp field it is a time span, kept in
 * seconds ({@link TimestampInterval}).
 */
public abstract class Interval implements Comparable<Interval>, LocatedItem {

    private final Location location;
    private final CType type;
    /**
     * An Integer, Long or Double depending on the subclass; for timestamps it holds seconds.
     */
    private final Number value;

    protected Interval(LocatedItem loc, CType type, Number value) {
        // A null item becomes Location.NOWHERE.
        this.location = loc == null ? Location.NOWHERE : loc.getLocation();
        this.type = type;
        this.value = value;
    }

    /** A number of int steps (tuples, or int field values). */
    public static class IntInterval extends Interval {
        public IntInterval(LocatedItem loc, int value) {
            super(loc, CType.INT, Integer.valueOf(value));
        }

        public int getIntValue() {
            // Reads back the Integer that the constructor boxed.
            return number().intValue();
        }

        @Override
        public CValue value() {
            return new CIntValue(getLocation(), getIntValue());
        }
    }

    public static class LongInterval extends Interval {
        public LongInterval(LocatedItem loc, long value) {
            super(loc, CType.LONG, Long.valueOf(value));
        }

        public long getLongValue() {
            return number().longValue();
        }

        @Override
        public CValue value() {
            return new CLongValue(getLocation(), getLongValue());
        }

        @Override
        public String toSQLRep() {
            // Appends L so the text reads as a long literal; for example, 5 prints as "5L".
            return getLongValue() + "L";
        }
    }

    public static class DoubleInterval extends Interval {
        public DoubleInterval(LocatedItem loc, double value) {
            super(loc, CType.DOUBLE, Double.valueOf(value));
        }

        @Override
        public CValue value() {
            return new CDoubleValue(getLocation(), getDoubleValue());
        }
    }

    /** A time span of a number of seconds, for timestamp-ordered fields. */
    public static class TimestampInterval extends Interval {
        public TimestampInterval(LocatedItem loc, double seconds) {
            super(loc, CType.TIMESTAMP, Double.valueOf(seconds));
        }

        /** The span as an interval timestamp literal. */
        @Override
        public CValue value() {
            // Turns the stored seconds into an interval timestamp; for example, 90.0 becomes a
            // 90-second interval literal.
            return new CTimestampLiteralValue(getLocation(), Timestamp.secs(Timestamp.INTERVAL, getDoubleValue()));
        }

        @Override
        public String toSQLRep() {
            // Prints as a seconds call wrapping the stored number of seconds.
            return Msg.formatSourceCode("seconds({0})", getDoubleValue());
        }
    }

    public Location getLocation() {
        return location;
    }

    public CType type() {
        return type;
    }

    /** The interval as a literal of its type (an interval timestamp for timestamps). */
    public abstract CValue value();

    protected final Number number() {
        return value;
    }

    public double getDoubleValue() {
        return value.doubleValue();
    }

    /** The interval as expression text. */
    public String toSQLRep() {
        // Int and double intervals print as the boxed number's text, for example "3" or "2.5".
        return String.valueOf(value);
    }

    public int compareTo(Interval o) {
        // Compares by double value whatever the type, so an int 3 and a long 3 compare as 0.
        return Double.compare(getDoubleValue(), o.getDoubleValue());
    }

    @Override
    public boolean equals(Object o) {
        // The type must match too, so an int 3 and a long 3 compare as 0 yet are not equal.
        return o instanceof Interval && ((Interval) o).type.equals(type) && compareTo((Interval) o) == 0;
    }

    @Override
    public int hashCode() {
        // Hashes only the double value, so equal intervals always hash alike.
        return Double.hashCode(getDoubleValue());
    }

    @Override
    public String toString() {
        return toSQLRep();
    }

    /** True for the types an interval can be measured in: int, long, double and timestamp. */
    public static boolean isIntervalType(CType type) {
        // Decided by the underlying data type: the same four types that make and parse accept.
        DataType dt = type.getDataType();
        return dt == DataType.INT || dt == DataType.LONG || dt == DataType.DOUBLE || dt == DataType.TIMESTAMP;
    }

    public static boolean isIntervalType(Schema.Field field) {
        DataType dt = field.getDataType();
        return dt == DataType.INT || dt == DataType.LONG || dt == DataType.DOUBLE || dt == DataType.TIMESTAMP;
    }

    public static Interval zero(CType type) {
        // A zero of the given type with no location; any type that is not an interval type throws
        // IllegalArgumentException.
        return make(Location.NOWHERE, type, 0);
    }

    /**
     * The double is narrowed by a Java cast, so 2.9 becomes 2 for INT; TIMESTAMP keeps the value
     * as seconds.
     */
    private static Interval make(LocatedItem loc, CType type, double v) {
        switch (type.getDataType()) {
        case INT:
            return new IntInterval(loc, (int) v);
        case LONG:
            return new LongInterval(loc, (long) v);
        case DOUBLE:
            return new DoubleInterval(loc, v);
        case TIMESTAMP:
            return new TimestampInterval(loc, v);
        default:
            throw new IllegalArgumentException(Msg.format("{0} type cannot be used as interval value", type));
        }
    }

    public static Interval parse(CType type, LocatedString text) throws IntervalFormatException {
        // A null text gets a descriptor at NOWHERE and is then reported as missing.
        return parse(type, text, new ParseDescriptor(text == null ? Location.NOWHERE : text.getLocation()));
    }

    public static Interval parse(CType type, String text, ParseDescriptor desc) throws IntervalFormatException {
        return parse(type, LocatedString.wrap(text, desc.getLocation()), desc);
    }

    /**
     * Reads an interval for a field of the given type. Numeric types take a number of that type
     * (a whole number for int and long); timestamps take a number of seconds, optionally followed
     * by a unit (milliseconds, seconds, minutes, hours, days) or written as seconds(n) and the like.
     */
    public static Interval parse(CType type, LocatedString text, ParseDescriptor desc) throws IntervalFormatException {
        // Errors point at the text when it has a real location, and otherwise at the descriptor.
        LocatedItem loc = text != null && text.getLocation() != null && !text.getLocation().isNowhere() ? text : desc;
        // Null, empty and all-blank text are rejected before the type check.
        if (text == null || text.getString().trim().isEmpty())
            throw new IntervalFormatException(Msg.format("Missing interval for {0}", desc), loc);
        String s = text.getString().trim();
        if (!isIntervalType(type))
            throw new IntervalFormatException(Msg.format("{0} type cannot be used as interval value", type), loc);
        try {
            switch (type.getDataType()) {
            case INT:
                // Int accepts only whole numbers: "2.5" throws NumberFormatException, which
                // becomes an IntervalFormatException below.
                return new IntInterval(loc, Integer.parseInt(s));
            case LONG:
                // A trailing L or l is accepted for longs, so "100L" parses as 100.
                return new LongInterval(loc, Long.parseLong(s.endsWith("L") || s.endsWith("l") ? s.substring(0, s.length() - 1) : s));
            case DOUBLE:
                return new DoubleInterval(loc, Double.parseDouble(s));
            default:
                // Only TIMESTAMP reaches here, because non-interval types were rejected above.
                return new TimestampInterval(loc, parseSeconds(s));
            }
        } catch (NumberFormatException e) {
            // Every number parse failure, including a bad unit from parseSeconds, is reported as
            // an IntervalFormatException that keeps the cause.
            throw new IntervalFormatException(Msg.format("Invalid interval \"{0}\" for the required type {1} in {2}", s, type, desc), loc, e);
        }
    }

    private static double parseSeconds(String s) {
        // Brackets become spaces so that "minutes(5)" splits like "minutes 5"; case is ignored.
        String t = s.toLowerCase(Locale.ROOT).replace('(', ' ').replace(')', ' ').trim();
        String[] parts = t.split("\\s+");
        // A bare number is taken as seconds.
        if (parts.length == 1)
            return Double.parseDouble(parts[0]);
        if (parts.length != 2)
            throw new NumberFormatException(s);
        // "5 minutes" or "minutes(5)"
        String unit = Character.isDigit(parts[0].charAt(0)) || parts[0].charAt(0) == '.' || parts[0].charAt(0) == '-' ? parts[1] : parts[0];
        // The reference comparison works because unit is always one of the two array elements.
        double n = Double.parseDouble(unit == parts[1] ? parts[0] : parts[1]);
        // Units match by prefix, so "millisecond", "milliseconds" and "ms" all divide by 1000; for
        // example, "250 ms" gives 0.25. A lone "m" matches no unit and fails.
        if (unit.startsWith("millisecond") || unit.equals("ms"))
            return n / 1000.0;
        if (unit.startsWith("second") || unit.equals("s"))
            return n;
        if (unit.startsWith("minute"))
            return n * 60;
        if (unit.startsWith("hour"))
            return n * 3600;
        if (unit.startsWith("day"))
            return n * 86400;
        // An unknown unit throws NumberFormatException, which the caller turns into an
        // IntervalFormatException.
        throw new NumberFormatException(s);
    }

    /** The interval an expression of an interval type evaluates to (at typecheck time). */
    public static Interval parse(CExpr expr, Location loc, RuntimeEnv env) throws ExprException, EvalException {
        // Evaluates the expression now, in the given environment; a null result is rejected.
        Object v = expr.getCurrentValue(env);
        CType type = expr.getType();
        if (v == null)
            throw new IntervalFormatException(Msg.format("Interval \"{0}\" is null", expr.getStringRep()), loc);
        // Any timestamp value becomes a timestamp interval of its seconds, and this is checked
        // before the numeric type test.
        if (v instanceof Timestamp)
            return new TimestampInterval(loc, ((Timestamp) v).toSecs());
        if (!(v instanceof Number) || !isIntervalType(type))
            throw new IntervalFormatException(Msg.format("{0} type cannot be used as interval value", type), loc);
        // Longs are built from longValue directly, avoiding the double round trip in make, which
        // would lose digits for large values.
        if (type.getDataType() == DataType.LONG)
            return new LongInterval(loc, ((Number) v).longValue());
        // Int and double values go through make, which casts back to int for INT.
        return make(loc, type, ((Number) v).doubleValue());
    }
}
