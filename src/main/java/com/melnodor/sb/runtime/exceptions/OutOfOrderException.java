/*
 * An EvalException subclass raised when a tuple breaks the ascending order an operator requires;
 * it carries a message and an optional cause.
 */
package com.melnodor.sb.runtime.exceptions;

/**
 * A tuple arrived whose ordering value is lower than one already seen (or null) where an
 * operator requires ascending order.
 */
public class OutOfOrderException extends EvalException {
    private static final long serialVersionUID = 1L;

    public OutOfOrderException(String message) {
        super(message);
    }

    public OutOfOrderException(String message, Throwable cause) {
        super(message, cause);
    }
}
