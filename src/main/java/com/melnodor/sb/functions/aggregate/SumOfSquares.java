/*
 * Computes sum_of_squares(x) as a double state that stays null until the first non-null x arrives.
 * It adds sqr(x) per row, subtracts it when the row leaves, and adds partial sums when merging.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.List;

/** sum_of_squares(x): the sum of x*x over the non-null values of x (a double); null when there are none. */
public class SumOfSquares extends BasicAgg {

    public static final String NAME = "sum_of_squares";

    public SumOfSquares(Location loc, AggregateExpr x) {
        // The result is always a double, whatever x's type.
        super(NAME, loc, x, CType.DOUBLE, false);
    }

    @Override
    protected CValue getInitialStateImpl() {
        return CType.DOUBLE.createNullValue();
    }

    @Override
    protected String getIncrExprImpl() {
        // For example, 3 and then 4 give 9 and then 9 + 16 = 25. Null values are skipped.
        return "if isnull(_arg) then _state else if isnull(_state) then sqr(_arg) else _state + sqr(_arg)";
    }

    @Override
    protected String getDecrExprImpl() {
        // Removing a value from a null state stores −x², which keeps later sums right.
        return "if isnull(_arg) then _state else if isnull(_state) then -sqr(_arg) else _state - sqr(_arg)";
    }

    @Override
    protected String getResultExprImpl() {
        return "_state";
    }

    @Override
    protected String getAggStateExprImpl() {
        return "sum_of_squares(_arg)";
    }

    @Override
    protected String getMergeExprImpl() {
        // Merging adds the two partial sums, and a null side is replaced by the other one.
        return "if isnull(_state1) then _state2 else if isnull(_state2) then _state1 else _state1 + _state2";
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        return new SumOfSquares(getLocation(), children.get(0));
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }
}
