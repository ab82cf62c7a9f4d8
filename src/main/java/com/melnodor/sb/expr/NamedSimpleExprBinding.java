/*
 * Holds the tuple that a set of named expressions writes into, those expressions as an array, and
 * an optional bind context. The public constructors take an array, a list, or several arrays, and
 * all of them funnel into one private constructor. The location is the span covering all the
 * expressions.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The named values written into the fields of one tuple (a table row, an output tuple): each
 * expression's name is the field it sets.
 */
public class NamedSimpleExprBinding implements LocatedItem {

    private final TupleItem tupleItem;
    private final TargetedSimpleExpr[] exprs;
    /**
     * Null when built from the array constructor or the plain list constructor.
     */
    private final TargetList.BindContext bindContext;

    public NamedSimpleExprBinding(TupleItem tupleItem, TargetedSimpleExpr[] exprs) {
        this(tupleItem, null, exprs);
    }

    public NamedSimpleExprBinding(TupleItem tupleItem, List<TargetedSimpleExpr> exprs) {
        // Reaches the list-and-context constructor with a null context.
        this(tupleItem, exprs, null);
    }

    public NamedSimpleExprBinding(TupleItem tupleItem, List<TargetedSimpleExpr> exprs, TargetList.BindContext bindContext) {
        // The list is copied into a new array, so later changes to the list are not seen.
        this(tupleItem, bindContext, exprs.toArray(new TargetedSimpleExpr[exprs.size()]));
    }

    private NamedSimpleExprBinding(TupleItem tupleItem, TargetList.BindContext bindContext, TargetedSimpleExpr[] exprs) {
        this.tupleItem = tupleItem;
        // Stores the array as given, without copying.
        this.exprs = exprs;
        this.bindContext = bindContext;
    }

    /** The expressions of several lists, in order. */
    public NamedSimpleExprBinding(TupleItem tupleItem, TargetList.BindContext bindContext, TargetedSimpleExpr[][] exprLists) {
        this(tupleItem, bindContext, concat(exprLists));
    }

    private static TargetedSimpleExpr[] concat(TargetedSimpleExpr[][] lists) {
        List<TargetedSimpleExpr> all = new ArrayList<TargetedSimpleExpr>();
        // Keeps order and duplicates; for example, lists [a, b] and [c] give [a, b, c].
        for (TargetedSimpleExpr[] l : lists)
            all.addAll(Arrays.asList(l));
        return all.toArray(new TargetedSimpleExpr[all.size()]);
    }

    public TupleItem getTupleItem() {
        return tupleItem;
    }

    public TargetedSimpleExpr[] getExprs() {
        // Returns the internal array itself, so changes made through it alter this binding.
        return exprs;
    }

    public int size() {
        return exprs.length;
    }

    public TargetList.BindContext getBindContext() {
        return bindContext;
    }

    /** The span of the expressions. */
    public Location getLocation() {
        // An empty binding has no position; otherwise the location covers every expression.
        return exprs.length == 0 ? Location.NOWHERE : Location.superSet(Arrays.asList(exprs));
    }

    @Override
    public String toString() {
        return Arrays.toString(exprs);
    }
}
