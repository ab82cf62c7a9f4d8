/*
 * Defines a StreamBaseException subclass raised when an operation has no implementation. Each
 * constructor forwards its message, cause and optional location to the superclass unchanged, so
 * handlers of StreamBaseException catch it too.
 */
package com.melnodor.sb;

import com.melnodor.sb.util.LocatedItem;

/**
 * The requested operation is not implemented.
 */
public class NotImplementedException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public NotImplementedException() {
        super();
    }

    public NotImplementedException(String message) {
        super(message);
    }

    public NotImplementedException(String message, Throwable cause) {
        super(message, cause);
    }

    public NotImplementedException(Throwable cause) {
        super(cause);
    }

    /**
     * The loc forms hand loc to StreamBaseException along with the message or cause.
     */
    public NotImplementedException(LocatedItem loc, String message) {
        super(loc, message);
    }

    public NotImplementedException(LocatedItem loc, String message, Throwable cause) {
        super(loc, message, cause);
    }

    public NotImplementedException(LocatedItem loc, Throwable cause) {
        super(loc, cause);
    }
}
