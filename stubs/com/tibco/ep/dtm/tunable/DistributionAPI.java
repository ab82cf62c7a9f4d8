// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.tibco.ep.dtm.tunable;

/** State of the node's distribution (the connection to other nodes). */
public final class DistributionAPI {
    private DistributionAPI() {
    }

    /** @return true: the single node's distribution is always up */
    public static boolean isDistributionRunning() {
        return true;
    }
}
