/*
 * Checked exception for discovery failures, keeping the underlying exception as its cause when
 * there is one.
 */
package com.tibco.ep.dtm.discovery;

/**
 * A service could not be published, found or browsed.
 */
public class DiscoveryException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DiscoveryException(String message)
    {
        super(message);
    }

    public DiscoveryException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
