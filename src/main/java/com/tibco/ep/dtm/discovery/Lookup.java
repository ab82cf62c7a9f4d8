package com.tibco.ep.dtm.discovery;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Finds services that match filters. A filter "name" matches the service name exactly, or, when
 * it starts with '.', every name that ends with it (".cluster" finds all nodes of a cluster);
 * "type" and "address" match the type and address; any other filter matches the property of
 * that name.
 */
public abstract class Lookup
{
    /** Time a lookup waits for answers when none is given. */
    public static final long DEFAULT_TIMEOUT_MILLISECONDS = 1000;

    private final long m_timeoutMilliseconds;

    /**
     * @param timeoutMilliseconds how long to wait for answers
     */
    protected Lookup(Optional<Long> timeoutMilliseconds)
    {
        m_timeoutMilliseconds = timeoutMilliseconds.orElse(DEFAULT_TIMEOUT_MILLISECONDS);
    }

    public long getTimeoutMilliseconds()
    {
        return m_timeoutMilliseconds;
    }

    /**
     * @param filters filters, none: every service
     * @return the matching services, empty when none matched
     * @throws DiscoveryException if the lookup fails
     */
    public abstract Optional<List<IService>> discoverServices(Optional<Map<String, String>> filters)
        throws DiscoveryException;

    /**
     * @return one matching service, empty when none matched
     * @throws DiscoveryException if the lookup fails
     */
    public Optional<IService> discoverService(Optional<Map<String, String>> filters) throws DiscoveryException
    {
        return discoverServices(filters).flatMap(l -> l.isEmpty() ? Optional.empty() : Optional.of(l.get(0)));
    }

    /**
     * @return true if the service matches every filter
     */
    public static boolean matches(IService service, Map<String, String> filters)
    {
        for (Map.Entry<String, String> f : filters.entrySet())
        {
            String value = f.getValue();
            switch (f.getKey())
            {
                case "name":
                    if (value.startsWith(".") ? !service.getName().endsWith(value) : !service.getName().equals(value))
                    {
                        return false;
                    }
                    break;
                case "type":
                    if (!value.equals(service.getType()))
                    {
                        return false;
                    }
                    break;
                case "address":
                    if (!value.equals(service.getAddress().orElse(null)))
                    {
                        return false;
                    }
                    break;
                default:
                    if (!value.equals(service.getProperty(f.getKey()).orElse(null)))
                    {
                        return false;
                    }
                    break;
            }
        }
        return true;
    }
}
