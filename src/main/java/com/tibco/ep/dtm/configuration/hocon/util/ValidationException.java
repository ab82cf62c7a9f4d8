/*
 * Checked exception for a configuration value, variable or schema that fails validation,
 * optionally carrying the underlying cause.
 */
package com.tibco.ep.dtm.configuration.hocon.util;

/**
 * A configuration value, variable or schema failed validation. The message says what and where.
 */
public class ValidationException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ValidationException(String message)
    {
        super(message);
    }

    public ValidationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
