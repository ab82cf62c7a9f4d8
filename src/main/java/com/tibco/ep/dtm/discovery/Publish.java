package com.tibco.ep.dtm.discovery;

import java.util.Map;
import java.util.Optional;

/**
 * Publishes services of this node to discovery: once added, lookups on the network (through the
 * discovery protocol of this process) and in this process find them.
 */
public class Publish
{
    public Publish()
    {
    }

    /**
     * Adds (or replaces) a service.
     *
     * @param serviceName service name
     * @param serviceType service type
     * @param address network address, if any
     * @param properties properties, if any
     * @throws DiscoveryException if the name or type is empty
     */
    public void add(String serviceName, String serviceType, Optional<String> address,
        Optional<Map<String, String>> properties) throws DiscoveryException
    {
        if (serviceName == null || serviceName.isEmpty() || serviceType == null || serviceType.isEmpty())
        {
            throw new DiscoveryException("a published service needs a name and a type");
        }
        ServiceRegistry.put(new ServiceRecord(serviceName, serviceType, address.orElse(null), properties.orElse(null)));
    }

    /**
     * @throws DiscoveryException if no such service is published
     */
    public void remove(String serviceName) throws DiscoveryException
    {
        if (ServiceRegistry.remove(serviceName) == null)
        {
            throw new DiscoveryException("service " + serviceName + " is not published");
        }
    }

    /**
     * Sets a property of a published service.
     *
     * @throws DiscoveryException if no such service is published
     */
    public void setProperty(String serviceName, String propertyName, String value) throws DiscoveryException
    {
        ServiceRecord r = ServiceRegistry.get(serviceName);
        if (r == null)
        {
            throw new DiscoveryException("service " + serviceName + " is not published");
        }
        ServiceRegistry.put(r.withProperty(propertyName, value));
    }

    /**
     * Removes a property of a published service.
     *
     * @throws DiscoveryException if no such service is published
     */
    public void clearProperty(String serviceName, String propertyName) throws DiscoveryException
    {
        setProperty(serviceName, propertyName, null);
    }
}
