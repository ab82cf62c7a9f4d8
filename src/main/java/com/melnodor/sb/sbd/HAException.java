/*
 * Signals a failure in high-availability setup or a leadership change, with or without a cause.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;

/**
 * High-availability setup or leadership change failed.
 */
public class HAException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public HAException(String message) {
        super(message);
    }

    public HAException(String message, Throwable cause) {
        super(message, cause);
    }
}
