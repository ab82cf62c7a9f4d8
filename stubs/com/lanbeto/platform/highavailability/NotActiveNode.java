// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform.highavailability;

/** The operation needs the partition's active node. */
public class NotActiveNode extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NotActiveNode(String message) {
        super(message);
    }
}
