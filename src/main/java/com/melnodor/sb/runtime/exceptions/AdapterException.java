/*
 * An EvalException subclass that marks an error as coming from a Java operator or adapter, built
 * from a message, a cause, or both.
 */
package com.melnodor.sb.runtime.exceptions;

/**
 * An error raised by a Java operator or adapter (reported on the error stream as an adapter error).
 */
public class AdapterException extends EvalException {
    private static final long serialVersionUID = 1L;

    public AdapterException(String message) {
        super(message);
    }

    public AdapterException(Throwable cause) {
        super(cause);
    }

    public AdapterException(String message, Throwable cause) {
        super(message, cause);
    }
}
