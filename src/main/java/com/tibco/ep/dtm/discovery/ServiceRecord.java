package com.tibco.ep.dtm.discovery;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * A plain service description, as published or received.
 */
final class ServiceRecord implements IService
{
    private final String m_name;
    private final String m_type;
    private final String m_address;
    private final Map<String, String> m_properties;

    ServiceRecord(String name, String type, String address, Map<String, String> properties)
    {
        m_name = name;
        m_type = type;
        m_address = address;
        m_properties = properties == null ? null : Collections.unmodifiableMap(new LinkedHashMap<>(properties));
    }

    @Override
    public String getName()
    {
        return m_name;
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
        return Optional.ofNullable(m_properties);
    }

    /**
     * @return a copy with one property set (value null: removed)
     */
    ServiceRecord withProperty(String name, String value)
    {
        Map<String, String> p = m_properties == null ? new LinkedHashMap<>() : new LinkedHashMap<>(m_properties);
        if (value == null)
        {
            p.remove(name);
        }
        else
        {
            p.put(name, value);
        }
        return new ServiceRecord(m_name, m_type, m_address, p);
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof ServiceRecord))
        {
            return false;
        }
        ServiceRecord r = (ServiceRecord) o;
        return m_name.equals(r.m_name) && Objects.equals(m_type, r.m_type) && Objects.equals(m_address, r.m_address)
            && Objects.equals(m_properties, r.m_properties);
    }

    @Override
    public int hashCode()
    {
        return m_name.hashCode();
    }

    @Override
    public String toString()
    {
        return m_name + " " + m_type + " " + getAddress().orElse("") + " " + getProperties().orElse(Map.of());
    }
}
