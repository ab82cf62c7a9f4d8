/*
 * Base exception for every container failure; the three constructors pass the message, the cause
 * or both straight to StreamBaseException, so callers can catch this one type for all container
 * errors.
 */
package com.melnodor.sb.containers;

import com.melnodor.sb.StreamBaseException;

/**
 * A container could not be created, found, changed or run.
 */
public class ContainerException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public ContainerException(String message) {
        super(message);
    }

    public ContainerException(String message, Throwable cause) {
        super(message, cause);
    }

    public ContainerException(Throwable cause) {
        super(cause);
    }
}
