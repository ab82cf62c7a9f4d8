/*
 * Unchecked exception for conditions that should not occur; AppCommand.run catches it alongside
 * validation and I/O errors and prints only its message.
 */
package com.tibco.ep.dtm.logging;

/**
 * An internal error: a condition the code does not expect (a broken invariant, a bad built-in
 * pattern or resource), as opposed to a user or configuration error.
 */
public class InternalErrorException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public InternalErrorException(String message)
    {
        super(message);
    }

    public InternalErrorException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
