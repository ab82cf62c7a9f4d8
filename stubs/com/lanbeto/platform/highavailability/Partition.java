// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform.highavailability;

import java.util.ArrayList;
import java.util.List;

/**
 * A snapshot of a partition as {@link PartitionManager#getPartition(String)} returned it:
 * definition, state and statistics. Enabling, disabling and attaching notifiers act on the
 * partition itself.
 */
public class Partition {

    public enum State { INITIAL, ACTIVE, MIGRATING, REPLICATING, UNAVAILABLE }

    public enum Status { LOCAL_DEFINED, LOCAL_ENABLED, REMOTE_DEFINED, REMOTE_ENABLED, DISABLED }

    /** How a partition is defined and enabled. */
    public static class Properties {
        public enum RemoteEnableAction { ENABLE_PARTITION, LEAVE_DISABLED }

        public enum ForeignAudit { VERIFY_NODE_LIST, IGNORE_NODE_LIST }

        public enum ReplicaAudit { WAIT_ACTIVE, IGNORE_REPLICA }

        private boolean m_forceReplication;
        private long m_objectsLockedPerTransaction = 1000;
        private long m_numberOfThreads = 1;
        private ForeignAudit m_foreignAudit = ForeignAudit.VERIFY_NODE_LIST;
        private ReplicaAudit m_replicaAudit = ReplicaAudit.WAIT_ACTIVE;
        private RemoteEnableAction m_remoteEnableAction = RemoteEnableAction.ENABLE_PARTITION;
        private String m_restoreFromNode;
        private boolean m_broadcastUpdates = true;

        public Properties() {
        }

        public void forceReplication(boolean force) {
            m_forceReplication = force;
        }

        public boolean getForceReplication() {
            return m_forceReplication;
        }

        public void setObjectsLockedPerTransaction(long n) {
            m_objectsLockedPerTransaction = n;
        }

        public long getObjectsLockedPerTransaction() {
            return m_objectsLockedPerTransaction;
        }

        public void setNumberOfThreads(long n) {
            m_numberOfThreads = n;
        }

        public long getNumberOfThreads() {
            return m_numberOfThreads;
        }

        public void setForeignAudit(ForeignAudit audit) {
            m_foreignAudit = audit;
        }

        public ForeignAudit getForeignAudit() {
            return m_foreignAudit;
        }

        public void setReplicaAudit(ReplicaAudit audit) {
            m_replicaAudit = audit;
        }

        public ReplicaAudit getReplicaAudit() {
            return m_replicaAudit;
        }

        public void setRemoteEnableAction(RemoteEnableAction action) {
            m_remoteEnableAction = action;
        }

        public RemoteEnableAction getRemoteEnableAction() {
            return m_remoteEnableAction;
        }

        public void broadcastUpdates(boolean broadcast) {
            m_broadcastUpdates = broadcast;
        }

        public boolean getBroadcastUpdates() {
            return m_broadcastUpdates;
        }

        public void restoreFromNode(String node) {
            m_restoreFromNode = node;
        }

        public String getRestoreFromNode() {
            return m_restoreFromNode;
        }
    }

    /** Object counts of a partition. */
    public static class Statistics {
        public long createCount;
        public long deleteCount;
        public long updateCount;
    }

    final PartitionManager.Record m_record;
    private final String m_activeNode;
    private final ReplicaNode[] m_replicas;
    private final State m_state;
    private final Status m_status;
    private final Properties m_properties;

    Partition(PartitionManager.Record record) {
        m_record = record;
        m_activeNode = record.activeNode;
        m_replicas = record.replicas.clone();
        m_state = record.state;
        m_status = record.status;
        m_properties = record.properties;
    }

    public String getName() {
        return m_record.name;
    }

    public String getActiveNode() {
        return m_activeNode;
    }

    public String[] getReplicaNodes() {
        String[] ret = new String[m_replicas.length];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = m_replicas[i].getNodeName();
        }
        return ret;
    }

    public ReplicaNode getReplicaNode(int index) {
        return m_replicas[index];
    }

    /** @return the active node, then the replicas */
    public String[] getNodeList() {
        List<String> ret = new ArrayList<>();
        ret.add(m_activeNode);
        for (ReplicaNode r : m_replicas) {
            ret.add(r.getNodeName());
        }
        return ret.toArray(new String[0]);
    }

    public State getCurrentState() {
        return m_state;
    }

    public Status getCurrentStatus() {
        return m_status;
    }

    public Properties getProperties() {
        return m_properties;
    }

    public Statistics getStatistics() {
        Statistics s = new Statistics();
        s.createCount = m_record.createCount;
        s.deleteCount = m_record.deleteCount;
        return s;
    }

    /** Attaches a notifier that is told of this partition's state changes. */
    public void setNotifier(PartitionNotifier notifier) {
        synchronized (m_record) {
            if (!m_record.notifiers.contains(notifier)) {
                m_record.notifiers.add(notifier);
            }
        }
    }

    public void clearNotifier(PartitionNotifier notifier) {
        synchronized (m_record) {
            m_record.notifiers.remove(notifier);
        }
    }

    /** Enables the partition: this node, which holds every partition, makes it active. */
    public void enable(PartitionManager.EnableAction action) {
        PartitionManager.changeState(m_record, State.ACTIVE, Status.LOCAL_ENABLED);
    }

    public void disable(PartitionManager.DisableAction action) {
        PartitionManager.changeState(m_record, State.UNAVAILABLE, Status.LOCAL_DEFINED);
    }

    @Override
    public String toString() {
        return "Partition[" + getName() + " " + m_state + " active=" + m_activeNode + "]";
    }
}
