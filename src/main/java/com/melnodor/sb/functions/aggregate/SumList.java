/*
 * Computes sum_list(l) as element-wise sums of list values. TMPL is filled in through
 * MessageFormat into a maplist_loose call whose lambda adds or subtracts paired elements. A
 * missing left element counts as 0, and a missing right element keeps the left one. The increment,
 * decrement and merge steps differ only in the operands and the operator they use.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.util.Location;

import java.text.MessageFormat;
import java.util.List;

/**
 * sum_list(l): element-wise sums of a list-valued e over the rows: element i of the result is
 * the sum of the non-null elements i (null where there were none); the result is as long as the
 * longest list seen.
 */
public class SumList extends BasicAgg {

    public static final String NAME = "sum_list";

    /** {0} state, {1} argument, {2} element type, {3} + or -. Quoted braces are literal. */
    private static final String TMPL = "maplist_loose(function(n1 {2}, n2 {2}) -> {2} '{' "
            + "if isnull(n1) then 0 {3} n2 else if isnull(n2) then n1 else n1 {3} n2 '}', {0}, {1})";

    public SumList(Location loc, AggregateExpr arg) {
        super(NAME, loc, arg, arg.getType(), false);
    }

    private String elementType() {
        // The argument type is cast to CListType, so this assumes sum_list was given a list-valued
        // argument.
        return ((CListType) args[0].getType()).getElementType().toString();
    }

    @Override
    protected CValue getInitialStateImpl() {
        // The initial state is a null list, so no rows or only null lists give null.
        return args[0].getType().createNullValue();
    }

    @Override
    protected String getIncrExprImpl() {
        // The first non-null list becomes the state as it is, and later lists are added element by
        // element.
        return "if isnull(_arg) then _state else if isnull(_state) then _arg else "
                + MessageFormat.format(TMPL, "_state", "_arg", elementType(), "+");
    }

    @Override
    protected String getDecrExprImpl() {
        return "if isnull(_arg) then _state else "
                + MessageFormat.format(TMPL, "_state", "_arg", elementType(), "-");
    }

    @Override
    protected String getResultExprImpl() {
        return "_state";
    }

    @Override
    protected String getAggStateExprImpl() {
        return "sum_list(_arg)";
    }

    @Override
    protected String getMergeExprImpl() {
        // A null partial state is replaced by the other one; otherwise the two lists are added
        // element by element.
        return "if isnull(_state1) then _state2 else if isnull(_state2) then _state1 else "
                + MessageFormat.format(TMPL, "_state1", "_state2", elementType(), "+");
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        return new SumList(getLocation(), children.get(0));
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }
}
