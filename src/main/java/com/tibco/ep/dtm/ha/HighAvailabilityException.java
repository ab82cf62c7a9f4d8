/*
 * Checked exception for high-availability configuration failures; both constructors only pass
 * their message, and the cause where given, straight to Exception.
 */
package com.tibco.ep.dtm.ha;

/**
 * Thrown when a high-availability operation (policy, availability zone, partition or mapper
 * configuration) cannot be carried out.
 */
public class HighAvailabilityException extends Exception
{
    private static final long serialVersionUID = 1L;

    public HighAvailabilityException(String message)
    {
        super(message);
    }

    public HighAvailabilityException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
