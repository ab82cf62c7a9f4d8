/*
 * Wires one Java operator into cluster notifications. The constructor picks notifiers by policy
 * type, adds a quorum notifier when asked, and registers partition notifiers with their partitions
 * or with the distribution policies naming them. The first notifier is then brought to the
 * cluster's current state once, on a daemon thread. A process-wide set records which notifiers
 * have been brought up to date. cleanup deletes the notifiers and removes them from that set, so a
 * later instance that gets them again repeats the initial sync.
 */
package com.melnodor.sb.runtime;

import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.highavailability.PartitionManager;
import com.lanbeto.platform.highavailability.PartitionNotFound;
import com.melnodor.sb.ir.ClusterAwareIr;
import com.tibco.ep.dtm.ha.AvailabilityZone;
import com.tibco.ep.dtm.ha.DataDistributionPolicy;
import com.tibco.ep.dtm.ha.notifiers.AvailabilityZoneNodeNotifier;
import com.tibco.ep.dtm.ha.notifiers.ClusterNotifier;

import java.util.ArrayList;
import java.util.Arrays;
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
    /**
     * The order matters: the policy's notifier comes first and the quorum notifier after it, and
     * only the first one is synced to the current cluster state.
     */
    private final List<Object> notifiers = new ArrayList<Object>();
    /** Notifiers already set to the cluster's state. */
    private static final Set<Object> INITIALIZED = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    public ClusterAware(String operatorName, Module module, ClusterAwareIr.ClusterAwareType type, long activeNodes,
                        String availabilityZone, String[] activePartitions, boolean quorumLost) {
        this.operatorName = operatorName;
        this.module = module;
        this.type = type;
        // The policy is matched by constant name. An unlisted type adds no policy notifier, so
        // only a quorum notifier, if any, is installed.
        switch (type.name()) {
        case "ACTIVE_SINGLE_NODE":
            // A single-node policy is the multiple-node case with a node count of 1.
            notifiers.add(ClusterAwareClusterNotifier.getOrCreate(module, operatorName, 1L));
            break;
        case "ACTIVE_MULTIPLE_NODES":
            notifiers.add(ClusterAwareClusterNotifier.getOrCreate(module, operatorName, activeNodes));
            break;
        case "ACTIVE_ZONE":
            notifiers.add(ClusterAwareAvailabilityZoneNotifier.getOrCreate(module, operatorName, availabilityZone));
            break;
        case "ACTIVE_PARTITIONS":
            ClusterAwarePartitionNotifier partitionNotifier = ClusterAwarePartitionNotifier.getOrCreate(module, operatorName);
            notifiers.add(partitionNotifier);
            // Only this case reads activePartitions, so it must be non-null when the type is
            // ACTIVE_PARTITIONS.
            for (String partition : activePartitions) {
                try {
                    // A partition that already exists gets the notifier at once.
                    PartitionManager.getPartition(partition).setNotifier(partitionNotifier);
                } catch (PartitionNotFound e) {
                    // not defined yet: a policy that names it attaches the notifier when it defines it
                    for (DataDistributionPolicy policy : ManagedObject.extent(DataDistributionPolicy.class)) {
                        if (policy.getPartitions().contains(partition)) {
                            policy.setPartitionNotifier(partitionNotifier, partition);
                        }
                    }
                }
            }
            break;
        default:
            break;
        }
        if (quorumLost) {
            // The quorum notifier is keyed by the availability zone as well as the module and
            // operator.
            notifiers.add(ClusterAwareQuorumNotifier.getOrCreate(module, operatorName, availabilityZone));
        }
        // The cluster as it is now starts the operator once its module has started, as the node runs
        // the notifiers' asynchronous methods after this initialization: only for the first operator
        // instance, as a restart (which builds another) is the notifiers' own.
        if (!notifiers.isEmpty() && INITIALIZED.add(notifiers.get(0))) {
            // add returning true means no other live instance has started a sync for this
            // notifier, so at most one thread runs per notifier.
            Object n = notifiers.get(0);
            Thread t = new Thread(() -> applyClusterState(n, availabilityZone, activePartitions),
                "ClusterAware " + getNotifierPathName(operatorName, module));
            // A daemon thread, so a pending sync does not keep the process alive.
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * Replays the current cluster state into notifier n, as if the change had just happened.
     * Partition notifiers are initialized once per listed partition, and cluster notifiers are
     * invoked directly.
     */
    private static void applyClusterState(Object n, String availabilityZone, String[] activePartitions) {
        if (n instanceof ClusterAwarePartitionNotifier) {
            for (String partition : activePartitions) {
                ((ClusterAwarePartitionNotifier) n).initialize(partition);
            }
        } else if (n instanceof ClusterAwareClusterNotifier) {
            ((ClusterNotifier) n).invokeNotifier();
        } else if (n instanceof ClusterAwareAvailabilityZoneNotifier) {
            // Reads the name of this node from a system property.
            String node = System.getProperty("com.lanbeto.platform.node.name");
            AvailabilityZone zone = AvailabilityZone.get(availabilityZone);
            AvailabilityZoneNodeNotifier zoneNodes = AvailabilityZoneNodeNotifier.get(availabilityZone);
            // The node joins the zone's notifier only when the zone and its notifier both exist
            // and the zone lists this node. Otherwise nothing happens.
            if (zone != null && zoneNodes != null && Arrays.asList(zone.getNodes()).contains(node)) {
                zoneNodes.join(node);
            }
        }
    }

    /** @return the key under which the notifiers of an operator are stored */
    public static String getNotifierPathName(String operatorName, Module module) {
        // The module's path with the operator name as a child, so operators of different modules
        // never share a key.
        return module.getPath().child(operatorName).toString();
    }

    public ClusterAwareIr.ClusterAwareType getType() {
        return type;
    }

    /** Removes the operator's notifiers. */
    public void cleanup() {
        // Each notifier is removed from INITIALIZED before it is deleted, so a notifier made again
        // later is synced again.
        for (Object n : notifiers) {
            INITIALIZED.remove(n);
            ManagedObject.delete(n);
        }
        // Clearing the list makes a second cleanup do nothing.
        notifiers.clear();
    }

    @Override
    public String toString() {
        return "ClusterAware[" + getNotifierPathName(operatorName, module) + ", " + type + "]";
    }
}
