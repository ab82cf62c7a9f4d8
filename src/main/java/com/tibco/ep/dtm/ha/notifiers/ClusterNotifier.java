/*
 * Threshold notifier. The constructor records the active-node threshold and makes sure the shared
 * ClusterNodeNotifier exists. invokeNotifier counts the current active nodes, flips the enabled
 * flag when the count crosses the threshold, and then calls enable or disable. Callbacks fire only
 * on a crossing, so repeated calls with an unchanged count do nothing; subclasses supply enable
 * and disable.
 */
package com.tibco.ep.dtm.ha.notifiers;

import com.lanbeto.platform.annotation.Managed;

/**
 * Notifier that is enabled once the cluster has at least a given number of active nodes, and
 * disabled when it falls below that number. Every change of the cluster's nodes re-evaluates all
 * cluster notifiers (see {@link ClusterNodeNotifier}).
 */
@Managed
public abstract class ClusterNotifier
{
    /**
     * Constructor
     * @param clusterStartActiveNodes number of active nodes at which the notifier is enabled
     */
    protected ClusterNotifier(long clusterStartActiveNodes)
    {
        this.clusterStartActiveNodes = clusterStartActiveNodes;
        // the node tracker must exist for this notifier to hear of cluster changes
        ClusterNodeNotifier.getOrCreate();
    }

    /**
     * Called when the number of active nodes reaches the configured number.
     */
    protected abstract void enable();

    /**
     * Called when the number of active nodes falls below the configured number.
     */
    protected abstract void disable();

    public long getClusterStartActiveNodes()
    {
        return clusterStartActiveNodes;
    }

    /**
     * @return the names of the cluster's active nodes
     */
    protected String[] getActiveNodes()
    {
        return ClusterNode.getActiveNodes(Long.MAX_VALUE);
    }

    /**
     * @return the number of active nodes the notifier's work expects: the number that enables it
     */
    protected long getProcessingNodeCount()
    {
        return clusterStartActiveNodes;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Compares the cluster's active nodes with the configured number and enables or disables
     * the notifier when that crosses the threshold.
     */
    public void invokeNotifier()
    {
        int activeNodes = ClusterNode.getActiveNodes(Long.MAX_VALUE).length;
        // The flag is set before each callback, so isEnabled already reports the new state while
        // enable or disable runs. With threshold 3, counts 2, 3, 4, 2 call enable once at 3 and
        // disable once at the final 2.
        if (!enabled && activeNodes >= clusterStartActiveNodes)
        {
            enabled = true;
            enable();
        }
        else if (enabled && activeNodes < clusterStartActiveNodes)
        {
            enabled = false;
            disable();
        }
    }

    @Override
    public String toString()
    {
        return "ClusterNotifier [clusterStartActiveNodes=" + clusterStartActiveNodes + ", enabled=" + enabled + "]";
    }

    private final long clusterStartActiveNodes;
    /**
     * Starts false, so the first invokeNotifier that sees enough nodes always calls enable.
     */
    private boolean enabled = false;
}
