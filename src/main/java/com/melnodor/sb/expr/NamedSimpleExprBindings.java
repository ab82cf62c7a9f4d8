/*
 * Collects NamedSimpleExprBinding entries in insertion order, each pairing one TupleItem with the
 * TargetedSimpleExpr values written into it. Every constructor and add method wraps an item and
 * its expressions in a new binding and appends it. getExprs and exprCount walk the list in that
 * same order, for callers that need every expression of every tuple at once.
 */
package com.melnodor.sb.expr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The named values written into several tuples at once (for example a table row and the
 * operator's output), one {@link NamedSimpleExprBinding} per tuple.
 */
public class NamedSimpleExprBindings implements Iterable<NamedSimpleExprBinding> {

    /**
     * Kept in insertion order; getBindings hands out this live list, so changes made through it
     * show up here.
     */
    private final List<NamedSimpleExprBinding> bindings = new ArrayList<NamedSimpleExprBinding>();

    public NamedSimpleExprBindings() {
    }

    public NamedSimpleExprBindings(NamedSimpleExprBinding... bindings) {
        // addAll copies the varargs entries into the owned list, so later writes to the passed
        // array do not affect it.
        this.bindings.addAll(Arrays.asList(bindings));
    }

    public NamedSimpleExprBindings(TupleItem item, TargetedSimpleExpr[] exprs) {
        this(new NamedSimpleExprBinding(item, exprs));
    }

    public NamedSimpleExprBindings(TupleItem item, List<TargetedSimpleExpr> exprs) {
        this(new NamedSimpleExprBinding(item, exprs));
    }

    public void add(NamedSimpleExprBinding binding) {
        bindings.add(binding);
    }

    /** Adds the expressions bound to one tuple item. */
    public void add(TupleItem item, TargetedSimpleExpr... exprs) {
        bindings.add(new NamedSimpleExprBinding(item, exprs));
    }

    public List<NamedSimpleExprBinding> getBindings() {
        return bindings;
    }

    /** The expressions of every tuple, in order. */
    public List<TargetedSimpleExpr> getExprs() {
        List<TargetedSimpleExpr> ret = new ArrayList<TargetedSimpleExpr>();
        // Bindings are visited in insertion order, so the expressions of the first tuple come
        // first in the flat list.
        for (NamedSimpleExprBinding b : bindings)
            ret.addAll(Arrays.asList(b.getExprs()));
        return ret;
    }

    /** The number of expressions over all tuples. */
    public int exprCount() {
        int n = 0;
        // Counts without building the flat list that getExprs returns.
        for (NamedSimpleExprBinding b : bindings)
            n += b.size();
        return n;
    }

    public Iterator<NamedSimpleExprBinding> iterator() {
        return bindings.iterator();
    }

    @Override
    public String toString() {
        return bindings.toString();
    }
}
