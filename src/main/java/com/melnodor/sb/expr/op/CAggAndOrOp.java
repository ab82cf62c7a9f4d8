/*
 * Defines the andall and orall operators and the aggregate they create. Each of the two shared
 * instances accepts exactly one bool argument and builds an AndOrAgg, whose state is a tuple of
 * counts of true, false and null inputs. Rows add to or take from those counts through expression
 * strings, and two partial states combine by merging them. The result expression then turns the
 * three counts into the three-valued answer.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CTupleValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.functions.aggregate.BasicAgg;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * The bool aggregates andall(b) and orall(b), with SQL's three-valued logic: andall is false if
 * any value is false, else null if any is null, else true; orall is true if any value is true,
 * else null if any is null, else false. Both are null over no rows.
 */
public final class CAggAndOrOp extends COp {

    /**
     * These are the only instances, since the constructor is private; each passes its name and
     * flag on to every aggregate it builds.
     */
    public static final CAggAndOrOp AND = new CAggAndOrOp("andall", true);
    public static final CAggAndOrOp OR = new CAggAndOrOp("orall", false);

    private final String name;
    private final boolean isAnd;

    private CAggAndOrOp(String name, boolean isAnd) {
        this.name = name;
        this.isAnd = isAnd;
    }

    @Override
    protected String getFunctionName() {
        return name;
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        // Zero is an exact fit. Any other number of arguments, or a non-bool argument, scores
        // Long.MAX_VALUE, the score these operators give for no fit.
        return args.length == 1 && CType.BOOL.equals(args[0].getType()) ? 0 : Long.MAX_VALUE;
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        return new AndOrAgg(name, isAnd, loc, args[0]);
    }

    /** The aggregate: counts of true, false and null values, so rows can leave a window. */
    public static final class AndOrAgg extends BasicAgg {
        private final boolean isAnd;

        AndOrAgg(String name, boolean isAnd, Location loc, AggregateExpr arg) {
            // Of the three state strings, the first adds one to the count that matches _arg, and
            // the second takes the same one away. The third computes all three counts from the
            // rows at once, with the nulls counted as count() minus count(_arg).
            super(name, loc, new AggregateExpr[] { arg }, CType.BOOL, initialState(loc),
                    "tuple(_state.trues + (if notnull(_arg) and _arg then 1 else 0) as trues, "
                            + "_state.falses + (if notnull(_arg) and not _arg then 1 else 0) as falses, "
                            + "_state.nulls + (if isnull(_arg) then 1 else 0) as nulls)",
                    "tuple(_state.trues - (if notnull(_arg) and _arg then 1 else 0) as trues, "
                            + "_state.falses - (if notnull(_arg) and not _arg then 1 else 0) as falses, "
                            + "_state.nulls - (if isnull(_arg) then 1 else 0) as nulls)",
                    "tuple(countif(_arg) as trues, countif(not _arg) as falses, count() - count(_arg) as nulls)",
                    false);
            this.isAnd = isAnd;
        }

        /**
         * The state is a tuple of three int counts named trues, falses and nulls, and every
         * expression string here refers to those names.
         */
        private static CTupleType stateType() {
            return CTupleType.forSchema(new Schema(null, new Schema.Field("trues", CompleteDataType.forInt()),
                    new Schema.Field("falses", CompleteDataType.forInt()),
                    new Schema.Field("nulls", CompleteDataType.forInt())));
        }

        /**
         * All counts start at zero, which the result expression reads as no rows and turns into
         * null.
         */
        private static CValue initialState(Location loc) {
            return new CTupleValue(loc, stateType(), new CValue[] { CValue.literal(0), CValue.literal(0), CValue.literal(0) });
        }

        @Override
        protected CValue getInitialStateImpl() {
            return initialState(getLocation());
        }

        @Override
        protected String getIncrExprImpl() {
            return getIncrExpr();
        }

        @Override
        protected String getDecrExprImpl() {
            return getDecrExpr();
        }

        @Override
        protected String getAggStateExprImpl() {
            return getAggStateExpr();
        }

        @Override
        protected String getResultExprImpl() {
            // Called from the constructor, before isAnd is set: read the name instead.
            boolean and = "andall".equals(getFunctionName());
            // For andall over true, null, true the counts are 2, 0, 1: there are no falses but
            // there is a null, so the result is null. Over true, true the result is true, and with
            // all counts zero it is null.
            String none = "_state.trues + _state.falses + _state.nulls == 0";
            return and ? "if " + none + " then null else if _state.falses > 0 then false else if _state.nulls > 0 then null else true"
                    : "if " + none + " then null else if _state.trues > 0 then true else if _state.nulls > 0 then null else false";
        }

        @Override
        protected String getMergeExprImpl() {
            // Two partial states combine by adding each count, so merging (1, 0, 2) with (0, 1, 0)
            // gives (1, 1, 2), which andall reads as false and orall as true.
            return "tuple(_state1.trues + _state2.trues as trues, _state1.falses + _state2.falses as falses, "
                    + "_state1.nulls + _state2.nulls as nulls)";
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            // The copy keeps the name, so its result expression still picks the same rule.
            return new AndOrAgg(getFunctionName(), isAnd, getLocation(), children.get(0));
        }

        @Override
        public boolean isPurelyFunctional() {
            return true;
        }
    }
}
