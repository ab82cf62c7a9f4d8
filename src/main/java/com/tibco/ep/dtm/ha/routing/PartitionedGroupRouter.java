/*
 * Routes requests by partition. configure records the zone and partition names, makes each
 * partition's PartitionDispatcher exist, and then calls the base configure. routeRequest hashes a
 * key to one of those names with getPartition and passes it to sendRequest. sendRequest looks up
 * that partition's dispatcher and hands it to the base overload. Partition arrays are cloned on
 * the way in and out, so callers cannot change the routing set in place.
 */
package com.tibco.ep.dtm.ha.routing;

import java.util.Arrays;

/**
 * A router that sends each request to the engines that hold one partition of its availability
 * zone. Subclasses have a (String routerName, String[] partitions) constructor and implement
 * {@link #processRequest(String, byte[])}; the zone creates them and then calls
 * {@link #configure(String, String[])} with its partitions.
 */
public abstract class PartitionedGroupRouter extends Router
{
    /**
     * Empty until configure. With an empty partition array, getPartition throws instead of
     * dividing by zero.
     */
    private String m_availabilityZoneName = "";
    private String[] m_partitions = new String[0];

    /**
     * @param routerName router name, unique in the engine
     * @param partitions partitions to route to (may be null until configured)
     */
    protected PartitionedGroupRouter(String routerName, String[] partitions)
    {
        super(routerName);
        if (partitions != null)
        {
            m_partitions = partitions.clone();
        }
    }

    /**
     * Sets the zone and partitions this router routes to, creates the dispatcher of each
     * partition, and marks the router configured.
     *
     * @param availabilityZoneName zone of the partitions
     * @param partitions partition names
     */
    public void configure(String availabilityZoneName, String[] partitions)
    {
        m_availabilityZoneName = availabilityZoneName;
        // Cloned so later changes to the caller's array cannot move keys; calling configure again
        // replaces the whole set.
        m_partitions = partitions.clone();
        for (String partitionName : m_partitions)
        {
            // Called only to create each dispatcher ahead of routing; the returned value is not
            // kept.
            PartitionDispatcher.get(partitionName);
        }
        configure();
    }

    @Override
    public String getRouterType()
    {
        return "PartitionedGroup";
    }

    @Override
    public String getRouterAvailabilityZone()
    {
        return m_availabilityZoneName;
    }

    /**
     * @return the partitions this router routes to
     */
    public String[] getPartitions()
    {
        return m_partitions.clone();
    }

    /**
     * Chooses the partition of a routing key: the same key always gives the same partition.
     *
     * @param key routing key
     * @return partition name
     * @throws IllegalStateException if the router has no partitions
     */
    public String getPartition(byte[] key)
    {
        // Read once into a local, so the length check and the indexing use the same array.
        String[] partitions = m_partitions;
        if (partitions.length == 0)
        {
            throw new IllegalStateException("router " + m_routerName + " has no partitions");
        }
        // Hashes the key bytes with Arrays.hashCode, masks the result to non-negative, and takes
        // it modulo the partition count. A null key hashes to 0 and so gets the first partition.
        // With three partitions and hash -7, the mask gives 2147483641, and 2147483641 % 3 = 1,
        // the second partition. The choice depends on partition order and count.
        return partitions[(Arrays.hashCode(key) & 0x7fffffff) % partitions.length];
    }

    /**
     * Sends a request to the engines holding a partition.
     *
     * @param type synchronous or asynchronous
     * @param partitionName partition to route to
     * @param payload the request
     */
    @Override
    public void sendRequest(RequestType type, String partitionName, byte[] payload)
    {
        // Resolves the name to its dispatcher on every call, then delegates to the base-class
        // overload that takes a dispatcher.
        sendRequest(type, PartitionDispatcher.get(partitionName), payload);
    }

    /**
     * Sends a request to the partition its key maps to.
     *
     * @param type synchronous or asynchronous
     * @param key routing key
     * @param payload the request
     */
    public void routeRequest(RequestType type, byte[] key, byte[] payload)
    {
        sendRequest(type, getPartition(key), payload);
    }

    @Override
    public String toString()
    {
        return "PartitionedGroupRouter [" + m_routerName + ", zone=" + m_availabilityZoneName + ", partitions="
            + Arrays.toString(m_partitions) + "]";
    }
}
