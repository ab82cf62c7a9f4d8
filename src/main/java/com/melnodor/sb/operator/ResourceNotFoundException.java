/*
 * Error for a resource that cannot be found, which keeps the requested name as a field so callers
 * need not parse the message.
 */
package com.melnodor.sb.operator;

import com.melnodor.sb.StreamBaseException;

/**
 * Thrown when an operator asks for a resource file that no resource resolver can find.
 */
public class ResourceNotFoundException extends StreamBaseException {
    private static final long serialVersionUID = 1L;
    private final String resourceName;

    /** @param resourceName the name of the missing resource */
    public ResourceNotFoundException(String resourceName) {
        super("Resource not found: " + resourceName);
        this.resourceName = resourceName;
    }

    public String getResourceName() {
        return resourceName;
    }
}
