package com.melnodor.sb.runtime;

import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parallel arrays: names[i] is the key for the tag map values[i]. Order is kept as given.
 */
public final class ParamMultiMap implements LocatedItem {

    private final LocatedString[] names;
    private final LocatedStringMap[] values;

    /**
     * Create a map based on two arrays
     *
     * @throws IllegalArgumentException if arrays are different lengths
     */
    public ParamMultiMap(LocatedString[] names, LocatedStringMap[] values) {
        super();
        // Both arrays are stored by reference, so later changes by the caller show through. The
        // length check runs after storing.
        this.names = names;
        this.values = values;
        if (names.length != values.length) {
            throw new IllegalArgumentException(Msg.format("names and values are different lengths"));
        }
    }

    /**
     * Get the key for a particular index
     */
    public LocatedString getKey(int index) {
        return names[index];
    }

    /**
     * Check if the tag is defined for ALL values
     */
    public boolean hasTag(String tag) {
        // An empty multimap has every tag.
        for (int i = 0; i < this.size(); i++) {
            if (!hasTag(i, tag)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Check if the tag is in the map at a particular index
     */
    public boolean hasTag(int index, String tag) {
        // Looks the tag up in wrapped form, while getValue passes the raw string.
        return values[index].containsKey(LocatedString.wrap(tag));
    }

    /**
     * @throws IllegalArgumentException if tag is not defined at the index
     */
    public LocatedString getValue(int index, String tag) {
        LocatedString ret = values[index].get(tag);
        if (ret == null) {
            throw new IllegalArgumentException(Msg.format("No tag {0} in the multimap", tag));
        }
        return ret;
    }

    /**
     * @return value of tag, or defaultValue
     */
    public LocatedString getValue(int index, String tag, String defaultValue) {
        LocatedString ret = values[index].get(tag);
        if (ret == null) {
            return LocatedString.wrap(defaultValue);
        }
        return ret;
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    /**
     * @return list of all keys in order added
     */
    public List<LocatedString> keys() {
        // Backed by the names array: fixed size, and writes go through to it.
        return Arrays.asList(names);
    }

    public int size() {
        return names.length;
    }

    /**
     * @return the equivalent linked hashmap
     */
    public Map<LocatedString, Map> toMap() {
        LinkedHashMap<LocatedString, Map> map = new LinkedHashMap<LocatedString, Map>();
        for (int i = 0; i < names.length; i++) {
            // A repeated name keeps its first position, but the later tag map replaces the earlier
            // one.
            map.put(names[i], values[i]);
        }
        return map;
    }

    /**
     * @return list of all values in order added
     */
    public List values() {
        return Arrays.asList(values);
    }

    /**
     * Extract the tag out of this multimap into a plain old parameter map
     */
    public ParamMap getMap(String tag) {
        // Throws IllegalArgumentException if any entry lacks the tag, so every entry must define
        // it.
        LocatedString[] tagValues = new LocatedString[size()];
        for (int i = 0; i < size(); i++) {
            tagValues[i] = getValue(i, tag);
        }
        return new ParamMap(tag, names, tagValues, null);
    }

    public Location getLocation() {
        return Location.superSet(Location.superSet(names), Location
                .superSet(values));
    }
}
