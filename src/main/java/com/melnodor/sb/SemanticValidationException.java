/*
 * Reports an application that parses but breaks a semantic rule. It adds no state or behaviour of
 * its own: each constructor hands its arguments unchanged to ApplicationValidationException, so
 * callers can catch this case apart from other validation failures.
 */
package com.melnodor.sb;

import com.melnodor.sb.util.LocatedItem;

/**
 * An application is well-formed but wrong: a bad type, a missing name, an unsupported combination.
 */
public class SemanticValidationException extends ApplicationValidationException {
    private static final long serialVersionUID = 1L;

    public SemanticValidationException() {
        super();
    }

    public SemanticValidationException(String message) {
        super(message);
    }

    public SemanticValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    public SemanticValidationException(Throwable cause) {
        super(cause);
    }

    public SemanticValidationException(LocatedItem loc, String message) {
        super(loc, message);
    }

    public SemanticValidationException(LocatedItem loc, String message, Throwable cause) {
        super(loc, message, cause);
    }

    public SemanticValidationException(LocatedItem loc, Throwable cause) {
        super(loc, cause);
    }
}
