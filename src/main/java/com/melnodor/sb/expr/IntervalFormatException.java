/*
 * ExprException subtype for text or values that cannot serve as an interval of the required type.
 * Interval's parse methods throw it with the offending location and, for number parse failures,
 * the underlying cause.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedItem;

/**
 * An interval (a window size, a timeout, a sort slack) whose text is not a valid interval for
 * the type it must have.
 */
public class IntervalFormatException extends ExprException {

    private static final long serialVersionUID = 1L;

    public IntervalFormatException(String message, LocatedItem loc) {
        super(loc, message);
    }

    public IntervalFormatException(String message, LocatedItem loc, Throwable cause) {
        super(loc, message, cause);
    }
}
