// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform.highavailability;

import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.ResourceUnavailableException;
import com.lanbeto.platform.StandIn;
import com.lanbeto.platform.Transaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Partitions of the one node and the mappers installed per class. Every partition is held by
 * this node: enabling one makes it active at once, and the notifiers attached when the change has
 * committed (also those attached in the changing transaction) are told then.
 */
public final class PartitionManager {

    public enum EnableAction { JOIN_CLUSTER, JOIN_CLUSTER_PURGE, JOIN_CLUSTER_RESTORE }

    public enum DisableAction { LEAVE_CLUSTER, LEAVE_CLUSTER_FORCE }

    /** The state of a partition. */
    static final class Record {
        final String name;
        String activeNode;
        ReplicaNode[] replicas = new ReplicaNode[0];
        Partition.State state = Partition.State.INITIAL;
        Partition.Status status = Partition.Status.LOCAL_DEFINED;
        Partition.Properties properties = new Partition.Properties();
        final List<PartitionNotifier> notifiers = new ArrayList<>();
        long createCount;
        long deleteCount;

        Record(String name) {
            this.name = name;
        }
    }

    private static final Map<String, Record> PARTITIONS = new LinkedHashMap<>();
    private static final Map<String, PartitionMapper> MAPPERS = new ConcurrentHashMap<>();
    /** The partition of each object counted in the statistics, given by its class's mapper when it was created. */
    private static final Map<Object, String> PLACED = Collections.synchronizedMap(new WeakHashMap<>());

    private PartitionManager() {
    }

    /** Defines (or redefines) a partition: its active node and replicas. */
    public static void definePartition(String name, Partition.Properties properties, String activeNode,
            ReplicaNode[] replicas) {
        synchronized (PARTITIONS) {
            Record r = PARTITIONS.computeIfAbsent(name, Record::new);
            r.activeNode = activeNode != null ? activeNode : StandIn.nodeName();
            r.replicas = replicas != null ? replicas.clone() : new ReplicaNode[0];
            if (properties != null) {
                r.properties = properties;
            }
        }
    }

    /** @throws PartitionNotFound when no partition of that name is defined */
    public static Partition getPartition(String name) {
        synchronized (PARTITIONS) {
            Record r = PARTITIONS.get(name);
            if (r == null) {
                throw new PartitionNotFound("partition " + name + " is not defined");
            }
            return new Partition(r);
        }
    }

    public static Partition[] getPartitions() {
        synchronized (PARTITIONS) {
            List<Partition> ret = new ArrayList<>();
            for (Record r : PARTITIONS.values()) {
                ret.add(new Partition(r));
            }
            return ret.toArray(new Partition[0]);
        }
    }

    /** Enables every defined partition. */
    public static void enablePartitions(EnableAction action) {
        for (Partition p : getPartitions()) {
            p.enable(action);
        }
    }

    /**
     * Reads the partitions a remote node defines.
     * @throws ResourceUnavailableException for any node but this one (the stand-in has no other nodes)
     */
    public static Partition[] getRemotePartitions(String nodeName) {
        if (!StandIn.nodeName().equals(nodeName)) {
            throw new ResourceUnavailableException("node " + nodeName + " is not available");
        }
        return getPartitions();
    }

    /**
     * Waits until a node is up.
     * @throws ResourceUnavailableException for any node but this one
     */
    public static void waitForNode(String nodeName) {
        if (!StandIn.nodeName().equals(nodeName)) {
            throw new ResourceUnavailableException("node " + nodeName + " is not available");
        }
    }

    /** Installs the mapper of a class. @return the mapper it replaces, or null */
    public static PartitionMapper setMapper(String className, PartitionMapper mapper,
            PartitionMapper.Properties properties) {
        return MAPPERS.put(className, mapper);
    }

    public static PartitionMapper setMapper(Class<?> c, PartitionMapper mapper, PartitionMapper.Properties properties) {
        return setMapper(c.getName(), mapper, properties);
    }

    /** @return the mapper of a class (or of its nearest superclass that has one), or null */
    public static PartitionMapper getMapper(String className) {
        PartitionMapper m = MAPPERS.get(className);
        if (m != null && ManagedObject.isEmpty(m)) {
            MAPPERS.remove(className, m);
            return null;
        }
        return m;
    }

    /** Counts the creation (or deletion) of an object in the statistics of its partition, when its class has a mapper. */
    public static void countObject(Object o, boolean created) {
        String name = PLACED.remove(o);
        PartitionMapper m = created ? getMapper(o.getClass().getName()) : null;
        try {
            name = m != null ? m.getPartition(o) : name;
        } catch (RuntimeException e) {
            return;
        }
        synchronized (PARTITIONS) {
            Record r = name != null ? PARTITIONS.get(name) : null;
            if (r != null && created) {
                r.createCount++;
                PLACED.put(o, name);
            } else if (r != null) {
                r.deleteCount++;
            }
        }
    }

    public static void clearMapper(String className) {
        MAPPERS.remove(className);
    }

    static void changeState(Record r, Partition.State state, Partition.Status status) {
        Partition before;
        Partition after;
        synchronized (PARTITIONS) {
            if (r.state == state) {
                return;
            }
            before = new Partition(r);
            r.state = state;
            r.status = status;
            after = new Partition(r);
        }
        Transaction.afterCommit(() -> {
            List<PartitionNotifier> notifiers;
            synchronized (r) {
                notifiers = new ArrayList<>(r.notifiers);
            }
            for (PartitionNotifier n : notifiers) {
                if (!ManagedObject.isEmpty(n)) {
                    n.notifyChange(before, after);
                }
            }
        });
    }
}
