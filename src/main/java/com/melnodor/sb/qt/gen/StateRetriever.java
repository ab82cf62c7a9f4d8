package com.melnodor.sb.qt.gen;

import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.CLValue;

/**
 * Gives generated merge code access to the second aggregate state being merged into the current
 * one (see {@link com.melnodor.sb.expr.AggregateExpr#merge}): the managed state value at a state
 * index, either in the other state object or in a given object, and the unmanaged state object
 * itself for aggregates that keep state outside the managed values.
 */
public interface StateRetriever {
    /** @return the managed state value at index of the other state */
    CLValue getState(int index);

    /** @return the managed state value at index of the state object obj */
    CLValue getState(Expr obj, int index);

    /** @return the other state object as a whole (for unmanaged state) */
    Expr getUnmanagedState();
}
