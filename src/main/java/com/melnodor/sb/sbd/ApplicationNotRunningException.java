/*
 * A checked exception, built from a message and an optional cause, thrown when a request needs a
 * container or application that is not running.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;

/**
 * A container or application that a request needs is not running.
 */
public class ApplicationNotRunningException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public ApplicationNotRunningException(String message) {
        super(message);
    }

    public ApplicationNotRunningException(String message, Throwable cause) {
        super(message, cause);
    }
}
