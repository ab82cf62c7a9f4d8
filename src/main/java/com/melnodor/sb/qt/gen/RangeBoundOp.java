/*
 * Names the operation at each end of a key range. Each constant carries flags for which end it
 * belongs to and whether it includes an equal key, plus a display symbol. Two parsers build these
 * operations, one from application parameter text and one from relational expression classes.
 * RangeBound reads isEquality, isBeginEnd and isInclusive to decide how far the index key can
 * bound a range.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.expr.op.CRelExpr;
import com.melnodor.sb.util.LocatedString;

import java.util.EnumSet;

/**
 * The operation of one end of a key range: at the lower end equality (null-safe or not), greater
 * than (or equal), or the beginning of the index; at the upper end less than (or equal), the end
 * of the index, or NONE when the lower end is an equality.
 */
public enum RangeBoundOp {
    /**
     * The constructor arguments are (lower end, inclusive, symbol); the open ends and NONE count
     * as inclusive since they exclude no key at their end.
     */
    EQ(true, true, "=="),
    EQ_NOT_NULL(true, true, "==="),
    GT(true, false, ">"),
    GE(true, true, ">="),
    BEGIN(true, true, "begin"),
    LT(false, false, "<"),
    LE(false, true, "<="),
    END(false, true, "end"),
    NONE(false, true, "none");

    /** The operations allowed at the lower end of a range. */
    public static final EnumSet<RangeBoundOp> LOWER_OPS = EnumSet.of(EQ, EQ_NOT_NULL, GT, GE, BEGIN);
    /** The operations allowed at the upper end of a range. */
    public static final EnumSet<RangeBoundOp> UPPER_OPS = EnumSet.of(LT, LE, END, NONE);

    private final boolean lower;
    private final boolean inclusive;
    private final String symbol;

    RangeBoundOp(boolean lower, boolean inclusive, String symbol) {
        this.lower = lower;
        this.inclusive = inclusive;
        this.symbol = symbol;
    }

    public boolean isLower() {
        return lower;
    }

    /** @return whether a key equal to the bound is inside the range */
    public boolean isInclusive() {
        return inclusive;
    }

    /** @return whether the end is open (the beginning or end of the index, with no value) */
    public boolean isBeginEnd() {
        return this == BEGIN || this == END;
    }

    public boolean isEquality() {
        return this == EQ || this == EQ_NOT_NULL;
    }

    /** @return the operator as written in a query predicate, or null for the open ends */
    public String getSQLOp() {
        // NONE is grouped with the open ends because it carries no operator of its own.
        switch (this) {
        case BEGIN:
        case END:
        case NONE:
            return null;
        default:
            return symbol;
        }
    }

    public String getSymbol() {
        return symbol;
    }

    /**
     * @param value the operation as written in an application: a symbol (==, ===, >, >=, <, <=) or a
     * name (eq, eq_not_null, gt, ge, lt, le, begin, end, none), in any case; empty means NONE
     * @return the operation, or null when the value is none of these
     */
    public static RangeBoundOp fromParamValue(LocatedString value) {
        // Null and blank values both mean NONE, and surrounding spaces are ignored.
        String v = value == null ? "" : value.getString().trim();
        if (v.isEmpty()) {
            return NONE;
        }
        for (RangeBoundOp op : values()) {
            // Symbols must match exactly, while names ignore case and accept hyphens for
            // underscores, so "EQ-NOT-NULL" gives EQ_NOT_NULL; BEGIN and END match either way
            // because their symbol equals their name.
            if (op.symbol.equals(v) || op.name().equalsIgnoreCase(v.replace('-', '_'))) {
                return op;
            }
        }
        // A single "=" is no constant's symbol, so it is mapped to EQ explicitly after the loop.
        if (v.equals("=")) {
            return EQ;
        }
        return null;
    }

    /**
     * @return the range operation of a relational expression with the key field on its left
     * (t.x > c gives GT), or null for expressions that bound no range
     */
    public static RangeBoundOp fromCExprClass(Class<?> clazz) {
        // Classes are compared exactly, so a subclass of these gives null, and so does an equality
        // expression.
        if (clazz == CRelExpr.GreaterThan.class) {
            return GT;
        }
        if (clazz == CRelExpr.GreaterThanOrEqual.class) {
            return GE;
        }
        if (clazz == CRelExpr.LessThan.class) {
            return LT;
        }
        if (clazz == CRelExpr.LessThanOrEqual.class) {
            return LE;
        }
        return null;
    }
}
