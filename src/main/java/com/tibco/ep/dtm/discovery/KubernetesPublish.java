package com.tibco.ep.dtm.discovery;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Publishes discovery services into the Kubernetes API (see {@link K8sApi}). Engine services
 * record the node and engine instance that offer them; distribution services expose one port per
 * distribution (search) port.
 */
class KubernetesPublish
{
    static final String NODE_PROPERTY = "ep-node";
    static final String ENGINE_INSTANCE_PROPERTY = "ep-engine-instance";

    private K8sApi m_api;
    private final Map<String, Integer> m_numPorts = new ConcurrentHashMap<>();

    KubernetesPublish()
    {
    }

    private synchronized K8sApi api()
    {
        if (m_api == null)
        {
            K8sServiceCache cache = K8sServiceCache.getProcessLocalCache();
            m_api = cache.getApi() != null ? cache.getApi() : new K8sApi();
        }
        return m_api;
    }

    void addService(String serviceName, String serviceType, String serviceAddress, Map<String, String> properties)
        throws DiscoveryException
    {
        api().publish(serviceName, serviceType, serviceAddress, 1, properties);
    }

    void addDistributionService(String serviceName, String serviceAddress, int numPorts, Map<String, String> properties)
        throws DiscoveryException
    {
        api().publish(serviceName, "distribution", serviceAddress, numPorts, properties);
        m_numPorts.put(serviceName, numPorts);
    }

    void addEngineService(String serviceName, String nodeName, int engineInstance, String serviceType,
        String serviceAddress, Map<String, String> properties) throws DiscoveryException
    {
        Map<String, String> p = new LinkedHashMap<>(properties == null ? Map.of() : properties);
        p.put(NODE_PROPERTY, nodeName);
        p.put(ENGINE_INSTANCE_PROPERTY, Integer.toString(engineInstance));
        api().publish(serviceName, serviceType, serviceAddress, 1, p);
    }

    /**
     * Removes a service; removing one that is not published is not an error.
     */
    void removeService(String serviceName, String nodeName, int engineInstance) throws DiscoveryException
    {
        api().remove(serviceName);
        m_numPorts.remove(serviceName);
    }

    void setServiceProperty(String serviceName, String propertyName, String propertyValue) throws DiscoveryException
    {
        K8sService s = existing(serviceName);
        Map<String, String> p = new LinkedHashMap<>(s.getProperties().orElse(Map.of()));
        p.put(propertyName, propertyValue);
        api().publish(serviceName, s.getType(), s.getAddress().orElse(null), m_numPorts.getOrDefault(serviceName, 1), p);
    }

    void clearServiceProperty(String serviceName, String propertyName) throws DiscoveryException
    {
        K8sService s = existing(serviceName);
        Map<String, String> p = new LinkedHashMap<>(s.getProperties().orElse(Map.of()));
        p.remove(propertyName);
        api().publish(serviceName, s.getType(), s.getAddress().orElse(null), m_numPorts.getOrDefault(serviceName, 1), p);
    }

    private K8sService existing(String serviceName) throws DiscoveryException
    {
        K8sService s = api().get(serviceName);
        if (s == null)
        {
            throw new DiscoveryException("service " + serviceName + " is not published in Kubernetes");
        }
        return s;
    }
}
