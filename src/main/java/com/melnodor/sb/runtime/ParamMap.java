/*
 * Holds operator parameter entries in parallel arrays indexed by entry position, with the
 * auxiliary array optional. The constructor enforces matching lengths, and accessors read by
 * index, search by key string, or expose read-only list views and an insertion-ordered map.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An ordered list of operator parameter entries (key, value, and an optional auxiliary value),
 * e.g. output field names and their expressions, named after the parameter they came from.
 */
public class ParamMap implements LocatedItem {
    private final String name;
    /**
     * Entry i is keys[i], values[i] and, when present, auxes[i]; the arrays are stored as passed,
     * not copied.
     */
    private final LocatedString[] keys;
    private final LocatedString[] values;
    private final LocatedString[] auxes;

    /**
     * @param auxes the auxiliary values, one per key, or null when there are none
     */
    public ParamMap(String name, LocatedString[] keys, LocatedString[] values, LocatedString[] auxes) {
        // Example: 3 keys with 2 values, or 3 keys with 2 auxes, throws; 3 keys, 3 values and null
        // auxes is accepted.
        if (keys.length != values.length || (auxes != null && auxes.length != keys.length)) {
            throw new IllegalArgumentException(Msg.format("Parameter map {0}: keys and values are different lengths", name));
        }
        this.name = name;
        this.keys = keys;
        this.values = values;
        this.auxes = auxes;
    }

    /** @return the name of the parameter the entries came from */
    public String getName() {
        return name;
    }

    public int size() {
        return keys.length;
    }

    public boolean isEmpty() {
        return keys.length == 0;
    }

    public LocatedString getKey(int index) {
        return keys[index];
    }

    public LocatedString getValue(int index) {
        return values[index];
    }

    public boolean hasAux() {
        return auxes != null;
    }

    /** @return the auxiliary value of the entry, or null when there are none */
    public LocatedString getAux(int index) {
        // With no auxes this returns null for any index without checking it.
        return auxes == null ? null : auxes[index];
    }

    public List<LocatedString> keys() {
        // Arrays.asList wraps the backing array rather than copying it, and the wrapper blocks
        // changes.
        return Collections.unmodifiableList(Arrays.asList(keys));
    }

    public List<LocatedString> values() {
        return Collections.unmodifiableList(Arrays.asList(values));
    }

    /** @return the value of the first entry whose key is key, or null */
    public LocatedString get(String key) {
        // Linear scan in entry order that skips null keys; with keys [a, b, a], get("a") returns
        // the value at index 0.
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] != null && keys[i].getString().equals(key)) {
                return values[i];
            }
        }
        return null;
    }

    /** @return the entries as a map, in order (a later duplicate key wins) */
    public Map<LocatedString, LocatedString> toMap() {
        // A key equal to an earlier one keeps its first position but takes the later value, so
        // [a=1, b=2, a=3] gives {a=3, b=2}.
        Map<LocatedString, LocatedString> ret = new LinkedHashMap<LocatedString, LocatedString>();
        for (int i = 0; i < keys.length; i++) {
            ret.put(keys[i], values[i]);
        }
        return ret;
    }

    public Location getLocation() {
        // Spans the keys and the values; aux locations are not included.
        return Location.superSet(Location.superSet(keys), Location.superSet(values));
    }

    @Override
    public String toString() {
        // Renders as name{k1=v1/a1, k2=v2/a2}, with the /aux part only when auxes exist and no
        // prefix for a null name.
        StringBuilder sb = new StringBuilder(name == null ? "" : name).append('{');
        for (int i = 0; i < keys.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(keys[i]).append('=').append(values[i]);
            if (auxes != null) {
                sb.append('/').append(auxes[i]);
            }
        }
        return sb.append('}').toString();
    }
}
