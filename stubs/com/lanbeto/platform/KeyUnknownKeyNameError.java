// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform;

/** A key name the type does not define. */
public class KeyUnknownKeyNameError extends Error {
    private static final long serialVersionUID = 1L;

    public KeyUnknownKeyNameError(String message) {
        super(message);
    }

    public KeyUnknownKeyNameError(String message, Throwable cause) {
        super(message, cause);
    }
}
