// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform.highavailability;

/** A replica of a partition: node name and how updates reach it. */
public class ReplicaNode {
    public enum ReplicationType { SYNCHRONOUS, ASYNCHRONOUS }

    private final String m_nodeName;
    private final ReplicationType m_replicationType;

    public ReplicaNode(String nodeName, ReplicationType replicationType) {
        m_nodeName = nodeName;
        m_replicationType = replicationType;
    }

    public String getNodeName() {
        return m_nodeName;
    }

    public ReplicationType getReplicationType() {
        return m_replicationType;
    }

    @Override
    public String toString() {
        return m_nodeName + "(" + m_replicationType + ")";
    }
}
