/*
 * Keeps each element as both the key and the value of a TreeMap, so the comparator alone decides
 * sameness. get and removeEntry therefore hand back the stored element for any probe that compares
 * equal to it.
 */
package com.melnodor.sb.collections;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * A sorted set of table rows with unique keys, ordered by a comparator of their keys; an element
 * is found by any object that compares equal to it. Like {@link HasherSet}, adding does not
 * replace an element already there.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class RangeTreeSet extends AbstractCollection implements RangeUniSet, Serializable {
    private static final long serialVersionUID = 1L;

    private final TreeMap map;

    public RangeTreeSet(Comparator<?> comparator) {
        // Declared raw, so the comparator is called with stored elements and probes alike.
        map = new TreeMap(comparator);
    }

    @Override
    public boolean add(Object o) {
        // An element already present, as judged by the comparator, is kept and false is returned.
        if (map.containsKey(o))
            return false;
        map.put(o, o);
        return true;
    }

    public Object get(Object key) {
        return map.get(key);
    }

    public Object removeEntry(Object key) {
        return map.remove(key);
    }

    @Override
    public boolean remove(Object o) {
        return removeEntry(o) != null;
    }

    @Override
    public boolean contains(Object o) {
        return map.containsKey(o);
    }

    @Override
    public void clear() {
        map.clear();
    }

    public void clear(List freeList) {
        // Elements are added to freeList in comparator order before the map is emptied.
        freeList.addAll(map.values());
        clear();
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public Iterator iterator() {
        // Iterates elements in comparator order; removing through this iterator removes from the
        // map.
        return map.keySet().iterator();
    }
}
