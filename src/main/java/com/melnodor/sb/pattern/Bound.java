/*
 * Pairs what a pattern bound limits with its expression text. NotTemplate splices that text into a
 * comparison against a cache field.
 */
package com.melnodor.sb.pattern;

/**
 * A limit on where a pattern match may lie: an expression (text) over the matched tuples' sequence
 * ids or window order values.
 */
public class Bound {

    /** What the bound limits. */
    public enum Type {
        /** the sequence id given to each input tuple, which orders arrivals */
        TYPE_SEQ_ID,
        /** the window order value (arrival time, or the order field) */
        TYPE_WINDOW
    }

    private final Type type;
    private final String expr;

    public Bound(Type type, String expr) {
        this.type = type;
        this.expr = expr;
    }

    public Type getType() {
        return type;
    }

    /** The bound as expression text. */
    public String getExpr() {
        // The text is used verbatim; NotTemplate wraps it in parentheses with the cache field and
        // an operator.
        return expr;
    }

    @Override
    public String toString() {
        return type + ": " + expr;
    }
}
