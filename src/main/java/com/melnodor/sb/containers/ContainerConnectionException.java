/*
 * Signals an invalid container connection; constructors given a container, connection or endpoint
 * append a labeled, quoted identification of it to the message through one shared formatter, and
 * some keep a cause.
 */
package com.melnodor.sb.containers;

import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

/**
 * Thrown if the container connection is invalid
 */
public class ContainerConnectionException extends ContainerException {

    public ContainerConnectionException(String msg) {
        super(msg);
    }

    public ContainerConnectionException(String msg, Throwable e) {
        super(msg, e);
    }

    public ContainerConnectionException(String msg, Container container) {
        super(getMessage(msg, container));
    }

    public ContainerConnectionException(String msg, ContainerConnection connection) {
        super(getMessage(msg, connection));
    }

    public ContainerConnectionException(String msg, ContainerConnection connection, Throwable e) {
        super(getMessage(msg, connection), e);
    }

    public ContainerConnectionException(String msg, Endpoint endPoint) {
        super(getMessage(msg, endPoint));
    }

    public ContainerConnectionException(String msg, Endpoint endPoint, Throwable e) {
        super(getMessage(msg, endPoint), e);
    }

    /**
     * Identifies the container by its name rather than by the object itself.
     */
    private static String getMessage(String msg, Container container) {
        return getMessage(msg, "container", container.getName());
    }

    private static String getMessage(String msg, ContainerConnection connection) {
        return getMessage(msg, "connection", connection);
    }

    private static String getMessage(String msg, Endpoint endPoint) {
        return getMessage(msg, "endPoint stream", endPoint);
    }

    /**
     * With msg "bad" and label "connection" the result is "bad (connection: Q)", where Q is
     * Util.quote applied to the object.
     */
    private static String getMessage(String msg, String label, Object o) {
        return Msg.format("{0} ({1}: {2})", msg, label, Util.quote(o));
    }

}
