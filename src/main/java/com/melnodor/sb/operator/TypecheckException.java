/*
 * Typecheck failure type with a constructor for each combination of source location, message and
 * cause; every constructor passes its arguments unchanged to StreamBaseException.
 */
package com.melnodor.sb.operator;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.LocatedItem;

/**
 * Thrown when an application, or an operator's parameters or ports, fail to typecheck. A Java
 * operator throws it from {@code typecheck()} to report a configuration error.
 */
public class TypecheckException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public TypecheckException() {
        super();
    }

    public TypecheckException(String message) {
        super(message);
    }

    public TypecheckException(String message, Throwable cause) {
        super(message, cause);
    }

    public TypecheckException(Throwable cause) {
        super(cause);
    }

    public TypecheckException(LocatedItem loc, String message) {
        super(loc, message);
    }

    public TypecheckException(LocatedItem loc, String message, Throwable cause) {
        super(loc, message, cause);
    }

    public TypecheckException(LocatedItem loc, Throwable cause) {
        super(loc, cause);
    }

    /** Sets the error code, returning this exception so that it can be thrown in one statement. */
    @Override
    public TypecheckException setCode(String code) {
        super.setCode(code);
        return this;
    }
}
