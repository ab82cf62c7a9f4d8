/*
 * Reports loss of quorum in one availability zone to the server's container manager. Deactivation
 * comes in two steps: preDeactivate stores the reason and always returns true. postDeactivate then
 * delivers using that stored reason, unless the engine is stopping. It enqueues a tuple with the
 * zone name, "Lost quorum" and the reason on the system control stream, then calls
 * remoteQuorumLost.
 */
package com.melnodor.sb.runtime.dtm.notifiers;

import com.lanbeto.internal.Pinned;
import com.lanbeto.platform.annotation.Asynchronous;
import com.lanbeto.platform.annotation.ByReference;
import com.lanbeto.platform.swbuiltin.EngineServices;
import com.melnodor.sb.ClusterNotificationTupleFields;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.runtime.SystemApp;
import com.melnodor.sb.sbd.StreamBaseServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a notifier used to handle quorum change
 * 
 *
 */
public class QuorumNotifier extends com.tibco.ep.dtm.ha.notifiers.QuorumNotifier {

    
    private static final Logger LOGGER = LoggerFactory.getLogger(QuorumNotifier.class);
    @ByReference
    private StreamBaseServer sbServer;
    /**
     * Shared between preDeactivate and postDeactivate; it stays null if postDeactivate runs
     * without a prior preDeactivate.
     */
    private String reason;
    /** The engine that installed the notifier. */
    final String jvmName;

    protected QuorumNotifier(String availabilityZoneName, String jvmName, StreamBaseServer sbServer) {
        super(availabilityZoneName);
        // NotifierManager compares jvmName when deleting, since quorum notifiers have no key to
        // look them up by.
        this.jvmName = jvmName;
        this.sbServer = sbServer;
    }
    
    @Override
    public void activate() { }

    @Override
    public boolean preDeactivate(String reason) {
        this.reason = reason;
        return true;
    }

    @Override
    public void postDeactivate() {
        deliverQuorumNotifications(this.reason);
    }

    @Pinned
    private void sendSystemContainerNotificationTuple(String reason) {
        assert(this.sbServer != null) : (this + " having null StreamBaseServer on engine " + System.getProperty("com.lanbeto.platform.engine.name"));
        
        try {
            LOGGER.debug("QuorumNotifier sending tuple for quorum lost due to {}", reason);
            Tuple t = ClusterNotificationTupleFields.newTuple(
                    0,
                    this.getAvailabilityZone(), "Lost quorum", reason);
            sbServer.getContainerManager().systemEnqueue(SystemApp.CONTROL_STREAM, t);
        } catch (StreamBaseException e) {
            LOGGER.warn(e.toString());
        }
    }
    
    @Pinned
    private void invokeNotificationCallbacks(String reason) {
        assert(this.sbServer != null) : (this + " having null StreamBaseServer on engine " + System.getProperty("com.lanbeto.platform.engine.name"));
        
        this.sbServer.getContainerManager().remoteQuorumLost(this.getAvailabilityZone(), reason);
    }
    
    
    @Asynchronous
    private void deliverQuorumNotifications(String reason) {
        if( !EngineServices.isStopping()) {
            sendSystemContainerNotificationTuple(reason);
            invokeNotificationCallbacks(reason);
        }
    }
    
    void setServer(StreamBaseServer sbServer) {
        this.sbServer = sbServer;
    }
}
