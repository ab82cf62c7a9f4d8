// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform;

/** An object with the same unique key already exists. */
public class ObjectNotUniqueError extends Error {
    private static final long serialVersionUID = 1L;

    public ObjectNotUniqueError(String message) {
        super(message);
    }

    public ObjectNotUniqueError(String message, Throwable cause) {
        super(message, cause);
    }
}
