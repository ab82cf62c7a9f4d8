/*
 * Computes sum_of_products(x, y) as a double state that stays null until a row with both values
 * present arrives. _arg is x and _arg1 is y. A row is used only when neither of them is null.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * sum_of_products(x, y): the sum of x*y over the rows where neither is null (a double); null
 * when there are none.
 */
public class SumOfProducts extends BasicAgg {

    public static final String NAME = "sum_of_products";

    public SumOfProducts(Location loc, AggregateExpr x, AggregateExpr y) {
        // The result type is always DOUBLE, whatever types x and y have.
        super(NAME, loc, new AggregateExpr[] { x, y }, CType.DOUBLE, false);
    }

    @Override
    protected CValue getInitialStateImpl() {
        return CType.DOUBLE.createNullValue();
    }

    @Override
    protected String getIncrExprImpl() {
        // For example, the rows (2, 3) and then (4, 5) give 6 and then 6 + 20 = 26. A row with
        // either value null leaves the state alone.
        return "if isnull(_arg) or isnull(_arg1) then _state else if isnull(_state) then _arg * _arg1 "
                + "else _state + _arg * _arg1";
    }

    @Override
    protected String getDecrExprImpl() {
        // Removing a row from a null state stores the negated product, so the running total stays
        // consistent.
        return "if isnull(_arg) or isnull(_arg1) then _state else if isnull(_state) then -(_arg * _arg1) "
                + "else _state - _arg * _arg1";
    }

    @Override
    protected String getResultExprImpl() {
        return "_state";
    }

    @Override
    protected String getAggStateExprImpl() {
        // A partial state over a group is built by applying sum_of_products itself to that group.
        return "sum_of_products(_arg, _arg1)";
    }

    @Override
    protected String getMergeExprImpl() {
        // Partial sums are added, and a null side is replaced by the other one.
        return "if isnull(_state1) then _state2 else if isnull(_state2) then _state1 else _state1 + _state2";
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        return new SumOfProducts(getLocation(), children.get(0), children.get(1));
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }
}
