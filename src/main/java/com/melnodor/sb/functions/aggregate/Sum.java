/*
 * Computes sum(e) with a state of e's type that stays null until the first non-null value arrives.
 * The increment, decrement and merge strings all treat a null state as "nothing summed yet". The
 * SUM_IF entry rewrites sumif(v, c) into sum(if c then v else null). Rows where c is not true
 * therefore add nothing.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.CLogicalOp;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * sum(e): the sum of the non-null values of e, of e's type (int, long, double, or an interval
 * for timestamps); null when there are none. sumif(e, c) sums e over the rows where c is true.
 */
public class Sum extends BasicAgg {

    public static final String NAME = "sum";
    public static final String NAME_SUM_IF = "sumif";

    /** sumif(value, condition): sum(if condition then value else null). */
    public static final COp SUM_IF = new COp() {
        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll) {
            // sumif accepts exactly two arguments: a value whose type passes isStdDevable and a
            // bool condition. Any other combination gets Long.MAX_VALUE, which marks the arguments
            // as not matching.
            return args.length == 2 && args[0].getType().isStdDevable() && CType.BOOL.equals(args[1].getType()) ? 0
                    : Long.MAX_VALUE;
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
            // The If is built as (condition, value, null of the value's type), so rows where the
            // condition fails feed null into sum and are skipped.
            AggregateExpr arg = new CLogicalOp.If(loc, args[1], args[0], CValue.nullValue(args[0].getType()));
            return new Sum(loc, arg);
        }

        @Override
        protected String getFunctionName() {
            return NAME_SUM_IF;
        }
    };

    public Sum(Location loc, AggregateExpr arg) {
        super(NAME, loc, arg, arg.getType(), false);
    }

    @Override
    protected CValue getInitialStateImpl() {
        // The null initial state is what makes an empty or all-null input sum to null rather than
        // 0.
        return args[0].getType().createNullValue();
    }

    @Override
    protected String getIncrExprImpl() {
        // For example, starting from null, adding 5 gives 5, a null row then keeps 5, and adding 3
        // gives 8.
        return "if isnull(_arg) then _state else if isnull(_state) then _arg else _state + _arg";
    }

    @Override
    protected String getDecrExprImpl() {
        // Removing a value from a null state yields its negation, so later increments still total
        // correctly.
        return "if isnull(_arg) then _state else if isnull(_state) then -_arg else _state - _arg";
    }

    @Override
    protected String getResultExprImpl() {
        return "_state";
    }

    @Override
    protected String getAggStateExprImpl() {
        return "sum(_arg)";
    }

    @Override
    protected String getMergeExprImpl() {
        // When either partial state is null the other is taken as it is, so an empty group never
        // turns the sum into null.
        return "if isnull(_state1) then _state2 else if isnull(_state2) then _state1 else _state1 + _state2";
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        return new Sum(getLocation(), children.get(0));
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }
}
