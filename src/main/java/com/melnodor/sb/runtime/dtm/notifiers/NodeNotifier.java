/*
 * Turns node state changes reported by the high-availability base class into two deliveries to the
 * server's container manager. Both active and unavailable route to deliverNotifications with a
 * RemoteNodeState value. Unless the engine is stopping, that method first enqueues a cluster
 * notification tuple on the system control stream and then calls remoteNodeNotification.
 * NotifierManager looks up or creates instances through the jvmName key declared here, one per
 * engine name; the server is bound at creation and can be replaced with setServer.
 */
package com.melnodor.sb.runtime.dtm.notifiers;

import com.lanbeto.internal.Pinned;
import com.lanbeto.platform.annotation.Asynchronous;
import com.lanbeto.platform.annotation.ByReference;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.swbuiltin.EngineServices;
import com.melnodor.sb.ClusterNotificationTupleFields;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.runtime.SystemApp;
import com.melnodor.sb.sbd.StreamBaseServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides notifications relating to node state change. This
 * includes node going active as well as node being un-available.
 * 
 *
 */
@Key(name = NodeNotifier.BY_JVMNAME_KEY, fields = { NodeNotifier.JVMNAME_FIELD })
public class NodeNotifier extends com.lanbeto.platform.highavailability.NodeNotifier {

    private static final Logger LOGGER = LoggerFactory.getLogger(NodeNotifier.class);
    public static final String BY_JVMNAME_KEY = "ByjvmName";
    public static final String JVMNAME_FIELD = "jvmName";
    // Key field for BY_JVMNAME_KEY; NotifierManager queries it with the engine name property, so
    // its value identifies which engine this notifier belongs to.
    final String jvmName;
    
    @ByReference
    private StreamBaseServer sbServer;
    
    NodeNotifier(String jvmName, StreamBaseServer sbServer) {
        this.jvmName = jvmName;
        this.sbServer = sbServer;
    }
    
    @Override
    protected void active(String node) {
        deliverNotifications(RemoteNodeState.NODE_ACTIVE, node);
    }
    
    @Override
    protected void unavailable(String node) {
        deliverNotifications(RemoteNodeState.NODE_UNAVAILABLE, node);
    }
    
    @Pinned
    private void sendNodeNotificationTuple(RemoteNodeState nodeState, String remoteNode) {
        assert(this.sbServer != null) : (this + " having null StreamBaseServer on engine " + System.getProperty("com.lanbeto.platform.engine.name"));
        try {
            LOGGER.debug("NodeNotifier sending tuple for {} {}", remoteNode, nodeState.name());
            Tuple t = ClusterNotificationTupleFields.newTuple(
                    1,
                    remoteNode, nodeState.toString(), null);
            sbServer.getContainerManager().systemEnqueue(SystemApp.CONTROL_STREAM, t);
        } catch (StreamBaseException e) {
            // The exception is only logged, so deliverNotifications still goes on to
            // invokeNotificationCallbacks after a failed enqueue.
            LOGGER.warn(e.toString());
        }
    }
    
    @Pinned
    private void invokeNotificationCallbacks(RemoteNodeState nodeState, String remoteNode) {
        assert(this.sbServer != null) : (this + " having null StreamBaseServer on engine " + System.getProperty("com.lanbeto.platform.engine.name"));
        this.sbServer.getContainerManager().remoteNodeNotification(nodeState, remoteNode);
    }
    
    
    @Asynchronous
    private void deliverNotifications(RemoteNodeState nodeState, String remoteNode) {
        // The tuple is enqueued before the callback runs; when the engine is stopping, neither
        // happens and the notification is dropped.
        if( !EngineServices.isStopping()) {
            sendNodeNotificationTuple(nodeState, remoteNode);
            invokeNotificationCallbacks(nodeState, remoteNode);
        }
    }
    
    public StreamBaseServer getServer() {
        return this.sbServer;
    }
    
    void setServer(StreamBaseServer server) {
        this.sbServer = server;
    }
}
