package com.tibco.ep.dtm.ha;

/**
 * Order in which a static data distribution policy disables its partitions.
 */
public enum DisableOrder
{
    /** In the reverse of the order the partitions were defined. */
    REVERSE_ORDERED,
    /** Partitions active on the local node first, then the others. */
    LOCAL_FIRST
}
