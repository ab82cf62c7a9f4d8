/*
 * Reports a schema that cannot be accepted, optionally naming the field at fault. Every
 * constructor hands its arguments to StreamBaseException, so message, cause and source location
 * behave as they do there, and only the constructor taking loc, message and field records a field
 * name.
 */
package com.melnodor.sb;

import com.melnodor.sb.util.LocatedItem;

/**
 * A schema is not valid: duplicate or bad field names, bad field types.
 */
public class SchemaValidationException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public SchemaValidationException() {
        super();
    }

    public SchemaValidationException(String message) {
        super(message);
    }

    public SchemaValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    public SchemaValidationException(Throwable cause) {
        super(cause);
    }

    public SchemaValidationException(LocatedItem loc, String message) {
        super(loc, message);
    }

    public SchemaValidationException(LocatedItem loc, String message, Throwable cause) {
        super(loc, message, cause);
    }

    public SchemaValidationException(LocatedItem loc, Throwable cause) {
        super(loc, cause);
    }

    /**
     * Null unless the constructor taking loc, message and field was used; there is no setter, so
     * it is fixed at construction.
     */
    private String field;

    /** A problem with the named field. */
    public SchemaValidationException(LocatedItem loc, String message, String field) {
        super(loc, message);
        this.field = field;
    }

    /** The name of the field at fault, or null. */
    public String getField() {
        return field;
    }
}
