/*
 * Validation error for expression text, carrying the location of the offending text. Equality and
 * hashing use the concrete class, the message and the location, so the same error reported twice
 * compares equal.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;

import java.util.Objects;

/**
 * An error in an expression: it does not parse, names something unknown, or has the wrong type.
 * It carries the location of the offending text. Two errors with the same class, message and
 * location are equal, so errors found by typechecking the same text twice can be matched up.
 */
public class ExprException extends com.melnodor.sb.ApplicationValidationException {

    private static final long serialVersionUID = 1L;

    public ExprException(LocatedItem loc, String message) {
        super(loc, message);
    }

    /**
     * Same as the location-first constructor, with the arguments in the other order.
     */
    public ExprException(String message, LocatedItem loc) {
        super(loc, message);
    }

    public ExprException(LocatedItem loc, Throwable cause) {
        super(loc, cause);
    }

    public ExprException(LocatedItem loc, String message, Throwable cause) {
        super(loc, message, cause);
    }

    /**
     * For errors with no source position, the location is Location.NOWHERE.
     */
    public ExprException(String message) {
        super(Location.NOWHERE, message);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Comparing exact classes keeps a subclass such as IntervalFormatException from equalling
        // a plain ExprException with the same text, and keeps equals symmetric.
        if (o == null || o.getClass() != getClass())
            return false;
        ExprException that = (ExprException) o;
        return Objects.equals(getMessage(), that.getMessage()) && Objects.equals(getLocation(), that.getLocation());
    }

    @Override
    public int hashCode() {
        // Includes the class so that it matches equals; both ignore the cause.
        return Objects.hash(getClass(), getMessage(), getLocation());
    }
}
