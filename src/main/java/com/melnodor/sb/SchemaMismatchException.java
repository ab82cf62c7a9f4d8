/*
 * Lets a handler read the two schemas that failed to match as well as the message; every
 * constructor passes straight through to SemanticValidationException, with or without a source
 * location.
 */
package com.melnodor.sb;

import com.melnodor.sb.util.LocatedItem;

/**
 * Two schemas that must match (e.g. a tuple's and a stream's) do not.
 */
public class SchemaMismatchException extends SemanticValidationException {
    private static final long serialVersionUID = 1L;

    public SchemaMismatchException() {
        super();
    }

    public SchemaMismatchException(String message) {
        super(message);
    }

    public SchemaMismatchException(String message, Throwable cause) {
        super(message, cause);
    }

    public SchemaMismatchException(Throwable cause) {
        super(cause);
    }

    public SchemaMismatchException(LocatedItem loc, String message) {
        super(loc, message);
    }

    public SchemaMismatchException(LocatedItem loc, String message, Throwable cause) {
        super(loc, message, cause);
    }

    public SchemaMismatchException(LocatedItem loc, Throwable cause) {
        super(loc, cause);
    }

    /** The two schemas that should have matched: the one expected and the one found (the callers' order). */
    public SchemaMismatchException(LocatedItem loc, String message, Schema expected, Schema actual) {
        // The message gets ": found A, expected B" added only when both schemas are given. With
        // one missing, the message is left as passed, but whatever was passed is still stored.
        super(loc, message + (actual == null || expected == null ? ""
            : ": found " + actual.toHumanString() + ", expected " + expected.toHumanString()));
        this.actual = actual;
        this.expected = expected;
    }

    /**
     * These stay null for every constructor except the one taking both schemas, so the getters may
     * return null.
     */
    private Schema actual;
    private Schema expected;

    public Schema getActualSchema() {
        return actual;
    }

    public Schema getExpectedSchema() {
        return expected;
    }
}
