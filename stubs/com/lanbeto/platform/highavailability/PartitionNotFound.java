// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform.highavailability;

/** No partition of that name is defined. */
public class PartitionNotFound extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public PartitionNotFound(String message) {
        super(message);
    }
}
