/*
 * Signals that the node has no started application for a task or handle, with or without a cause.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;

/**
 * The node has no application started to run a task or hold a handle.
 */
public class NoSuchApplicationException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public NoSuchApplicationException(String message) {
        super(message);
    }

    public NoSuchApplicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
