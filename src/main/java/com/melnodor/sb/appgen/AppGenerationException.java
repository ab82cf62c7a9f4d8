/*
 * Signals that generating an application's Java code failed, carrying a message, a cause or both
 * up the StreamBaseException hierarchy.
 */
package com.melnodor.sb.appgen;

import com.melnodor.sb.StreamBaseException;

/**
 * Generating the Java code of an application failed.
 */
public class AppGenerationException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public AppGenerationException(String message) {
        super(message);
    }

    public AppGenerationException(String message, Throwable cause) {
        super(message, cause);
    }

    public AppGenerationException(Throwable cause) {
        super(cause);
    }
}
