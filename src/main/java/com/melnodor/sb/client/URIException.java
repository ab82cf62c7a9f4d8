/*
 * Checked error raised when a StreamBase URI's scheme, parameter, port or host can't be used; the
 * two-argument form keeps the underlying cause.
 */
package com.melnodor.sb.client;

import com.melnodor.sb.StreamBaseException;

/**
 * A StreamBase URI (sb://host:port/container;param=value) could not be parsed.
 */
public class URIException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public URIException(String message) {
        super(message);
    }

    public URIException(String message, Throwable cause) {
        super(message, cause);
    }
}
