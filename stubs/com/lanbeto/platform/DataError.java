// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform;

/** Shared-memory data is missing or wrong (e.g. an unknown type). */
public class DataError extends Error {
    private static final long serialVersionUID = 1L;

    public DataError(String message) {
        super(message);
    }

    public DataError(String message, Throwable cause) {
        super(message, cause);
    }
}
