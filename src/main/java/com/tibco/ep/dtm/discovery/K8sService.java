package com.tibco.ep.dtm.discovery;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A discovery service kept as a Kubernetes Service: {@link #name} is the Kubernetes object's
 * name; the discovery name, type, address and properties come from its annotations.
 */
final class K8sService implements IService
{
    /** Name of the Kubernetes Service object. */
    final String name;
    private final String m_serviceName;
    private final String m_type;
    private final String m_address;
    private final Map<String, String> m_properties;

    K8sService(String k8sName, String serviceName, String type, String address, Map<String, String> properties)
    {
        name = k8sName;
        m_serviceName = serviceName;
        m_type = type;
        m_address = address;
        m_properties = Collections.unmodifiableMap(new LinkedHashMap<>(properties));
    }

    /**
     * @return the discovery names this Kubernetes service stands for
     */
    List<String> getServiceNames()
    {
        return List.of(m_serviceName);
    }

    @Override
    public String getName()
    {
        return m_serviceName;
    }

    @Override
    public String getType()
    {
        return m_type;
    }

    @Override
    public Optional<String> getAddress()
    {
        return Optional.ofNullable(m_address);
    }

    @Override
    public Optional<Map<String, String>> getProperties()
    {
        return Optional.of(m_properties);
    }

    @Override
    public String toString()
    {
        return "K8sService [" + name + ": " + m_serviceName + " " + m_type + " " + m_address + " " + m_properties + "]";
    }
}
