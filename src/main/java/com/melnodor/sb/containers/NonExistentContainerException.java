/*
 * Signals that a name was looked up but no container has it.
 */
package com.melnodor.sb.containers;

/**
 * No container of the given name exists.
 */
public class NonExistentContainerException extends ContainerException {
    private static final long serialVersionUID = 1L;

    public NonExistentContainerException(String message) {
        super(message);
    }
}
