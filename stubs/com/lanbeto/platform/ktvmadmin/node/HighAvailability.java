// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform.ktvmadmin.node;

/** The node's high-availability administration bean; the node shows what it returns. */
public abstract class HighAvailability {
    protected HighAvailability() {
    }

    /** @return the availability zones of this node, comma-separated */
    public abstract String getNodeAvailabilityZones();
}
