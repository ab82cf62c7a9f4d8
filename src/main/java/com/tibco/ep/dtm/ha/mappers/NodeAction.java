package com.tibco.ep.dtm.ha.mappers;

/**
 * Why the partitions of an availability zone are rebalanced.
 */
enum NodeAction
{
    /** A node joined the zone. */
    ADD_NODE,
    /** A node left the zone. */
    REMOVE_NODE
}
