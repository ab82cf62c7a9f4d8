/*
 * Exports configuration objects by reflection. objectToMap walks an object's class chain and reads
 * each instance field, and toValue turns each value into a string, number, boolean, list or nested
 * map, recursing back into objectToMap for other objects. Fields marked as map references are not
 * expanded; they are replaced by the key under which the target is stored, found by searching
 * every managed Map. The converted set gathers every object and map passed through.
 */
package com.tibco.ep.dtm.configuration.hocon.parser;

import com.lanbeto.platform.switchconfig.Config;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Turns configuration objects back into the plain maps, lists and values that HOCON is rendered
 * from: the reverse of {@link ParseUtils}. Field names become keys; enums give their value (the
 * enum's {@code getValue()} if it has one, else the constant name); dates use
 * {@link HoconParser#DATE_FORMAT}; a {@link Map} field gives an object; a
 * {@link Configuration.MapReference} field gives the key under which the referenced object is held.
 */
final class ExportUtils
{
    private ExportUtils()
    {
    }

    /**
     * @param date a date
     * @return the date in the format the parser reads back
     */
    static String formatDate(Date date)
    {
        // A new SimpleDateFormat is built per call because that class keeps mutable state and is
        // not thread-safe, so one instance should not be shared.
        return new SimpleDateFormat(HoconParser.DATE_FORMAT).format(date);
    }

    /**
     * Converts an object to a map of its field values.
     *
     * @param o          the object
     * @param converted  objects converted so far; o and every object nested in it are added
     * @param configList the objects of the configuration being exported (to find references)
     * @return the map, in field declaration order, null fields left out
     * @throws ClassNotFoundException if a value has a type that cannot be exported
     */
    static java.util.Map<String, Object> objectToMap(Object o, Set<Object> converted, Config[] configList)
        throws ClassNotFoundException
    {
        converted.add(o);
        java.util.Map<String, Object> result = new LinkedHashMap<>();
        List<Class<?>> classes = new ArrayList<>();
        // The walk stops below Configuration, Config and Object, so fields declared in those
        // classes are never exported.
        for (Class<?> c = o.getClass(); c != null && c != Configuration.class && c != Config.class
            && c != Object.class; c = c.getSuperclass())
        {
            // Inserting at the front puts superclasses first: for B extends A the list is [A, B],
            // so A's fields come before B's in the map.
            classes.add(0, c);
        }
        for (Class<?> c : classes)
        {
            for (Field field : c.getDeclaredFields())
            {
                int mod = field.getModifiers();
                // Static, transient and synthetic fields and the _RuntimeType field are left out
                // of the export.
                if (field.isSynthetic() || Modifier.isStatic(mod) || Modifier.isTransient(mod)
                    || field.getName().equals("_RuntimeType"))
                {
                    continue;
                }
                field.setAccessible(true);
                Object value;
                try
                {
                    value = field.get(o);
                }
                catch (IllegalAccessException e)
                {
                    // A field that still cannot be read is skipped silently rather than failing
                    // the export.
                    continue;
                }
                if (value == null)
                {
                    continue;
                }
                if (field.isAnnotationPresent(Configuration.MapReference.class))
                {
                    result.put(field.getName(), referenceKeys(value));
                }
                else
                {
                    result.put(field.getName(), toValue(value, converted, configList));
                }
            }
        }
        return result;
    }

    private static Object referenceKeys(Object value)
    {
        if (value.getClass().isArray())
        {
            List<Object> keys = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++)
            {
                keys.add(referenceKey(Array.get(value, i)));
            }
            return keys;
        }
        return referenceKey(value);
    }

    /**
     * Searches the values of every Map returned by ManagedObject.extent by identity, not equals,
     * and returns the first key whose value is this exact object. If no map holds it, the object's
     * string form is used as the key.
     */
    private static String referenceKey(Object target)
    {
        for (Map<?> map : com.lanbeto.platform.ManagedObject.extent(Map.class))
        {
            for (java.util.Map.Entry<String, Object> ent : map.entrySet())
            {
                if (ent.getValue() == target)
                {
                    return ent.getKey();
                }
            }
        }
        return String.valueOf(target);
    }

    private static Object toValue(Object value, Set<Object> converted, Config[] configList)
        throws ClassNotFoundException
    {
        if (value instanceof String || value instanceof Number || value instanceof Boolean)
        {
            return value;
        }
        if (value instanceof Character)
        {
            return value.toString();
        }
        if (value instanceof Date)
        {
            return formatDate((Date) value);
        }
        if (value instanceof Enum)
        {
            try
            {
                // Any public no-argument method named by HoconParser.ENUMBYVALUE is used; if it is
                // missing, inaccessible or throws, the constant name is used instead.
                Method m = value.getClass().getMethod(HoconParser.ENUMBYVALUE);
                return String.valueOf(m.invoke(value));
            }
            catch (ReflectiveOperationException e)
            {
                return ((Enum<?>) value).name();
            }
        }
        if (value.getClass().isArray())
        {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++)
            {
                Object element = Array.get(value, i);
                // Null elements are dropped, so an array [1, null, 2] exports as [1, 2].
                if (element != null)
                {
                    list.add(toValue(element, converted, configList));
                }
            }
            return list;
        }
        if (value instanceof Map)
        {
            converted.add(value);
            java.util.Map<String, Object> m = new LinkedHashMap<>();
            for (java.util.Map.Entry<String, Object> ent : ((Map<?>) value).entrySet())
            {
                // Entries with null values are left out, just as null fields are.
                if (ent.getValue() != null)
                {
                    // ConfigFactory.parseMap reads keys as paths: a key with a '.' is quoted to stay one key
                    m.put(BasicUtils.quoteKey(ent.getKey()), toValue(ent.getValue(), converted, configList));
                }
            }
            return m;
        }
        // Reached only by values not handled above; any other java.* class, for example a
        // java.util.List, is rejected here rather than exported field by field.
        if (value.getClass().isPrimitive() || value.getClass().getName().startsWith("java."))
        {
            throw new ClassNotFoundException("cannot export a value of class " + value.getClass().getName());
        }
        // Any other object, such as a nested configuration object, becomes a nested map by the
        // same rules.
        return objectToMap(value, converted, configList);
    }
}
