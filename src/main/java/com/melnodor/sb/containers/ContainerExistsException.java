/*
 * Signals a name clash when a container is added, so callers can catch it apart from other
 * container failures.
 */
package com.melnodor.sb.containers;

/**
 * A container of the given name exists already, or is being added.
 */
public class ContainerExistsException extends ContainerException {
    private static final long serialVersionUID = 1L;

    public ContainerExistsException(String message) {
        super(message);
    }
}
