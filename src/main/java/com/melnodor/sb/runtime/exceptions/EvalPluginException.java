/*
 * An EvalException subclass for failures in plugged-in user code, constructed from a message, a
 * cause, or both together.
 */
package com.melnodor.sb.runtime.exceptions;

/**
 * An error in user code plugged into the server (a Java operator, function or adapter).
 */
public class EvalPluginException extends EvalException {
    private static final long serialVersionUID = 1L;

    public EvalPluginException(String message) {
        super(message);
    }

    public EvalPluginException(Throwable cause) {
        super(cause);
    }

    public EvalPluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
