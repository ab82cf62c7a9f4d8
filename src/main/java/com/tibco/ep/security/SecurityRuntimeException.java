/*
 * Unchecked exception raised by the security code when a store, a profile lookup, the master
 * secret or a cipher step fails; the three constructors pass the message, the cause or both
 * straight to RuntimeException.
 */
package com.tibco.ep.security;

/**
 * A security operation failed: a secret could not be deciphered, a key store could not be read,
 * a realm could not be built, and the like.
 */
public class SecurityRuntimeException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public SecurityRuntimeException(String message)
    {
        super(message);
    }

    public SecurityRuntimeException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public SecurityRuntimeException(Throwable cause)
    {
        super(cause);
    }
}
