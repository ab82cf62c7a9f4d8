package com.melnodor.sb.expr;

/**
 * A function value whose calls can be expanded in place: a call with the given arguments is
 * the returned expression.
 */
public interface Inlineable {

    /** The expression computing a call with the first argc of args. */
    AggregateExpr inline(int argc, AggregateExpr[] args);
}
