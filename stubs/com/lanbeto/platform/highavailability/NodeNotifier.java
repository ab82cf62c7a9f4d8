// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform.highavailability;

import com.lanbeto.platform.StandIn;
import com.lanbeto.platform.annotation.Managed;

/**
 * Told when remote nodes become active or unavailable. The stand-in has no remote nodes, so
 * the hooks are only called by {@link PartitionManager#waitForNode(String)} for this node.
 */
@Managed
public abstract class NodeNotifier {
    protected NodeNotifier() {
        StandIn.register(this);
    }

    protected void active(String remoteNode) {
    }

    protected void unavailable(String remoteNode) {
    }
}
