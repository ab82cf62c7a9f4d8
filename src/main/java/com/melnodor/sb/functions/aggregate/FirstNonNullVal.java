/*
 * Keeps the first non-null argument value as state, written as expression strings for BasicAgg.
 * Once the state is set, incr leaves it alone. Removing rows is not supported: decr calls
 * _throwunderflow. merge prefers the earlier partial state.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.util.Location;

import java.util.List;

/** firstnonnullval(e): the first non-null value of e; null when there is none. */
public class FirstNonNullVal extends BasicAgg {

    public static final String NAME = "firstnonnullval";

    public FirstNonNullVal(Location loc, AggregateExpr arg) {
        super(NAME, loc, arg, arg.getType(), true);
    }

    @Override
    protected CValue getInitialStateImpl() {
        // A typed null of the argument's type, so an all-null window returns null.
        return args[0].getType().createNullValue();
    }

    @Override
    protected String getIncrExprImpl() {
        // Only an empty state takes _arg; a null _arg leaves it empty, so the first non-null value
        // wins.
        return "if isnull(_state) then _arg else _state";
    }

    @Override
    protected String getDecrExprImpl() {
        // Rather than computing a new state, the decrement raises _throwunderflow with a message
        // naming this function.
        return "_throwunderflow (\"no state remained for " + NAME + "\")";
    }

    @Override
    protected String getResultExprImpl() {
        return "_state";
    }

    @Override
    protected String getAggStateExprImpl() {
        return "firstnonnullval(_arg)";
    }

    @Override
    protected String getMergeExprImpl() {
        // _state1 is taken as the earlier rows: if it holds a value that value wins; otherwise
        // whatever _state2 found is used.
        return "if isnull(_state1) then _state2 else _state1";
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        return new FirstNonNullVal(getLocation(), children.get(0));
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }
}
