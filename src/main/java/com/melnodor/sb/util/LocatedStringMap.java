/*
 * Keeps parameter names and values as LocatedStrings in a backing map, a LinkedHashMap by default
 * or any map handed to the factory. Every map operation goes to that map through delegate().
 * Before that, get, containsKey and remove turn a plain CharSequence key into a LocatedString, and
 * getLocation combines the locations of every key and value.
 */
package com.melnodor.sb.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.common.collect.ForwardingMap;

/**
 * A map from located names to located values (parameters and their values, with where each was
 * given). Lookups by a plain String find the entry of the same text, as LocatedStrings compare by text.
 * Insertion order is kept unless another kind of map is given.
 */
public class LocatedStringMap extends ForwardingMap<LocatedString, LocatedString> implements LocatedItem {

    private final Map<LocatedString, LocatedString> map;

    public LocatedStringMap() {
        this.map = new LinkedHashMap<LocatedString, LocatedString>();
    }

    /** A copy of the given map. */
    public LocatedStringMap(Map<LocatedString, LocatedString> other) {
        this();
        // A null source gives an empty map rather than an exception.
        if (other != null)
            map.putAll(other);
    }

    private LocatedStringMap(Map<LocatedString, LocatedString> backing, boolean own) {
        this.map = backing;
    }

    /** A LocatedStringMap kept in the given (e.g. sorted) map. */
    public static LocatedStringMap getInstanceWithParticularKindOfMap(Map<LocatedString, LocatedString> backing) {
        // The given map becomes the backing map itself, not a copy, so later changes through
        // either are seen by both.
        return new LocatedStringMap(backing, true);
    }

    @Override
    protected Map<LocatedString, LocatedString> delegate() {
        return map;
    }

    private static Object key(Object k) {
        // A LocatedString passes as it is; only other CharSequences, such as a String or
        // StringBuilder, are wrapped.
        return (k instanceof CharSequence && !(k instanceof LocatedString)) ? LocatedString.wrap(k.toString()) : k;
    }

    @Override
    public LocatedString get(Object key) {
        return map.get(key(key));
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key(key));
    }

    @Override
    public LocatedString remove(Object key) {
        return map.remove(key(key));
    }

    /** The span of all the names and values. */
    public Location getLocation() {
        // Keys and values go into one list for Location.superSet, which skips null and NOWHERE
        // items, so an empty map gives NOWHERE.
        List<LocatedItem> items = new ArrayList<LocatedItem>(map.keySet());
        items.addAll(map.values());
        return Location.superSet(items);
    }

    /** The value's text for the name, or null. */
    public String getString(String name) {
        return LocatedString.unwrap(get(name));
    }
}
