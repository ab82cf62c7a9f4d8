package com.melnodor.sb.collections;

import java.util.Collection;
import java.util.Iterator;

/**
 * A multiset of table rows grouped by key: several elements may share a key.
 */
@SuppressWarnings("rawtypes")
public interface RangeMultiSet extends Collection {
    /** Removes exactly the given stored element (not another one with the same key). */
    void removeThis(Object o);

    /** The elements whose key equals key's. */
    Iterator<?> getRange(Object key);
}
