/*
 * Holds a name and node array in final fields. The array is stored as given, not copied, and
 * toString prints the pair as, for example, p1[n1, n2].
 */
package com.tibco.ep.dtm.ha.mappers;

import java.util.Arrays;

/**
 * A partition as a remote node knows it: its name and its node list (active node first).
 */
final class RemotePartition
{
    final String m_name;
    final String[] m_nodes;

    RemotePartition(String name, String[] nodes)
    {
        m_name = name;
        m_nodes = nodes;
    }

    @Override
    public String toString()
    {
        return m_name + Arrays.toString(m_nodes);
    }
}
