package com.melnodor.sb.containers;

import com.melnodor.sb.util.Msg;

/** 
 * Exception that occurs when trying to perform an action on a 
 * non-started container where the container is required to be started.
 */
@SuppressWarnings("serial")
public class ContainerNotStartedException extends ContainerException {

    
    ContainerNotStartedException(String containerName) {
        // There is no underlying cause.
        this(containerName, null);
    }
    
    ContainerNotStartedException(final String containerName,
            final Throwable cause) {
        super(Msg.format("Container {0} not started", containerName), cause);
        // Every instance carries code SB-CT-0000, whichever constructor is used.
        setCode("SB-CT-0000");
    }
}
