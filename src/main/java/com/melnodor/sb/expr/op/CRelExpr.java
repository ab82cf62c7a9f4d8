/*
 * Comparison nodes. Each subclass supplies its operator text, a precedence, a direct test for
 * evaluating now, a generated comparison for compiled code, and three fixed answers for the null
 * cases. Both the evaluation path and the code-generation path deal with nulls before comparing.
 * Normally any null gives a null result. With nullAsValue set, null is an ordinary value that
 * sorts first, and the subclass constants give the answer. flip swaps the operands and mirrors the
 * operator, and createIdentityVersion turns nullAsValue on. copyWithDifferentChildren keeps the
 * flag, so rewritten trees keep their null handling.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * A comparison of two values of the same type (the operator table coerces them first). The
 * result is a boolean, null when either side is null, except for "===" ({@link CNulSafeEqual}),
 * which holds when both sides are null and is false when only one is. In the identity version
 * used for index scans, null is a value that sorts before all others.
 */
public abstract class CRelExpr extends CBinaryExpr {

    private final String op;
    /**
     * When true, null compares as a value ordered before all others instead of making the result
     * null.
     */
    private final boolean nullAsValue;

    protected CRelExpr(Location loc, AggregateExpr left, AggregateExpr right, String op, double precedence, boolean nullAsValue) {
        super(loc, CType.BOOL, left, right, precedence);
        this.op = op;
        this.nullAsValue = nullAsValue;
    }

    public String getOp() {
        return op;
    }

    /** The same comparison with its sides swapped: a &lt; b becomes b &gt; a. */
    public abstract CRelExpr flip();

    /** This comparison with null ordered as a value, the way an index orders it. */
    public abstract CRelExpr createIdentityVersion();

    /** The comparison of left and right values known not to be null. */
    protected abstract Expr compare(CValue left, CValue right, GenerationContext genCtxt);

    protected final boolean isNullAsValue() {
        return nullAsValue;
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        CValue left = getLeftChild().calculate(genCtxt);
        CValue right = getRightChild().calculate(genCtxt);
        // The result starts as a null boolean. When nullAsValue is off and either side is null, no
        // branch assigns it, so null is the result.
        CVarDecl res = new CVarDecl(CType.BOOL, CG.unique("compared"), genCtxt, CType.BOOL.createNullValue());
        // compare is generated only inside this branch, so subclass code may assume both values
        // are present.
        GenerationContext nonNull = genCtxt.startIf(Op.AND(Op.NOT(left.nullExpr()), Op.NOT(right.nullExpr())));
        res.assignFrom(nonNull, CType.BOOL.fromExternalExpression(nonNull, compare(left, right, nonNull)));
        // With nullAsValue the chain gains two more branches: both sides null, then exactly one
        // side null.
        if (nullAsValue) {
            // both null: as compareNullToNull; one null: it sorts first
            GenerationContext bothNull = nonNull.addElseIf(Op.AND(left.nullExpr(), right.nullExpr()));
            res.assignFrom(bothNull, CValue.literal(compareNullToNull()));
            GenerationContext oneNull = bothNull.addElse();
            res.assignFrom(oneNull, CType.BOOL.fromExternalExpression(oneNull,
                    Op.TERNARY(left.nullExpr(), CG.literal(compareNullToValue()), CG.literal(compareValueToNull()))));
            // The chain is ended from its last branch, which here is the else.
            oneNull.endIf();
        } else {
            nonNull.endIf();
        }
        return res;
    }

