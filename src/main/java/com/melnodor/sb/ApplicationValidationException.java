/*
 * A typecheck exception raised when an application fails validation. Every constructor passes its
 * message, cause and optional located item straight to the superclass, so callers can catch it
 * along with other typecheck errors or on its own.
 */
package com.melnodor.sb;

import com.melnodor.sb.util.LocatedItem;

/**
 * An application (EventFlow or StreamSQL) failed validation.
 */
public class ApplicationValidationException extends com.melnodor.sb.operator.TypecheckException {
    private static final long serialVersionUID = 1L;

    public ApplicationValidationException() {
        super();
    }

    public ApplicationValidationException(String message) {
        super(message);
    }

    public ApplicationValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ApplicationValidationException(Throwable cause) {
        super(cause);
    }

    public ApplicationValidationException(LocatedItem loc, String message) {
        super(loc, message);
    }

    public ApplicationValidationException(LocatedItem loc, String message, Throwable cause) {
        super(loc, message, cause);
    }

    public ApplicationValidationException(LocatedItem loc, Throwable cause) {
        super(loc, cause);
    }
}
