/*
 * Describes one discovered service, with its properties available both as a whole map and by name.
 */
package com.tibco.ep.dtm.discovery;

import java.util.Map;
import java.util.Optional;

/**
 * A discovered service: a name (e.g. "A.cluster" for node A of cluster "cluster"), a type
 * ("node", "http", "distribution", ...), an optional network address and named properties.
 */
public interface IService
{
    String getName();

    String getType();

    Optional<String> getAddress();

    Optional<Map<String, String>> getProperties();

    /**
     * @return the value of one property
     */
    default Optional<String> getProperty(String name)
    {
        // Returns empty when the service has no properties or lacks that name, because a null from
        // the map becomes an empty Optional.
        return getProperties().map(p -> p.get(name));
    }
}
