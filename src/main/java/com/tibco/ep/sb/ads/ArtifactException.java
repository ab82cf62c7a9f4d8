/*
 * Failure type of the artifact service. It extends StreamBaseException and provides the message,
 * cause, and message-plus-cause constructors.
 */
package com.tibco.ep.sb.ads;

import com.melnodor.sb.StreamBaseException;

/**
 * An artifact could not be registered, distributed, validated or applied, or did not arrive in
 * time.
 */
public class ArtifactException extends StreamBaseException
{
    private static final long serialVersionUID = 1L;

    public ArtifactException(String message)
    {
        super(message);
    }

    public ArtifactException(Throwable cause)
    {
        super(cause);
    }

    public ArtifactException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
