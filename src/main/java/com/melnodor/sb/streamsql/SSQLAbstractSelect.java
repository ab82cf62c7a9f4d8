/*
 * Base of the SELECT forms that read a stream: subclasses supply the bound target list, the names
 * their input makes visible, and a copy with added target entries. The output tuple handle is
 * created once per instance and never replaced, so every consumer that asks for it gets the same
 * handle.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TupleHandle;

import java.util.List;

/**
 * A SELECT: it reads {@link #stream} and produces its target list. A table modification that
 * takes a select as its input receives the select's output tuples under
 * {@link #getInputHandle()}.
 */
public abstract class SSQLAbstractSelect extends SSQLExpression {

    protected final SSQLStream stream;
    /**
     * One handle per select instance; the string is its label.
     */
    private final TupleHandle inputHandle = new TupleHandle("SSQLSelectOutput");

    protected SSQLAbstractSelect(SSQLStream stream) {
        this.stream = stream;
    }

    /** The bound target list, one entry per output field. */
    public abstract List<TargetedExpr> getTargets();

    /** Adds the names this select's own input makes visible to a context that follows it. */
    public abstract void populateWithInputReferences(ExprContext ctxt);

    /** This select with the given entries added to its target list. */
    public abstract SSQLAbstractSelect expandVirtual(List<TargetedExpr> entries) throws SSQLException;

    /** The handle of this select's output tuples, as a following operator reads them. */
    public TupleHandle getInputHandle() {
        return inputHandle;
    }
}
