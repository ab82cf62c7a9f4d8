/*
 * Wraps a failure in an unchecked type; each constructor passes straight to RuntimeException, with
 * no location or code.
 */
package com.melnodor.sb;

/**
 * The unchecked counterpart of {@link StreamBaseException}, for failures where a checked exception
 * cannot be thrown (inside callbacks, iterators, static initialisers).
 */
public class StreamBaseRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public StreamBaseRuntimeException() {
        super();
    }

    public StreamBaseRuntimeException(String message) {
        super(message);
    }

    public StreamBaseRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public StreamBaseRuntimeException(Throwable cause) {
        // Here the message becomes cause.toString(), class name included, unlike
        // StreamBaseException's cause constructor.
        super(cause);
    }
}
