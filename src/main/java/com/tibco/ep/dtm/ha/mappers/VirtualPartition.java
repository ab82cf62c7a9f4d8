/*
 * Wraps only a name; toString returns it because ConsistentHash derives ring positions from a
 * node's toString.
 */
package com.tibco.ep.dtm.ha.mappers;

/**
 * A partition of an availability zone placed on the consistent-hash ring of its balancer.
 */
final class VirtualPartition
{
    /** Partition name, "&lt;zone&gt;_VP_&lt;i&gt;". */
    final String m_name;

    VirtualPartition(String name)
    {
        m_name = name;
    }

    @Override
    public String toString()
    {
        return m_name;
    }
}
