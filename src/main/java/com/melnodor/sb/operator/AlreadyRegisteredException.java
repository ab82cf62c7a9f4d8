/*
 * A checked exception carrying only a message; SharedObjectManager.registerSharedObject declares
 * it for a key that is already taken.
 */
package com.melnodor.sb.operator;

import com.melnodor.sb.StreamBaseException;

/**
 * Thrown when a shared object is registered under a key that already has one.
 */
public class AlreadyRegisteredException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public AlreadyRegisteredException(String message) {
        super(message);
    }
}
