/*
 * Keeps a trusted-address cache local to one process: a concurrent map from address to the entry
 * that trusts it. Because the map is concurrent, threads can record and query at the same time
 * without outside locking.
 */
package com.tibco.ep.security.trustedhosts;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A trusted-address cache of this process only.
 */
class TrustedCacheImpl implements TrustedCache
{
    /**
     * A ConcurrentHashMap rejects null keys and null values, so put requires a non-null address
     * and a non-null source.
     */
    private final Map<String, String> entries = new ConcurrentHashMap<>();

    @Override
    public void put(String ipAddr, String source)
    {
        // A later put for the same address replaces the source recorded earlier.
        entries.put(ipAddr, source);
    }

    @Override
    public void clear()
    {
        entries.clear();
    }

    @Override
    public Map<String, String> toMap()
    {
        // Returns a snapshot copy, so changes made by the caller do not reach the cache.
        return new HashMap<>(entries);
    }

    @Override
    public boolean isTrusted(String ipAddr)
    {
        return entries.containsKey(ipAddr);
    }

    @Override
    public String getSource(String ipAddr)
    {
        return entries.get(ipAddr);
    }

    @Override
    public String toString()
    {
        return "trusted cache " + entries;
    }
}
