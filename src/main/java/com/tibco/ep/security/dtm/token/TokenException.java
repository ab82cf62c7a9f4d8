/*
 * Checked exception that token code throws for creation or verification failures, with an optional
 * cause.
 */
package com.tibco.ep.security.dtm.token;

/**
 * A token could not be created or verified, or the keys to do so are not available.
 */
public class TokenException extends Exception
{
    private static final long serialVersionUID = 1L;

    public TokenException(String message)
    {
        super(message);
    }

    public TokenException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
