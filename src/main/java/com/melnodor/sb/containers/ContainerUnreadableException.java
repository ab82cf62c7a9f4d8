/*
 * Reports that a container's application file cannot be read, with one message built from the
 * file's absolute path, the container name and a reason.
 */
package com.melnodor.sb.containers;

import com.melnodor.sb.util.Msg;

import java.io.File;

@SuppressWarnings("serial")
public class ContainerUnreadableException extends ContainerException {

    public ContainerUnreadableException(final File filename,
            final String containerName, final String msg) {
        super(msg(filename, containerName, msg));
    }

    public ContainerUnreadableException(final File filename,
            final String containerName, final Throwable t) {
        // Uses the cause's message as the reason and keeps the cause chained.
        super(msg(filename, containerName, t.getMessage()), t);
    }

    private static String msg(final File filename, final String containerName,
            final String msg) {
        return Msg.format(
                "Unable to read application file \"{0}\" for container \"{1}\": {2}",
                filename.getAbsolutePath(), containerName, msg);
    }
}
