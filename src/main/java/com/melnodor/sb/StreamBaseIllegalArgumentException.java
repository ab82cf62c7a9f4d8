/*
 * An unchecked argument error raised by the server's own code, which callers may catch and rewrap
 * with a source location.
 */
package com.melnodor.sb;

/**
 * An argument was rejected (e.g. a schema built from duplicate or badly named fields). Unchecked,
 * so constructors can throw it; callers that can report it catch it and wrap it with a location.
 */
public class StreamBaseIllegalArgumentException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    public StreamBaseIllegalArgumentException(String message) {
        super(message);
    }

    public StreamBaseIllegalArgumentException(String message, Throwable cause) {
        super(message, cause);
    }

    public StreamBaseIllegalArgumentException(Throwable cause) {
        // Takes the cause's message as its own, not cause.toString() as
        // IllegalArgumentException(Throwable) would.
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
