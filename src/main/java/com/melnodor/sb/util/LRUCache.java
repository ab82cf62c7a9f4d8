/*
 * Runs LinkedHashMap in access order, so iteration goes from least to most recently used, and
 * evicts through its removeEldestEntry hook.
 */
package com.melnodor.sb.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that holds at most its capacity of entries, dropping the least recently used one (by get
 * or put) when a new one comes in. Not synchronized.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    private int capacity;

    public LRUCache(int capacity) {
        // true selects access order; 16 and 0.75f are the initial size and load factor.
        super(16, 0.75f, true);
        this.capacity = capacity;
    }

    public int getCapacity() {
        return capacity;
    }

    /** Sets the capacity; a smaller one drops the least recently used entries at once. */
    public void setCapacity(int capacity) {
        this.capacity = capacity;
        while (size() > Math.max(0, capacity))
            remove(keySet().iterator().next());
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // This is checked after each put. With capacity 2, putting a and b, reading a, then
        // putting c drops b.
        return size() > capacity;
    }
}