    @Override
    protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
        Object l = getLeftChild().getCurrentValue(env);
        Object r = getRightChild().getCurrentValue(env);
        // This mirrors the generated code: with nullAsValue off, any null operand yields null
        // without calling test.
        if (l == null || r == null) {
            if (!nullAsValue)
                return null;
            // Example: for >= with both sides null the result is compareNullToNull, which is true;
            // for null >= 3 it is compareNullToValue, which is false.
            return l == null && r == null ? compareNullToNull() : l == null ? compareNullToValue() : compareValueToNull();
        }
        return test(l, r);
    }

    /** The comparison of two non-null values, computed directly. */
    protected abstract boolean test(Object l, Object r);

    /** The order of two non-null values of the same type. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected static int order(Object l, Object r) {
        // Numbers of different classes, such as Integer 3 and Long 3, compare by double value and
        // give 0 here. compareTo across those classes would throw a ClassCastException. Numbers of
        // the same class use their own compareTo.
        if (l instanceof Number && r instanceof Number && !(l.getClass().equals(r.getClass())))
            return Double.compare(((Number) l).doubleValue(), ((Number) r).doubleValue());
        if (l instanceof java.util.List && r instanceof java.util.List) {
            // element by element (null first), then the shorter list first
            java.util.List<?> a = (java.util.List<?>) l, b = (java.util.List<?>) r;
            // Example: [1, null] against [1, 2] is equal at index 0, and at index 1 the null sorts
            // first, so the result is -1. [1, 2] against [1, 2, 0] ties on the common prefix, and
            // the size comparison gives -1.
            for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
                Object x = a.get(i), y = b.get(i);
                // A null element sorts before any value, and two null elements tie, so the loop
                // moves on to the next index.
                int c = x == null || y == null ? (x == null ? (y == null ? 0 : -1) : 1) : order(x, y);
                if (c != 0)
                    return c;
            }
            return Integer.compare(a.size(), b.size());
        }
        // Any other value must be Comparable with the other operand's class, or this cast or call
        // throws.
        return ((Comparable) l).compareTo(r);
    }

    /** The result for null op null in the identity version. */
    protected abstract boolean compareNullToNull();

    /** The result for null op value (null sorts first). */
    protected abstract boolean compareNullToValue();

    /** The result for value op null. */
    protected abstract boolean compareValueToNull();

    /** The sign of left compared to right, as an int expression. */
    protected static Expr compareTo(CValue left, CValue right, GenerationContext genCtxt) {
        // The left value's type builds the comparison, so both operands must be of that type.
        return left.getType().compareToExpr(left, right, genCtxt);
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }

    @Override
    protected String getStringRepImpl() {
        return printChild(0) + " " + op + " " + printChild(1);
    }

    @Override
    public boolean exprEquals(com.melnodor.sb.expr.TypedExpr o) {
        // Class and flag must both match, so a plain == and its identity version are different
        // expressions even with the same children.
        return o != null && o.getClass() == getClass() && ((CRelExpr) o).nullAsValue == nullAsValue && super.exprEquals(o);
    }

    public static class Equal extends CRelExpr {
        /**
         * Equality goes through equals, not order, so the two values are equal only when their
         * equals method says so.
         */
        @Override protected boolean test(Object l, Object r) { return l.equals(r); }

        public Equal(Location loc, AggregateExpr left, AggregateExpr right) {
            this(loc, left, right, false);
        }

        /**
         * Package-private, so only the identity, flip and copy paths can set nullAsValue.
         */
        Equal(Location loc, AggregateExpr left, AggregateExpr right, boolean nullAsValue) {
            // The precedences used in this file are 50 for != and 55 for == and ===. The ordering
            // operators use 60.
            super(loc, left, right, "==", 55, nullAsValue);
        }

        /**
         * Equality is symmetric, so flipping only swaps the children.
         */
        @Override public CRelExpr flip() { return new Equal(getLocation(), getRightChild(), getLeftChild(), isNullAsValue()); }
        @Override public CRelExpr createIdentityVersion() { return new Equal(getLocation(), getLeftChild(), getRightChild(), true); }
        @Override protected Expr compare(CValue l, CValue r, GenerationContext g) { return l.equalsExpr(r, g); }
        /**
         * In the identity version null == null holds, and null against any value is false.
         */
        @Override protected boolean compareNullToNull() { return true; }
        @Override protected boolean compareNullToValue() { return false; }
        @Override protected boolean compareValueToNull() { return false; }
        @Override public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> c) throws ExprException {
            return new Equal(getLocation(), c.get(0), c.get(1), isNullAsValue());
        }
    }

    /** "a === b": equality where null equals null. */
    public static class CNulSafeEqual extends CRelExpr {
        @Override protected boolean test(Object l, Object r) { return l.equals(r); }

        public CNulSafeEqual(Location loc, AggregateExpr left, AggregateExpr right) {
            // The flag is always on, so null operands never make the result null.
            super(loc, left, right, "===", 55, true);
        }

        @Override public CRelExpr flip() { return new CNulSafeEqual(getLocation(), getRightChild(), getLeftChild()); }
        /**
         * The flag is already set, so this node serves as its own identity version.
         */
        @Override public CRelExpr createIdentityVersion() { return this; }
        @Override protected Expr compare(CValue l, CValue r, GenerationContext g) { return l.equalsExpr(r, g); }
        @Override protected boolean compareNullToNull() { return true; }
        @Override protected boolean compareNullToValue() { return false; }
        @Override protected boolean compareValueToNull() { return false; }
        @Override public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> c) throws ExprException {
            return new CNulSafeEqual(getLocation(), c.get(0), c.get(1));
        }
    }

    public static class NotEqual extends CRelExpr {
        @Override protected boolean test(Object l, Object r) { return !l.equals(r); }

        public NotEqual(Location loc, AggregateExpr left, AggregateExpr right) {
            this(loc, left, right, false);
        }

        NotEqual(Location loc, AggregateExpr left, AggregateExpr right, boolean nullAsValue) {
            super(loc, left, right, "!=", 50, nullAsValue);
        }

        @Override public CRelExpr flip() { return new NotEqual(getLocation(), getRightChild(), getLeftChild(), isNullAsValue()); }
        @Override public CRelExpr createIdentityVersion() { return new NotEqual(getLocation(), getLeftChild(), getRightChild(), true); }
        /**
         * Generated as the negation of the type's equality expression, matching !equals in test.
         */
        @Override protected Expr compare(CValue l, CValue r, GenerationContext g) { return Op.NOT(l.equalsExpr(r, g)); }
        /**
         * These are the opposite of Equal's answers: two nulls are not unequal, and one null is
         * unequal to a value.
         */
        @Override protected boolean compareNullToNull() { return false; }
        @Override protected boolean compareNullToValue() { return true; }
        @Override protected boolean compareValueToNull() { return true; }
        @Override public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> c) throws ExprException {
            return new NotEqual(getLocation(), c.get(0), c.get(1), isNullAsValue());
        }
    }

    public static class LessThan extends CRelExpr {
        @Override protected boolean test(Object l, Object r) { return order(l, r) < 0; }

        public LessThan(Location loc, AggregateExpr left, AggregateExpr right) {
            this(loc, left, right, false);
        }

        LessThan(Location loc, AggregateExpr left, AggregateExpr right, boolean nullAsValue) {
            super(loc, left, right, "<", 60, nullAsValue);
        }

        /**
         * a < b is rewritten as b > a, keeping the null flag.
         */
        @Override public CRelExpr flip() { return new GreaterThan(getLocation(), getRightChild(), getLeftChild(), isNullAsValue()); }
        @Override public CRelExpr createIdentityVersion() { return new LessThan(getLocation(), getLeftChild(), getRightChild(), true); }
        @Override protected Expr compare(CValue l, CValue r, GenerationContext g) { return Op.LT_0(compareTo(l, r, g)); }
        @Override protected boolean compareNullToNull() { return false; }
        /**
         * null < x is true because null sorts first, while null < null is false because the two
         * tie.
         */
        @Override protected boolean compareNullToValue() { return true; }
        @Override protected boolean compareValueToNull() { return false; }
        @Override public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> c) throws ExprException {
            return new LessThan(getLocation(), c.get(0), c.get(1), isNullAsValue());
        }
    }

    public static class LessThanOrEqual extends CRelExpr {
        @Override protected boolean test(Object l, Object r) { return order(l, r) <= 0; }

        public LessThanOrEqual(Location loc, AggregateExpr left, AggregateExpr right) {
            this(loc, left, right, false);
        }

        LessThanOrEqual(Location loc, AggregateExpr left, AggregateExpr right, boolean nullAsValue) {
            super(loc, left, right, "<=", 60, nullAsValue);
        }

        /**
         * a <= b becomes b >= a.
         */
        @Override public CRelExpr flip() { return new GreaterThanOrEqual(getLocation(), getRightChild(), getLeftChild(), isNullAsValue()); }
        @Override public CRelExpr createIdentityVersion() { return new LessThanOrEqual(getLocation(), getLeftChild(), getRightChild(), true); }
        @Override protected Expr compare(CValue l, CValue r, GenerationContext g) { return Op.LTE(compareTo(l, r, g), CG.INT_0); }
        /**
         * null <= null holds because the two nulls tie in this ordering.
         */
        @Override protected boolean compareNullToNull() { return true; }
        @Override protected boolean compareNullToValue() { return true; }
        @Override protected boolean compareValueToNull() { return false; }
        @Override public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> c) throws ExprException {
            return new LessThanOrEqual(getLocation(), c.get(0), c.get(1), isNullAsValue());
        }
    }

    public static class GreaterThan extends CRelExpr {
        @Override protected boolean test(Object l, Object r) { return order(l, r) > 0; }

        public GreaterThan(Location loc, AggregateExpr left, AggregateExpr right) {
            this(loc, left, right, false);
        }

        GreaterThan(Location loc, AggregateExpr left, AggregateExpr right, boolean nullAsValue) {
            super(loc, left, right, ">", 60, nullAsValue);
        }

        /**
         * a > b becomes b < a.
         */
        @Override public CRelExpr flip() { return new LessThan(getLocation(), getRightChild(), getLeftChild(), isNullAsValue()); }
        @Override public CRelExpr createIdentityVersion() { return new GreaterThan(getLocation(), getLeftChild(), getRightChild(), true); }
        @Override protected Expr compare(CValue l, CValue r, GenerationContext g) { return Op.GT_0(compareTo(l, r, g)); }
        @Override protected boolean compareNullToNull() { return false; }
        /**
         * Null sorts first, so null > x is false, and x > null on the next line is true.
         */
        @Override protected boolean compareNullToValue() { return false; }
        @Override protected boolean compareValueToNull() { return true; }
        @Override public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> c) throws ExprException {
            return new GreaterThan(getLocation(), c.get(0), c.get(1), isNullAsValue());
        }
    }

    public static class GreaterThanOrEqual extends CRelExpr {
        @Override protected boolean test(Object l, Object r) { return order(l, r) >= 0; }

        public GreaterThanOrEqual(Location loc, AggregateExpr left, AggregateExpr right) {
            this(loc, left, right, false);
        }

        GreaterThanOrEqual(Location loc, AggregateExpr left, AggregateExpr right, boolean nullAsValue) {
            super(loc, left, right, ">=", 60, nullAsValue);
        }

        /**
         * a >= b becomes b <= a.
         */
        @Override public CRelExpr flip() { return new LessThanOrEqual(getLocation(), getRightChild(), getLeftChild(), isNullAsValue()); }
        @Override public CRelExpr createIdentityVersion() { return new GreaterThanOrEqual(getLocation(), getLeftChild(), getRightChild(), true); }
        @Override protected Expr compare(CValue l, CValue r, GenerationContext g) { return Op.GTE(compareTo(l, r, g), CG.INT_0); }
        /**
         * null >= null holds since they tie, and null >= x is false since null sorts first.
         */
        @Override protected boolean compareNullToNull() { return true; }
        @Override protected boolean compareNullToValue() { return false; }
        @Override protected boolean compareValueToNull() { return true; }
        @Override public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> c) throws ExprException {
            return new GreaterThanOrEqual(getLocation(), c.get(0), c.get(1), isNullAsValue());
        }
    }
}
