/*
 * Defines the contract for function-typed field values. A caller builds a tuple of
 * getArgumentSchema, passes it to apply, and gets back a value of getReturnType. The remaining
 * accessors report the function's name, closed-over bindings, body text, coercion wrapping and
 * JSON form.
 */
package com.melnodor.sb;

/**
 * The value of a function-typed field: something that can be applied to a tuple of its argument
 * schema and returns a value of its return type.
 */
public interface Function extends Cloneable {

    /**
     * The schema a tuple must have to be passed to apply; together with getReturnType it forms
     * getType.
     */
    Schema getArgumentSchema();

    CompleteDataType getReturnType();

    /** The function's type, built from its argument schema and return type. */
    default CompleteDataType getType() {
        return CompleteDataType.forFunction(getArgumentSchema(), getReturnType());
    }

    /** Applies the function to a tuple of its argument schema. */
    Object apply(Tuple input) throws StreamBaseException;

    /** The function's name, or null for an anonymous function. */
    String getName();

    /** The values the function closes over, or null when it has none. */
    Tuple getEnvironmentBindings();

    /** The text of the function's body. */
    String getBody();

    /** The text of the whole function, as written in the expression language. */
    String getStringRep();

    /** Whether the function wraps another one with coercions of its arguments and result. */
    boolean isCoerced();

    Object getInputCoercion();

    Object getOutputCoercion();

    /** The type of the wrapped function of a coerced function. */
    CompleteDataType getInnerType();

    /** The function as a JSON value (a map). */
    Object getJSON();

    /**
     * Narrows Object.clone to return a Function, so callers can clone through the interface
     * without a cast.
     */
    Function clone() throws CloneNotSupportedException;
}
