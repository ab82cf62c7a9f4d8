/*
 * Parses a node's administration address into host and port when the object is built. It throws
 * DiscoveryException if either is missing, so every instance holds a host and a positive port.
 * Connection dials these values, and toString gives "name (host:port)" for messages.
 */
package com.lanbeto.platform.management;

import com.tibco.ep.dtm.discovery.DiscoveryException;

import java.net.URI;

/**
 * A node's administration service: its name and the host and port of its address
 * ("host:port" or "scheme://host:port").
 */
class NodeService
{
    private final String m_name;
    private final String m_host;
    private final int m_port;

    /**
     * @throws DiscoveryException if the address has no host or port
     */
    NodeService(String name, String address) throws DiscoveryException
    {
        m_name = name;
        URI uri;
        try
        {
            uri = URI.create(address.contains("://") ? address : "dtm://" + address);
        }
        catch (IllegalArgumentException e)
        {
            throw new DiscoveryException("bad address " + address + " of " + name + ": " + e.getMessage(), e);
        }
        // getPort is -1 when no port is given, so "node1" alone is rejected here.
        if (uri.getHost() == null || uri.getPort() <= 0)
        {
            throw new DiscoveryException("address " + address + " of " + name + " has no host and port");
        }
        m_host = uri.getHost();
        m_port = uri.getPort();
    }

    String getName()
    {
        return m_name;
    }

    String getHost()
    {
        return m_host;
    }

    int getPort()
    {
        return m_port;
    }

    @Override
    public String toString()
    {
        return m_name + " (" + m_host + ":" + m_port + ")";
    }
}
