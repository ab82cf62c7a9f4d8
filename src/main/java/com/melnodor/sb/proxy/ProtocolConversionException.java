/*
 * Signals that a client-protocol request or reply failed to convert between versions, with an
 * optional cause.
 */
package com.melnodor.sb.proxy;

import com.melnodor.sb.StreamBaseException;

/**
 * A request or reply could not be converted between two versions of the client protocol.
 */
public class ProtocolConversionException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public ProtocolConversionException(String message) {
        super(message);
    }

    public ProtocolConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
