// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform;

import java.util.Arrays;

/** Which nodes a query reads. The stand-in has one node, so every scope reads the local objects. */
public class QueryScope {
    public enum AuditMode { AUDIT_DISTRIBUTION, IGNORE_DISTRIBUTION }

    public static final QueryScope QUERY_LOCAL = new QueryScope(new String[0]);
    public static final QueryScope QUERY_CLUSTER = new QueryScope(new String[0]);

    private String[] m_nodes;
    private AuditMode m_auditMode = AuditMode.IGNORE_DISTRIBUTION;

    public QueryScope() {
        this(new String[0]);
    }

    /** Adds a node the query reads. */
    public void addNode(String nodeName) {
        m_nodes = Arrays.copyOf(m_nodes, m_nodes.length + 1);
        m_nodes[m_nodes.length - 1] = nodeName;
    }

    public QueryScope(String[] nodes) {
        m_nodes = nodes.clone();
    }

    public void setAuditMode(AuditMode mode) {
        m_auditMode = mode;
    }

    public AuditMode getAuditMode() {
        return m_auditMode;
    }

    public String[] getNodes() {
        return m_nodes.clone();
    }

    /** @return false when the scope names only other nodes, which the single-node stand-in does not have */
    boolean includesLocalNode() {
        return m_nodes.length == 0 || Arrays.asList(m_nodes).contains(StandIn.nodeName());
    }
}
