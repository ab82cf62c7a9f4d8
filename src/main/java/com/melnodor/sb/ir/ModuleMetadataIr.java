/*
 * Holds a module's free-form metadata as an insertion-ordered map of name to value that is also a
 * model node. Changes made through put, remove, putAll or clear call fireChanged on the map node.
 * Copying goes through setImpl, equality compares only the entries, and sort reorders the entries
 * by name.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Free-form properties of a module (author, version, ...), kept as "property" elements of a
 * "module-metadata" element.
 */
@ElementDescriptor(name = "module-metadata")
public class ModuleMetadataIr extends BaseIr
{
    /**
     * The properties, in insertion order.
     */
    public static class MetaProperties extends BaseIr implements Map<LocatedString, LocatedString>
    {
        /**
         * A LinkedHashMap, so iteration and serialization follow insertion order until sort
         * rebuilds it.
         */
        private final LinkedHashMap<LocatedString, LocatedString> properties =
            new LinkedHashMap<LocatedString, LocatedString>();

        public MetaProperties(LocatedItem location)
        {
            super(location);
        }

        @Override
        public List<? extends IrObj> getChildren()
        {
            // The entries are not IrObj nodes, so nothing is listed here; copying and comparing go
            // through setImpl and equals instead.
            return Collections.emptyList();
        }

        @Override
        public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
        {
            visitor.acceptModuleMetadataProperties(this);
        }

        @Override
        protected void setImpl(IrObj other, LocatedItem location, DeepOrShallowCopy deepOrShallow)
        {
            // This replaces the contents outright. other must be a MetaProperties, or the cast
            // throws ClassCastException. The LocatedString entries are shared with other rather
            // than copied, and no fireChanged call is made.
            properties.clear();
            properties.putAll(((MetaProperties) other).properties);
        }

        @Override
        public LocatedString put(LocatedString key, LocatedString value)
        {
            // Keeping the previous value lets fireChanged report both the new value and the one it
            // replaced, which is null for a new key.
            LocatedString ret = properties.put(key, value);
            fireChanged(value, ret);
            return ret;
        }

        @Override public LocatedString get(Object key) { return properties.get(key); }
        @Override public boolean containsKey(Object key) { return properties.containsKey(key); }
        @Override public boolean containsValue(Object value) { return properties.containsValue(value); }
        /**
         * A removal reports null as the new value and the removed value, if any, as the old one.
         */
        @Override public LocatedString remove(Object key) { LocatedString r = properties.remove(key); fireChanged(null, r); return r; }
        /**
         * Bulk changes fire once with both values null, not once for each entry.
         */
        @Override public void putAll(Map<? extends LocatedString, ? extends LocatedString> m) { properties.putAll(m); fireChanged(null, null); }
        @Override public void clear() { properties.clear(); fireChanged(null, null); }
        @Override public java.util.Set<LocatedString> keySet() { return properties.keySet(); }
        @Override public java.util.Collection<LocatedString> values() { return properties.values(); }

        public LocatedString get(String key)
        {
            // The plain string is wrapped as a key, so callers need not build a LocatedString to
            // look up a property.
            return properties.get(LocatedString.wrap(key));
        }

        @Override
        public java.util.Set<Map.Entry<LocatedString, LocatedString>> entrySet()
        {
            // This returns the backing map's live entry set, so an entry's setValue writes
            // straight into the properties without going through put.
            return properties.entrySet();
        }

        @Override
        public boolean isEmpty()
        {
            return properties.isEmpty();
        }

        @Override
        public int size()
        {
            return properties.size();
        }

        /**
         * Orders the properties by name.
         */
        public void sort()
        {
            List<Map.Entry<LocatedString, LocatedString>> entries =
                new ArrayList<Map.Entry<LocatedString, LocatedString>>(properties.entrySet());
            // The comparison uses each key's string alone, so locations play no part. List.sort is
            // stable, so keys with equal strings keep their relative order.
            entries.sort((a, b) -> a.getKey().getString().compareTo(b.getKey().getString()));
            // A LinkedHashMap can't be reordered in place, so the map is cleared and refilled in
            // sorted order; this calls no fireChanged. For example, entries version then author
            // become author then version.
            properties.clear();
            for (Map.Entry<LocatedString, LocatedString> e : entries)
                properties.put(e.getKey(), e.getValue());
        }

        @Override
        public boolean equals(Object o)
        {
            // Only the entry maps are compared, so two property sets at different locations with
            // the same entries are equal; hashCode follows the same rule.
            return o instanceof MetaProperties && properties.equals(((MetaProperties) o).properties);
        }

        @Override
        public int hashCode()
        {
            return properties.hashCode();
        }

        @Override
        public String toString()
        {
            return properties.toString();
        }
    }

    private final MetaProperties properties;

    public ModuleMetadataIr(LocatedItem location)
    {
        super(location);
        // The map shares the metadata element's location.
        properties = new MetaProperties(location);
    }

    @Override
    public List<? extends IrObj> getChildren()
    {
        return children(properties);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptModuleMetadata(this);
    }

    public MetaProperties properties()
    {
        return properties;
    }

    public boolean isEmpty()
    {
        return properties.isEmpty();
    }

    public void sort()
    {
        // Sorting the metadata sorts its properties by name.
        properties.sort();
    }
}
