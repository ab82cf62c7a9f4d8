// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform.switchadmin;

/** An administration operation failed. */
public class OperationFailed extends Exception {
    private static final long serialVersionUID = 1L;

    public OperationFailed(String message) {
        super(message);
    }
}
