// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform.highavailability;

import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.StandIn;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.annotation.Managed;

/**
 * Told when remote nodes become active or unavailable. The stand-in has no remote nodes; a test
 * raises a node's loss with {@link #nodeDown(String)}.
 */
@Managed
public abstract class NodeNotifier {
    protected NodeNotifier() {
        StandIn.register(this);
    }

    protected void active(String remoteNode) {
    }

    /** Tells every node notifier that a remote node became unavailable (after the caller's transaction). */
    public static void nodeDown(String remoteNode) {
        Transaction.afterCommit(() -> {
            for (NodeNotifier n : ManagedObject.extent(NodeNotifier.class)) {
                n.unavailable(remoteNode);
            }
        });
    }

    protected void unavailable(String remoteNode) {
    }
}
