/*
 * Defines a StreamBaseException subclass for operations that this object or server does not
 * support. Every constructor passes its message, cause and optional location straight to the
 * superclass, so code catching StreamBaseException also receives it.
 */
package com.melnodor.sb;

import com.melnodor.sb.util.LocatedItem;

/**
 * The requested operation is not supported by this object or this server.
 */
public class NotSupportedException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public NotSupportedException() {
        super();
    }

    public NotSupportedException(String message) {
        super(message);
    }

    public NotSupportedException(String message, Throwable cause) {
        super(message, cause);
    }

    public NotSupportedException(Throwable cause) {
        super(cause);
    }

    /**
     * The loc forms hand loc to StreamBaseException along with the message or cause.
     */
    public NotSupportedException(LocatedItem loc, String message) {
        super(loc, message);
    }

    public NotSupportedException(LocatedItem loc, String message, Throwable cause) {
        super(loc, message, cause);
    }

    public NotSupportedException(LocatedItem loc, Throwable cause) {
        super(loc, cause);
    }
}
