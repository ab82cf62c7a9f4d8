/*
 * Wraps the tuple item a pattern reads, with equality and hashing decided only by the item's tuple
 * handle.
 */
package com.melnodor.sb.pattern;

import com.melnodor.sb.expr.TupleItem;

/**
 * An input of a pattern: the stream (or tuple item) whose tuples the pattern's aliases match.
 * Two references are equal when their items have the same tuple handle: the typechecker's input
 * item and the operator's input port for it share one.
 */
public class InputStreamRef {

    private final TupleItem tupleItem;

    public InputStreamRef(TupleItem tupleItem) {
        this.tupleItem = tupleItem;
    }

    public TupleItem getTupleItem() {
        return tupleItem;
    }

    @Override
    public boolean equals(Object o) {
        // tupleItem must be non-null, or this throws. Objects.equals counts two null handles as
        // equal.
        return o instanceof InputStreamRef
                && java.util.Objects.equals(((InputStreamRef) o).tupleItem.getTupleHandle(), tupleItem.getTupleHandle());
    }

    @Override
    public int hashCode() {
        // The hash uses the same handle as equals, so equal references hash alike.
        return java.util.Objects.hashCode(tupleItem.getTupleHandle());
    }

    @Override
    public String toString() {
        return String.valueOf(tupleItem);
    }
}
