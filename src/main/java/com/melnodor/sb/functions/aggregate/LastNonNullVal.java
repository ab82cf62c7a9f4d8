/*
 * Keeps the most recent non-null argument value as state, written as expression strings for
 * BasicAgg. incr replaces the state with each non-null value, decr leaves it as it is, and merge
 * prefers the later partial state unless that one is null.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.util.Location;

import java.util.List;

/** lastnonnullval(e): the last non-null value of e; null when there is none. */
public class LastNonNullVal extends BasicAgg {

    public static final String NAME = "lastnonnullval";

    public LastNonNullVal(Location loc, AggregateExpr arg) {
        super(NAME, loc, arg, arg.getType(), true);
    }

    @Override
    protected CValue getInitialStateImpl() {
        // A typed null of the argument's type, returned when no non-null value has been seen.
        return args[0].getType().createNullValue();
    }

    @Override
    protected String getIncrExprImpl() {
        // A null _arg keeps the earlier value: 4, 6, null gives 6.
        return "if isnull(_arg) then _state else _arg";
    }

    @Override
    protected String getDecrExprImpl() {
        // Removing a row leaves the remembered value as it is.
        return "_state";
    }

    @Override
    protected String getResultExprImpl() {
        return "_state";
    }

    @Override
    protected String getAggStateExprImpl() {
        return "lastnonnullval(_arg)";
    }

    @Override
    protected String getMergeExprImpl() {
        // _state2 is taken as the later rows, so it wins whenever it holds a value.
        return "if isnull(_state2) then _state1 else _state2";
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        return new LastNonNullVal(getLocation(), children.get(0));
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }
}
