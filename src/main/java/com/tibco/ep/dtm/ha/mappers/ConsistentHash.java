/*
 * Maps hashes to nodes through a TreeMap keyed by ring position. add and remove both compute each
 * node's positions from its toString plus a clone index, so a node must still print the same name
 * when removed as when added.
 */
package com.tibco.ep.dtm.ha.mappers;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * A consistent-hash ring: each node is placed at several points (its clones), and a hash maps to
 * the first node point at or after it, wrapping around. Adding or removing a node moves only the
 * keys next to its points.
 *
 * @param <T> node type; its toString() names it
 */
class ConsistentHash<T>
{
    private final int m_numberOfClones;
    private final TreeMap<Integer, T> m_ring = new TreeMap<>();

    /**
     * @param numberOfClones points per node on the ring (at least one is used)
     */
    ConsistentHash(int numberOfClones)
    {
        // Zero or negative clone counts are raised to one, so every added node gets at least one
        // point.
        m_numberOfClones = Math.max(1, numberOfClones);
    }

    private static int point(Object node, int clone)
    {
        byte[] b = (node.toString() + "#" + clone).getBytes(StandardCharsets.UTF_8);
        return MurmurHash3.hash(b, b.length);
    }

    void add(T node)
    {
        for (int i = 0; i < m_numberOfClones; i++)
        {
            // When two points collide, the later put replaces the earlier node at that position.
            m_ring.put(point(node, i), node);
        }
    }

    void remove(T node)
    {
        for (int i = 0; i < m_numberOfClones; i++)
        {
            // The two-argument remove deletes a point only while this node still owns it. Removing
            // a node therefore never drops a point that another node took over by collision.
            m_ring.remove(point(node, i), node);
        }
    }

    /**
     * @param hash a key's hash
     * @return the node the hash falls on, or null for an empty ring
     */
    T get(int hash)
    {
        if (m_ring.isEmpty())
        {
            return null;
        }
        Map.Entry<Integer, T> e = m_ring.ceilingEntry(hash);
        // Hashes above the highest point wrap to the lowest one. With points 10 and 50, hash 30
        // maps to the node at 50 and hash 60 to the node at 10.
        return e != null ? e.getValue() : m_ring.firstEntry().getValue();
    }
}
