/*
 * Signals that a dequeue buffer is too small and carries the byte size a retry needs.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;

/**
 * A dequeue buffer can't hold the tuples waiting for it; the caller retries with at least
 * getRequiredSize bytes.
 */
public class DequeueBufferTooSmallException extends StreamBaseException {
    private static final long serialVersionUID = 1L;
    /**
     * DequeueContext sets this to header bytes plus tuple bytes, not to tuple bytes alone.
     */
    private final int requiredSize;

    public DequeueBufferTooSmallException(String message, int requiredSize) {
        super(message);
        this.requiredSize = requiredSize;
    }

    public int getRequiredSize() {
        return requiredSize;
    }
}
