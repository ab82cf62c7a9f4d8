/*
 * Keeps, as an int list, a count for each list position, built as expression strings for BasicAgg.
 * The state starts as a null list. incr and decr fill TMPL to step each position by one where the
 * row's element is non-null. merge adds two count lists position by position.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.text.MessageFormat;
import java.util.List;

/**
 * count_list(l): element-wise counts of a list-valued e over the rows: element i of the result
 * is the number of rows whose list had a non-null element i.
 */
public class CountList extends BasicAgg {

    public static final String NAME = "count_list";

    /** {0} state, {1} argument, {2} element type, {3} + or -. Quoted braces are literal. */
    private static final String TMPL = "maplist_loose(function(s1 int, n {2}) -> int '{' "
            + "if isnull(n) then s1 else if isnull(s1) then 0 {3} 1 else s1 {3} 1 '}', {0}, {1})";

    public CountList(Location loc, AggregateExpr arg) {
        super(NAME, loc, arg, CListType.forType(CType.INT), false);
    }

    private String elementType() {
        // Assumes the argument's type is a list type; any other type fails this cast.
        return ((CListType) args[0].getType()).getElementType().toString();
    }

    @Override
    protected CValue getInitialStateImpl() {
        // A null list rather than an empty one, so the first non-null row sets the shape of the
        // counts.
        return CListType.forType(CType.INT).createNullValue();
    }

    @Override
    protected String getIncrExprImpl() {
        // A null list row leaves the state as it is; otherwise the template is filled with the
        // state, the argument, the element type and "+".
        return "if isnull(_arg) then _state else " + MessageFormat.format(TMPL, "_state", "_arg", elementType(), "+");
    }

    @Override
    protected String getDecrExprImpl() {
        return "if isnull(_arg) then _state else " + MessageFormat.format(TMPL, "_state", "_arg", elementType(), "-");
    }

    @Override
    protected String getResultExprImpl() {
        return "_state";
    }

    @Override
    protected String getAggStateExprImpl() {
        return "count_list(_arg)";
    }

    @Override
    protected String getMergeExprImpl() {
        // A null side yields the other unchanged; otherwise positions add, a null count counting
        // as absent: [1, 2] and [3, null] give [4, 2].
        return "if isnull(_state1) then _state2 else if isnull(_state2) then _state1 else "
                + "maplist_loose(function(c1 int, c2 int) -> int { if isnull(c1) then c2 else if isnull(c2) then c1 "
                + "else c1 + c2 }, _state1, _state2)";
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        return new CountList(getLocation(), children.get(0));
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }
}
