/*
 * Keeps a string-keyed map in managed memory as part of a configuration, with every operation
 * handed to MapEntry, which holds one entry per key against this map. Writes replace an entry by
 * deleting it and then creating a new one, and reads and counts ask MapEntry about this map. A
 * static search looks through every Map in the extent for a key whose value has a given class
 * name. Deleting the map also deletes its entries through the delete trigger.
 */
package com.tibco.ep.dtm.configuration.hocon.parser;

import com.lanbeto.platform.DeleteTrigger;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.annotation.Managed;
import com.lanbeto.platform.switchconfig.Config;

import java.util.Set;

/**
 * A string-keyed map held in managed memory, the value of a configuration field declared with
 * this type (a HOCON object whose keys are chosen by the user). Each entry is a {@link MapEntry};
 * managed values are held by reference, other values serialized. The map is one of the objects of
 * its configuration: it is exported with the object that owns it, never on its own.
 *
 * @param <T> the type of the values
 */
@Managed
public class Map<T> extends Config implements DeleteTrigger
{
    public Map()
    {
    }

    /**
     * Sets the value of a key, replacing any earlier value.
     *
     * @param key   the key
     * @param value the value, not null
     */
    public void put(String key, Object value)
    {
        // Any old entry is removed first, so getOrCreate always creates a new entry that holds the
        // new value.
        MapEntry.delete(this, key);
        MapEntry.getOrCreate(this, key, value);
    }

    /**
     * @param key the key
     * @return the value of the key (an Object[] for an array of managed objects), or null
     */
    public Object get(String key)
    {
        return MapEntry.get(this, key);
    }

    /**
     * @param key the key
     * @return true if the key has a value
     */
    public boolean containsKey(String key)
    {
        // Presence is tested through the value, which is why values must not be null.
        return MapEntry.get(this, key) != null;
    }

    /**
     * @param key the key to remove, no-op when absent
     */
    public void remove(String key)
    {
        MapEntry.delete(this, key);
    }

    /** @return a snapshot of the entries */
    public Set<java.util.Map.Entry<String, Object>> entrySet()
    {
        return MapEntry.getEntrySet(this);
    }

    /** @return a snapshot of the keys */
    public Set<String> keySet()
    {
        return MapEntry.getKeySet(this);
    }

    /** @return the number of entries */
    public int size()
    {
        return MapEntry.getSize(this);
    }

    /** @return true if the map has no entry */
    public boolean isEmpty()
    {
        return size() == 0;
    }

    /** Removes every entry. */
    public void clear()
    {
        MapEntry.deleteAll(this);
    }

    /**
     * Finds the value of a key, of the given class, in any map (the target of a
     * {@link Configuration.MapReference} field).
     *
     * @param key       the key
     * @param className the class (or a superclass) the value must have
     * @return the first such value, or null
     */
    static Object findObject(String key, String className)
    {
        // Every Map in the managed extent is searched, not only maps of one configuration, and the
        // first match in extent order wins.
        for (Map<?> map : ManagedObject.extent(Map.class))
        {
            Object value = map.get(key);
            if (value != null && isOfClass(value.getClass(), className))
            {
                return value;
            }
        }
        return null;
    }

    /**
     * Walks the class and its superclasses, and at each level checks the interfaces that level
     * declares. For a value of class B extends A implements I, it checks B, I, A, A's interfaces
     * and then Object.
     */
    private static boolean isOfClass(Class<?> c, String className)
    {
        for (Class<?> k = c; k != null; k = k.getSuperclass())
        {
            if (k.getName().equals(className))
            {
                return true;
            }
            for (Class<?> i : k.getInterfaces())
            {
                if (i.getName().equals(className))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /** Deleting the map deletes its entries. */
    @Override
    public void uponDelete()
    {
        // Entries are removed together with the map that owns them.
        MapEntry.deleteAll(this);
    }
}
