package com.melnodor.sb.runtime;

import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Class that contains the result of a "triangle param map" where there are
 * multiple possible values for each key.
 */
public final class ParamMultiMap2 {
    /**
     * Entry i of names pairs with entry i of values; the constructor rejects arrays of different
     * lengths.
     */
    private final LocatedString[] names;
    private final Map<String, LocatedString>[] values;
    
    ParamMultiMap2(LocatedString[] names, Map<String, LocatedString>[] values) {
        this.names = names;
        this.values = values;
        if (names.length != values.length) {
            throw new IllegalArgumentException(Msg.format("names and values are different lengths"));
        }
    }

    /** Get the name of a given index of the array */
    public LocatedString getKey(int index) {
        return names[index];
    }
    
    /** Check whether all the elements of the array contain the specified tag */
    public boolean hasTag(String tag) {
        for (int i = 0; i < size(); i++) {
            if (!hasTag(i, tag)) return false;
        }
        return true;
    }
    
    /** Check whether a particular element of the array contains the specified tag */
    public boolean hasTag(int index, String tag) {
        return values[index].containsKey(tag);
    }

    /** Get the value of a particular tag for a particular element of the array */
    public LocatedString getValue(int index, String tag) {
        // A missing tag is an error here; use the three-argument overload to get a default
        // instead.
        LocatedString ret = values[index].get(tag);
        if (ret == null) throw new IllegalArgumentException(Msg.format("No tag {0} in the multimap", tag)); //$NON-NLS-1$
        return ret;
    }
    
    /** Get the value of a particular tag for a particular element of the array with a default value */
    public LocatedString getValue(int index, String tag, String defaultValue) {
        LocatedString ret = values[index].get(tag);
        if (ret == null) return LocatedString.wrap(defaultValue);
        return ret;
    }
    
    /** Get whether there are any elements. */
    public boolean isEmpty() {
        return size() == 0; 
    }
    
    /** Get the list of keys, in order from lowest index to highest */
    public List<LocatedString> keys() {
        // This is a fixed-size view backed by the names array, so set() writes through and add()
        // throws.
        return Arrays.asList(names);
    }
    
    /** Get the number of elements */
    public int size() {
        return names.length;
    }
    
    /** Convert to a Map from key -> tag -> value */
    public Map<LocatedString, Map<String, LocatedString>> toMap() {
        // A LinkedHashMap keeps index order. If two names are equal, the later tag map replaces
        // the earlier one but keeps the first position. The tag maps are put in as they are, not
        // copied.
        LinkedHashMap<LocatedString, Map<String, LocatedString>> map = new LinkedHashMap<LocatedString, Map<String,LocatedString>>();
        for (int i = 0; i < names.length; i++) {
            map.put(names[i], values[i]);
        }
        return map;
    }
    
    /** Get the list of tag -> value maps, in order from lowest index to highest */
    public List<Map<String, LocatedString>> values() {
        return Arrays.asList(values);
    }
    
    /**
     * Get this as a {@link ParamMap2} that takes the specified tag of each element.
     */
    public ParamMap2 getMap(String tag) {
        // Every element must carry the tag, or getValue throws IllegalArgumentException partway
        // through.
        LocatedString[] tagValues = new LocatedString[size()];
        for (int i = 0; i < size(); i++) {
            tagValues[i] = getValue(i, tag);
        }
        return new ParamMap2(tag, names, tagValues, null);
    }
}
