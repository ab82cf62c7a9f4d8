/*
 * Typecheck error that records the property a parameter assignment failed on and the reason as a
 * failure code; when the cause is itself a PropertyAssignmentException, its code carries over.
 */
package com.melnodor.sb.operator.internal;

import com.melnodor.sb.operator.TypecheckException;

/**
 * Thrown when a parameter of a Java operator cannot be assigned to the operator's property.
 * The failure type says which part of the parameter is at fault, so the error can point there.
 */
public class PropertyAssignmentException extends TypecheckException {
    private static final long serialVersionUID = 1L;
    /** The parameter names no property of the operator. */
    public static final int BAD_NAME = 1;
    /** The parameter's value does not suit the property. */
    public static final int BAD_VALUE = 2;
    /** The assignment failed as a whole (e.g. the setter threw). */
    public static final int BAD_ASSIGNMENT = 3;

    private final String property;
    private final int failureType;

    public PropertyAssignmentException(String message, String property, int failureType) {
        super(message);
        this.property = property;
        this.failureType = failureType;
    }

    /**
     * The failure type comes from a PropertyAssignmentException cause and otherwise defaults to
     * BAD_VALUE.
     */
    public PropertyAssignmentException(String message, Throwable cause, String property) {
        super(message, cause);
        this.property = property;
        this.failureType = cause instanceof PropertyAssignmentException
            ? ((PropertyAssignmentException) cause).failureType : BAD_VALUE;
    }

    /**
     * With any other kind of cause the property is null, so getPropertyAssignmentFailureType then
     * returns 0 even though BAD_VALUE is stored.
     */
    public PropertyAssignmentException(String message, Throwable cause) {
        this(message, cause, cause instanceof PropertyAssignmentException
            ? ((PropertyAssignmentException) cause).property : null);
    }

    /** @return the name of the property, or null */
    public String getProperty() {
        return property;
    }

    /** @return {@link #BAD_NAME}, {@link #BAD_VALUE}, {@link #BAD_ASSIGNMENT}, or 0 when unknown */
    public int getPropertyAssignmentFailureType() {
        // A failure type counts only when a property is known; a null property always reports 0.
        return property == null ? 0 : failureType;
    }
}
