package com.melnodor.sb.runtime;

import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.highavailability.PartitionManager;
import com.lanbeto.platform.highavailability.PartitionNotFound;
import com.melnodor.sb.ir.ClusterAwareIr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The cluster awareness of one Java operator: by its policy it installs the node notifiers that
 * start and stop the operator as the cluster changes (the node becoming active, enough nodes, an
 * availability zone, the operator's data partitions, quorum loss), and removes them again.
 */
public class ClusterAware {
    private final String operatorName;
    private final Module module;
    private final ClusterAwareIr.ClusterAwareType type;
    private final List<Object> notifiers = new ArrayList<Object>();
    /** Partition notifiers already set to the partitions' state. */
    private static final Set<Object> INITIALIZED = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    public ClusterAware(String operatorName, Module module, ClusterAwareIr.ClusterAwareType type, long activeNodes,
                        String availabilityZone, String[] activePartitions, boolean quorumLost) {
        this.operatorName = operatorName;
        this.module = module;
        this.type = type;
        switch (type.name()) {
        case "ACTIVE_SINGLE_NODE":
        case "ACTIVE_MULTIPLE_NODES":
            ClusterAwareClusterNotifier clusterNotifier = ClusterAwareClusterNotifier.getOrCreate(module, operatorName,
                type.name().equals("ACTIVE_SINGLE_NODE") ? 1L : activeNodes);
            notifiers.add(clusterNotifier);
            // the nodes already active count at once
            clusterNotifier.invokeNotifier();
            break;
        case "ACTIVE_ZONE":
            notifiers.add(ClusterAwareAvailabilityZoneNotifier.getOrCreate(module, operatorName, availabilityZone));
            break;
        case "ACTIVE_PARTITIONS":
            ClusterAwarePartitionNotifier partitionNotifier = ClusterAwarePartitionNotifier.getOrCreate(module, operatorName);
            notifiers.add(partitionNotifier);
            // attached to each partition defined now, then started if one is already active here;
            // only by the first operator instance: a restart (which builds another) is the notifier's own
            if (!INITIALIZED.add(partitionNotifier)) {
                break;
            }
            for (String partition : activePartitions) {
                try {
                    PartitionManager.getPartition(partition).setNotifier(partitionNotifier);
                } catch (PartitionNotFound e) {
                    continue;
                }
                partitionNotifier.initialize(partition);
            }
            break;
        default:
            break;
        }
        if (quorumLost) {
            notifiers.add(ClusterAwareQuorumNotifier.getOrCreate(module, operatorName, availabilityZone));
        }
    }

    /** @return the key under which the notifiers of an operator are stored */
    public static String getNotifierPathName(String operatorName, Module module) {
        return module.getPath().child(operatorName).toString();
    }

    public ClusterAwareIr.ClusterAwareType getType() {
        return type;
    }

    /** Removes the operator's notifiers. */
    public void cleanup() {
        for (Object n : notifiers) {
            INITIALIZED.remove(n);
            ManagedObject.delete(n);
        }
        notifiers.clear();
    }

    @Override
    public String toString() {
        return "ClusterAware[" + getNotifierPathName(operatorName, module) + ", " + type + "]";
    }
}
