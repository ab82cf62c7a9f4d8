package com.tibco.ep.dtm.ha.routing;

import com.lanbeto.platform.DeleteTrigger;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.ResourceUnavailableException;
import com.lanbeto.platform.Shutdown;
import com.lanbeto.platform.annotation.KeyField;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A router that broadcasts to all instances across the cluster
 *
 */
public abstract class BroadcastRouter extends Router implements DeleteTrigger {

    static final Logger m_logger = LoggerFactory.getLogger(BroadcastRouter.class);

    /**
     * Holds the local node at index 0 from construction on; the notifier then appends and removes
     * remote node names.
     */
    private String [] m_nodes = new String [1];

    private NodeNotifier m_nodeNotifier;     // Node notifier tracking the active nodes

    private static class NodeNotifier extends com.lanbeto.platform.highavailability.NodeNotifier {

        BroadcastRouter m_router;

        NodeNotifier(BroadcastRouter router) {
            m_router = router;
        }

        @Override
        public void active(String remoteNode) {
            // Builds a new array and swaps it in rather than editing in place, so a broadcast
            // already looping over the old array is not disturbed.
            ArrayList<String> nodes = new ArrayList<String>(Arrays.asList(m_router.m_nodes));
            nodes.add(remoteNode);
            m_router.m_nodes = nodes.toArray(new String[0]);
        }

        @Override
        public void unavailable(String remoteNode) {
            ArrayList<String> nodes = new ArrayList<String>(Arrays.asList(m_router.m_nodes));
            // Removes only the first equal entry; a name not in the list leaves it unchanged.
            nodes.remove(remoteNode);
            m_router.m_nodes = nodes.toArray(new String[0]);
        }
    }

    /**
     * Constructor for BroadcastRouter
     * @param routerName the name of the router
     */
    protected BroadcastRouter(@KeyField(fieldName="m_routerName") String routerName) {
        super(routerName);
        m_nodes[0] = System.getProperty("com.lanbeto.platform.node.name");
        m_nodeNotifier = new NodeNotifier(this);
        Shutdown.deleteOnExit(m_nodeNotifier);
    }

    /* (non-Javadoc)
     * @see com.lanbeto.platform.DeleteTrigger#uponDelete()
     *
     * Remove the node notifier
     */
    @Override
    public void uponDelete() {
        // The notifier is also registered for deletion on exit, so it may already be gone; this
        // check keeps it from being deleted twice.
        if (!ManagedObject.isEmpty(m_nodeNotifier)) {
            ManagedObject.delete(m_nodeNotifier);
        }
    }

    /* (non-Javadoc)
     * @see com.tibco.ep.dtm.ha.routing.Router#getRouterType()
     */
    @Override
    public String getRouterType() {
        return "Broadcast";
    }

    /**
     * Send a broadcast request to all engines
     * @param type the type of the request (asyn or sync)
     * @param targetName ignored
     * @param payload the tuple to broadcast
     */
    @Override
    public void sendRequest(RequestType type, String targetName, byte[] payload) {
        sendRequest(type, payload);
    }

    /**
     * Send a broadcast request to all engines
     * @param type the type of the request (asyn or sync)
     * @param payload the tuple to broadcast
     */
    public void sendRequest(RequestType type, byte[] payload) {

        // A failure for one node is logged and the loop goes on, so the remaining nodes still
        // receive the request; an unconfigured router therefore logs one warning per node instead
        // of throwing.
        for (String nodeName : m_nodes) {
            try {
                NodeDispatcher disp = NodeDispatcher.get(m_routerName, nodeName);
                sendRequest(type, disp, payload);
            } catch (ResourceUnavailableException ex) {
                m_logger.warn("Broadcast request to node {} failed", nodeName, ex);
            }
        }
    }
}
