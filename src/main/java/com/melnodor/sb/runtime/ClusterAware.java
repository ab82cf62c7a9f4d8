package com.melnodor.sb.runtime;

import com.lanbeto.platform.ManagedObject;
import com.melnodor.sb.ir.ClusterAwareIr;

import java.util.ArrayList;
import java.util.List;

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

    public ClusterAware(String operatorName, Module module, ClusterAwareIr.ClusterAwareType type, long activeNodes,
                        String availabilityZone, String[] activePartitions, boolean quorumLost) {
        this.operatorName = operatorName;
        this.module = module;
        this.type = type;
        switch (type.name()) {
        case "ACTIVE_SINGLE_NODE":
            notifiers.add(ClusterAwareClusterNotifier.getOrCreate(module, operatorName, 1L));
            break;
        case "ACTIVE_MULTIPLE_NODES":
            notifiers.add(ClusterAwareClusterNotifier.getOrCreate(module, operatorName, activeNodes));
            break;
        case "ACTIVE_ZONE":
            notifiers.add(ClusterAwareAvailabilityZoneNotifier.getOrCreate(module, operatorName, availabilityZone));
            break;
        case "ACTIVE_PARTITIONS":
            notifiers.add(ClusterAwarePartitionNotifier.getOrCreate(module, operatorName));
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
            ManagedObject.delete(n);
        }
        notifiers.clear();
    }

    @Override
    public String toString() {
        return "ClusterAware[" + getNotifierPathName(operatorName, module) + ", " + type + "]";
    }
}
