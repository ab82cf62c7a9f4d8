package com.tibco.ep.dtm.ha;

/**
 * Order in which a static data distribution policy enables its partitions.
 */
public enum EnableOrder
{
    /** In the order the partitions were defined. */
    ORDERED,
    /** Partitions active on other nodes first, then those active on the local node. */
    REMOTE_FIRST
}
