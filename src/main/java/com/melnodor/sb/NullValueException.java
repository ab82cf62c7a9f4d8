/*
 * Defines a TupleException subclass for a null found where a value was required; ReadOnlyTupleRep
 * throws it from its getters. Because it extends TupleException, any handler of tuple errors
 * catches it. Constructors forward message, cause and optional location unchanged.
 */
package com.melnodor.sb;

import com.melnodor.sb.util.LocatedItem;

/**
 * A field read as a primitive value is null.
 */
public class NullValueException extends TupleException {
    private static final long serialVersionUID = 1L;

    public NullValueException() {
        super();
    }

    public NullValueException(String message) {
        super(message);
    }

    public NullValueException(String message, Throwable cause) {
        super(message, cause);
    }

    public NullValueException(Throwable cause) {
        super(cause);
    }

    public NullValueException(LocatedItem loc, String message) {
        super(loc, message);
    }

    public NullValueException(LocatedItem loc, String message, Throwable cause) {
        super(loc, message, cause);
    }

    public NullValueException(LocatedItem loc, Throwable cause) {
        super(loc, cause);
    }
}
