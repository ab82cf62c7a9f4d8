package com.melnodor.sb.pattern;

import com.melnodor.sb.expr.TupleItem;

/**
 * An input of a pattern: the stream (or tuple item) whose tuples the pattern's aliases match.
 * Two references to the same item are equal.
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
        return o instanceof InputStreamRef && ((InputStreamRef) o).tupleItem == tupleItem;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(tupleItem);
    }

    @Override
    public String toString() {
        return String.valueOf(tupleItem);
    }
}
