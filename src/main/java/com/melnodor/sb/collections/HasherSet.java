package com.melnodor.sb.collections;

import com.melnodor.sb.util.Msg;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.List;

/**
 * Tuple key set based on a HasherMap.
 */
final public class HasherSet extends AbstractCollection implements RangeUniSet, Serializable {
	
	private static final long serialVersionUID = 1L;
	final private HasherMap map;

    public HasherSet(Hasher<?> h) {
    	map = new HasherMap(h);
    }

    /**
     * Similar to the contract of java.util.Set, but does not replace existing values.
     */
    public boolean add(Object o) {
    	// The element is stored as both key and value, so values() yields the elements themselves.
    	// putNew leaves an existing equal element in place.
    	return map.putNew(o, o);
    }

    /**
     * Removes the given element from this set and returns it if present
     * and returns null if the set does not contain it.
     */
    public Object removeEntry(Object key) {
    	return map.remove(key);
    }
    
    void removeThis(Object o) {
    	Object ret = map.remove(o);
    	// Callers must pass the stored instance itself, not an equal one.
    	assert ret == o;
    }
    
    public void clear() {
    	map.clear();
    }

    /**
     * Clear the set and also deposit all tuples to the free list.
     */
    public void clear(List<?> freeList) {
        // Guarded so the size is only computed when debug logging is on.
        if (Msg.debug2()) Msg.debug2("adding {0} rows to free pool", map.entrySet().size());
        // The elements must be copied out before clear(), which empties the map they come from.
        freeList.addAll(map.values());
        clear();
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
    	return map.isEmpty();
    }

    public Iterator iterator() {
    	return map.keySet().iterator();
    }

    public Object[] toArray() {
        return map.keySet().toArray();
    }

    public boolean contains(Object obj) {
        return map.containsKey(obj);
    }

    public boolean remove(Object obj) {
        return (removeEntry(obj)!=null);
    }

    /* (non-Javadoc)
	 * @see com.melnodor.sb.collections.RangeUniSet#get(java.lang.Object)
	 */
    public Object get(Object key) {
    	return map.get(key);
    }
}
