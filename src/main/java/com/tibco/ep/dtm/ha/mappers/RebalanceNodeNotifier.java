/*
 * Listens for platform node events on behalf of one PartitionBalancer. When a remote node becomes
 * unavailable it removes that node from the balancer's zone and asks the zone's consistent hash to
 * rebalance with REMOVE_NODE; active events are ignored. The cached zone name lets
 * PartitionBalancer.initialize find and delete stale notifiers.
 */
package com.tibco.ep.dtm.ha.mappers;

import com.lanbeto.platform.highavailability.NodeNotifier;
import com.tibco.ep.dtm.ha.AvailabilityZone;

class RebalanceNodeNotifier
        extends NodeNotifier
{
    private final PartitionBalancer m_pb;
    private final String m_availabilityZoneName;

    RebalanceNodeNotifier(PartitionBalancer pb)
    {
        m_pb = pb;
        // The zone name is copied here so getAvailabilityZoneName works without going through the
        // balancer.
        m_availabilityZoneName = pb.availabilityZone.getName();
    }
    
    @Override
    public void active (String remoteNode)
    {
    }

    @Override
    public void unavailable(String remoteNode)
    {
        // delete the remote node from the zone
        if (m_pb != null && m_pb.availabilityZone != null)
        {
            AvailabilityZone zone = m_pb.availabilityZone;
            zone.deleteNode(remoteNode);

            // No rebalance is started when no consistent hash is registered under the zone's name.
            ConsistentHashBalancer balancer = ConsistentHashBalancer.get(zone.getName());
            if (balancer != null)
            {
                balancer.rebalancePartitions(m_pb, NodeAction.REMOVE_NODE);
            }
        }
    }
    
    /**
     * Returns the availability zone name
     * 
     * @return name
     */
    String getAvailabilityZoneName ()
    {
        return m_availabilityZoneName;
    }
}
