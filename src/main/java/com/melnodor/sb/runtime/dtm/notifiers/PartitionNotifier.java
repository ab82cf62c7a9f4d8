/*
 * Reports a partition's move into or out of the ACTIVE state to the server's container manager.
 * stateChange receives the old and new partition and ignores every transition that does not cross
 * ACTIVE. Otherwise it calls partitionActive or partitionNotActive. Unless the engine is stopping,
 * each of these first enqueues a cluster notification tuple with the partition name, new state and
 * previous state on the system control stream, then calls the matching container manager method.
 * NotifierManager finds instances through the key declared here on partition and jvmName, one per
 * partition per engine.
 */
package com.melnodor.sb.runtime.dtm.notifiers;

import com.lanbeto.internal.Pinned;
import com.lanbeto.platform.annotation.Asynchronous;
import com.lanbeto.platform.annotation.ByReference;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.highavailability.Partition;
import com.lanbeto.platform.swbuiltin.EngineServices;
import com.melnodor.sb.ClusterNotificationTupleFields;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.runtime.SystemApp;
import com.melnodor.sb.sbd.StreamBaseServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a notifier used to handle change in a partition
 * 
 */
@Key(   name = PartitionNotifier.BY_PARTITION_AND_JVMNAME_KEY, 
        fields = { PartitionNotifier.PARTITION_FIELD,
                   PartitionNotifier.JVMNAME_FIELD })
public class PartitionNotifier extends
        com.lanbeto.platform.highavailability.PartitionNotifier {

    
    private static final Logger LOGGER = LoggerFactory.getLogger(PartitionNotifier.class);
    
    // These names must match the @Key annotation above, since NotifierManager builds its queries
    // from them.
    final static String BY_PARTITION_AND_JVMNAME_KEY = "ByPartitionAndjvmName";
    final static String PARTITION_FIELD = "partition";
    final static String JVMNAME_FIELD = "jvmName";
    @ByReference
    private StreamBaseServer sbServer;
    final String jvmName;
    final String partition;

    public PartitionNotifier(StreamBaseServer sbServer, String jvmName, String partition) {
        this.sbServer = sbServer;
        this.jvmName = jvmName;
        this.partition = partition;
    }
    
    @Override
    protected void stateChange(Partition oldPartition, Partition newPartition) {
        if( EngineServices.isStopping()) {
            return;
        }
        
        // For example, old ACTIVE with new ACTIVE matches neither branch below, and neither does a
        // change between two states other than ACTIVE.
        Partition.State oldState = oldPartition.getCurrentState();
        Partition.State newState = newPartition.getCurrentState();
        // The name comes from the new partition object and is what the container manager callbacks
        // receive.
        String name = newPartition.getName();
        
        // Only changes between active and not active are reported
        if ((newState == Partition.State.ACTIVE) && (oldState != Partition.State.ACTIVE)) {
            partitionActive(name, oldState, newState);
        } else if ((newState != Partition.State.ACTIVE) && (oldState == Partition.State.ACTIVE)) {
            partitionNotActive(name, oldState, newState);            
        }
    }

    @Pinned
    private void sendSystemContainerNotificationTuple(String partitionName, Partition.State previousState, Partition.State currentState) {
        assert(this.sbServer != null) : (this + " having null StreamBaseServer on engine " + System.getProperty("com.lanbeto.platform.engine.name"));
        
        // A StreamBaseException from the enqueue is only logged, and the caller still invokes the
        // container manager callback afterwards.
        try {
            LOGGER.debug("PartitionNotifier sending tuple for {} becoming {} from {}", partitionName, currentState, previousState);
            Tuple t = ClusterNotificationTupleFields.newTuple(
                    2,
                    partitionName, currentState.toString(), previousState.toString());
            sbServer.getContainerManager().systemEnqueue(SystemApp.CONTROL_STREAM, t);
        } catch (StreamBaseException e) {
            LOGGER.warn(e.toString());
        }
    }
    
    @Pinned
    private void partitionActiveNotificationCallback(String partitionName) {
        assert(this.sbServer != null) : (this + " having null StreamBaseServer on engine " + System.getProperty("com.lanbeto.platform.engine.name"));
        this.sbServer.getContainerManager().partitionActive(partitionName);
    }
    
    @Pinned
    private void partitionNotActiveNotificationCallback(String partitionName) {
        assert(this.sbServer != null) : (this + " having null StreamBaseServer on engine " + System.getProperty("com.lanbeto.platform.engine.name"));
        this.sbServer.getContainerManager().partitionNotActive(partitionName);
    }
    
    
    @Asynchronous
    private void partitionActive(
            String partitionName, Partition.State previousState, Partition.State currentState) {
        // This repeats the check in stateChange, so a notification is also dropped if the engine
        // starts stopping between the two checks.
        if( !EngineServices.isStopping()) {
            sendSystemContainerNotificationTuple(partitionName, previousState, currentState);
            partitionActiveNotificationCallback(partitionName);
        }
    }
    
    @Asynchronous
    private void partitionNotActive(
            String partitionName, Partition.State previousState, Partition.State currentState) {
        if( !EngineServices.isStopping()) {
            sendSystemContainerNotificationTuple(partitionName, previousState, currentState);
            partitionNotActiveNotificationCallback(partitionName);
        }
    }
    
    
    void setServer(StreamBaseServer sbServer) {
        this.sbServer = sbServer;
    }
}
