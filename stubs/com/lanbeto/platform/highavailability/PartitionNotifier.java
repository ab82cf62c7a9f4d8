// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform.highavailability;

import com.lanbeto.platform.StandIn;
import com.lanbeto.platform.annotation.Managed;

/** Told of the state changes of the partitions it is attached to ({@link Partition#setNotifier}). */
@Managed
public class PartitionNotifier {
    public PartitionNotifier() {
        StandIn.register(this);
    }

    protected void stateChange(Partition oldPartition, Partition newPartition) {
    }

    void notifyChange(Partition oldPartition, Partition newPartition) {
        stateChange(oldPartition, newPartition);
    }
}
