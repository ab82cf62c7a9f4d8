// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform;

/** A transaction deadlock; the transaction is retried. */
public class DeadlockError extends Error {
    private static final long serialVersionUID = 1L;

    public DeadlockError(String message) {
        super(message);
    }

    public DeadlockError(String message, Throwable cause) {
        super(message, cause);
    }
}
