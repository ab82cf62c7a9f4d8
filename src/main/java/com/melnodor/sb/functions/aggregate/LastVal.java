/*
 * Keeps the value of its argument from the most recent row as the aggregate state and reports it
 * unchanged. Each new row overwrites the state, removing a row leaves it as it is, and merging two
 * partial states keeps the second one. The class supplies these steps to BasicAgg as expression
 * strings over _arg, _state, _state1 and _state2.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.util.Location;

import java.util.List;

/** lastval(e): the value of e in the last row (null when that value is null or there is no row). */
public class LastVal extends BasicAgg {

    public static final String NAME = "lastval";

    public LastVal(Location loc, AggregateExpr arg) {
        super(NAME, loc, arg, arg.getType(), true);
    }

    @Override
    protected com.melnodor.sb.expr.CValue getInitialStateImpl() {
        // The state starts as a null of the argument's type, so an aggregate that has seen no rows
        // yields null.
        return args[0].getType().createNullValue();
    }

    @Override
    protected String getIncrExprImpl() {
        // The row's value replaces the state outright, even when it is null; that is why a null
        // last value gives a null result.
        return "_arg";
    }

    @Override
    protected String getDecrExprImpl() {
        // The last value stays the last until the window is emptied; that cannot be undone here.
        return "_state";
    }

    @Override
    protected String getResultExprImpl() {
        return "_state";
    }

    @Override
    protected String getAggStateExprImpl() {
        // A partial state over a group of rows is built by applying lastval to that group.
        return "lastval(_arg)";
    }

    @Override
    protected String getMergeExprImpl() {
        // The second state is taken as it is, so the merged result is the value held by whichever
        // partial state is passed as _state2.
        return "_state2";
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // Only the first child is used, because lastval takes exactly one argument.
        return new LastVal(getLocation(), children.get(0));
    }

    @Override
    public AggregateExpr createSubTupleExpr(Schema.Field field) {
        // The sub-tuple form wraps the child's own sub-tuple expression in a new LastVal at the
        // same location.
        return new LastVal(getLocation(), getOnlyChild().createSubTupleExpr(field));
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }

    @Override
    public boolean isValidAggregateArgument() {
        // Whether the argument is valid depends only on the one child.
        return getOnlyChild().isValidAggregateArgument();
    }
}
