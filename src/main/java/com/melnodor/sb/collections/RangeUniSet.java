package com.melnodor.sb.collections;

import java.util.Collection;
import java.util.List;

/**
 * A set of table rows with unique keys, where an element can be looked up by any object equal
 * to it in key.
 */
@SuppressWarnings("rawtypes")
public interface RangeUniSet extends Collection {
    /** The stored element equal in key to key, or null. */
    Object get(Object key);

    /** Removes the element equal in key to key and returns it, or null when there is none. */
    Object removeEntry(Object key);

    /** Empties the set, adding its elements to freeList for reuse. */
    void clear(List<?> freeList);
}
