package com.tibco.ep.dtm.discovery;

import java.util.Map;
import java.util.Optional;

/**
 * Publishes services of this node to discovery: once added, lookups on the network (through the
 * discovery protocol of this process) and in this process find them; with the discovery type K8s
 * (system property com.tibco.ep.dtm.discovery.type) they are also kept in Kubernetes through the
 * {@link KubernetesBridge}.
 */
public class Publish
{
    /** The service types the Kubernetes bridge maps into Kubernetes. */
    private static final java.util.Set<String> K8S_TYPES = java.util.Set.of("node", "http", "distribution", "eventflow", "liveview");

    private static KubernetesBridge s_bridge;

    public Publish()
    {
    }

    /** The node's Kubernetes directory, started on first use, when the discovery type is K8s; else null. */
    private static synchronized KubernetesBridge bridge(String serviceType) throws DiscoveryException
    {
        if (!ContextFactory.k8sDiscovery() || !K8S_TYPES.contains(serviceType))
        {
            return null;
        }
        try
        {
            if (s_bridge == null)
            {
                KubernetesBridge b = new KubernetesBridge();
                b.start();
                s_bridge = b;
            }
        }
        catch (com.lanbeto.platform.discovery.DiscoveryService.DiscoveryException e)
        {
            throw new DiscoveryException(e.getMessage());
        }
        return s_bridge;
    }

    /** Stops the node's Kubernetes directory, if started: the node's record leaves Kubernetes. */
    public static synchronized void stopBridge()
    {
        if (s_bridge != null)
        {
            s_bridge.stop();
            s_bridge = null;
        }
    }

    private interface BridgeCall
    {
        void call(KubernetesBridge b) throws com.lanbeto.platform.discovery.DiscoveryService.DiscoveryException;
    }

    /** Passes a change of a service of the type on to Kubernetes, when discovery goes through it. */
    private static void toKubernetes(String serviceType, BridgeCall call) throws DiscoveryException
    {
        KubernetesBridge b = bridge(serviceType);
        if (b != null)
        {
            try
            {
                call.call(b);
            }
            catch (com.lanbeto.platform.discovery.DiscoveryService.DiscoveryException e)
            {
                throw new DiscoveryException(e.getMessage());
            }
        }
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
        Map<String, String> p = properties.orElse(Map.of());
        toKubernetes(serviceType, b -> b.addService(serviceName, serviceType, address.orElse(""),
            p.keySet().toArray(new String[0]), p.values().toArray(new String[0])));
    }

    /**
     * @throws DiscoveryException if no such service is published
     */
    public void remove(String serviceName) throws DiscoveryException
    {
        ServiceRecord r = ServiceRegistry.remove(serviceName);
        if (r == null)
        {
            throw new DiscoveryException("service " + serviceName + " is not published");
        }
        toKubernetes(r.getType(), b -> b.removeService(serviceName));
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
        toKubernetes(r.getType(), b -> {
            if (value == null)
            {
                b.clearServiceProperty(serviceName, propertyName);
            }
            else
            {
                b.setServiceProperty(serviceName, propertyName, value);
            }
        });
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
