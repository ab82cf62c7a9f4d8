/*
 * Wraps an insertion-ordered LinkedHashMap of located strings and exposes it both as a
 * java.util.Map and as an IR node with no children. Each mutating method changes the map first and
 * then calls fireChanged. Bulk changes pass null for both arguments, while single puts and removes
 * pass the new and old values. The name and the two prefixes are fixed at construction; unwrap and
 * toParamMap give flat views in entry order. Equality, hashing and ordering depend only on the
 * entries, never on the name or the prefixes.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.runtime.ParamMap;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An ordered map of names to values (e.g. output field name to expression), stored as pairs of
 * indexed params: keyPrefix.i and valuePrefix.i.
 */
public class NamedValueMapIr extends BaseIr implements Map<LocatedString, LocatedString>
{
    /**
     * Returned by both getName and getParamName, and used as the ParamMap name.
     */
    private final String name;
    private final String keyPrefix;
    private final String valuePrefix;
    private final LinkedHashMap<LocatedString, LocatedString> map = new LinkedHashMap<LocatedString, LocatedString>();

    public NamedValueMapIr(String name, String keyPrefix, String valuePrefix, LocatedItem location)
    {
        super(location);
        this.name = name;
        this.keyPrefix = keyPrefix;
        this.valuePrefix = valuePrefix;
    }

    /**
     * Keys and values both under name: name-name.i and name.i.
     */
    public NamedValueMapIr(LocatedItem location, String name)
    {
        // For name "fields": keyPrefix is "fields-name" and valuePrefix is "fields".
        this(name, name + "-name", name, location);
    }

    @Override
    public NamedValueMapIr clone(LocatedItem location) throws CloneNotSupportedException
    {
        // Copies the three names and the entries; the LocatedString objects are shared, not
        // duplicated. No change event fires, because the copy's map is filled directly.
        NamedValueMapIr ret = new NamedValueMapIr(name, keyPrefix, valuePrefix, location == null ? this : location);
        ret.map.putAll(map);
        return ret;
    }

    @Override
    public List<? extends IrObj> getChildren()
    {
        return Collections.emptyList();
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptNamedValueMap(this);
    }

    @Override
    protected void setImpl(IrObj other, LocatedItem location, DeepOrShallowCopy deepOrShallow)
    {
        // Unlike set and putAll, this path fires no change event, and the copy-depth and location
        // arguments are not read.
        map.clear();
        map.putAll((NamedValueMapIr) other);
    }

    /**
     * Makes this map hold the entries of other (names stay as they are).
     */
    public void set(NamedValueMapIr other)
    {
        set((Map<LocatedString, LocatedString>) other);
    }

    /**
     * Makes this map hold the given name/value pairs, in order.
     */
    public void set(List<Map.Entry<String, String>> keysAndValues)
    {
        // Wraps each plain string with this map as its location, since plain strings carry no
        // position. One change event follows the whole rebuild rather than one per pair.
        map.clear();
        for (Map.Entry<String, String> e : keysAndValues)
            map.put(LocatedString.wrap(e.getKey(), this), LocatedString.wrap(e.getValue(), this));
        fireChanged(null, null);
    }

    public void set(Map<LocatedString, LocatedString> values)
    {
        // Clears before copying, so keys missing from values are dropped; one event follows.
        map.clear();
        map.putAll(values);
        fireChanged(null, null);
    }

    public String getName()
    {
        return name;
    }

    @Override
    public String getParamName()
    {
        return name;
    }

    public String getKeyPrefix()
    {
        return keyPrefix;
    }

    public String getValuePrefix()
    {
        return valuePrefix;
    }

    /**
     * The entries as plain strings, in order.
     */
    public Map<String, String> unwrap()
    {
        // A new map on each call, in entry order; edits to it do not reach this IR.
        Map<String, String> ret = new LinkedHashMap<String, String>();
        for (Map.Entry<LocatedString, LocatedString> e : map.entrySet())
            ret.put(LocatedString.unwrap(e.getKey()), LocatedString.unwrap(e.getValue()));
        return ret;
    }

    /**
     * The entries as a ParamMap (keys, values, in order).
     */
    public ParamMap toParamMap()
    {
        // Keys and values go into two parallel arrays from the same iteration order, so index i of
        // each belongs to the same entry. For example, {a=x, b=y} gives [a, b] and [x, y].
        return new ParamMap(name, map.keySet().toArray(new LocatedString[0]),
                map.values().toArray(new LocatedString[0]), null);
    }

    @Override public int size() { return map.size(); }
    @Override public boolean isEmpty() { return map.isEmpty(); }
    @Override public boolean containsKey(Object key) { return map.containsKey(key); }
    @Override public boolean containsValue(Object value) { return map.containsValue(value); }
    @Override public LocatedString get(Object key) { return map.get(key); }

    @Override
    public LocatedString put(LocatedString key, LocatedString value)
    {
        // fireChanged gets the new value and the value it replaced, which is null when the key was
        // absent.
        LocatedString ret = map.put(key, value);
        fireChanged(value, ret);
        return ret;
    }

    @Override
    public LocatedString remove(Object key)
    {
        // ret is null when the key was absent, and the change event still fires.
        LocatedString ret = map.remove(key);
        fireChanged(null, ret);
        return ret;
    }

    @Override
    public void putAll(Map<? extends LocatedString, ? extends LocatedString> m)
    {
        // Does not go through put, so one event fires for the whole batch instead of one per
        // entry.
        map.putAll(m);
        fireChanged(null, null);
    }

    @Override
    public void clear()
    {
        map.clear();
        fireChanged(null, null);
    }

    /**
     * These views are live: changes made through them reach the map without firing change events.
     */
    @Override public Set<LocatedString> keySet() { return map.keySet(); }
    @Override public Collection<LocatedString> values() { return map.values(); }
    @Override public Set<Map.Entry<LocatedString, LocatedString>> entrySet() { return map.entrySet(); }

    @Override
    public boolean equals(Object o)
    {
        // Map equality ignores entry order and ignores name and prefixes, so two maps under
        // different names with the same entries are equal.
        return o instanceof NamedValueMapIr && map.equals(((NamedValueMapIr) o).map);
    }

    @Override
    public int hashCode()
    {
        return map.hashCode();
    }

    /** Ordered by the entries, so lists tell apart operators whose maps differ. */
    @Override
    public int compareTo(IrObj rhs)
    {
        // Because it compares string forms, entry order affects the result here, while equals does
        // not depend on order.
        return rhs instanceof NamedValueMapIr ? map.toString().compareTo(((NamedValueMapIr) rhs).map.toString())
            : super.compareTo(rhs);
    }

    @Override
    public String toString()
    {
        return map.toString();
    }
}
