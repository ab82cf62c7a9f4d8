// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The shape of a managed type as the node sees it: its slots (instance fields, superclass fields
 * first, for Java types; the descriptor's fields for run-time types).
 */
public final class TypeDescriptor {
    private final String m_name;
    private final List<Field> m_javaSlots;
    private final com.lanbeto.platform.typedescriptor.TypeDescriptor m_runtimeType;

    private TypeDescriptor(String name, List<Field> javaSlots,
            com.lanbeto.platform.typedescriptor.TypeDescriptor runtimeType) {
        m_name = name;
        m_javaSlots = javaSlots;
        m_runtimeType = runtimeType;
    }

    /** @throws DataError when no managed type of that name exists */
    public static TypeDescriptor getDescriptor(String typeName) {
        com.lanbeto.platform.typedescriptor.TypeDescriptor rt =
            com.lanbeto.platform.typedescriptor.TypeDescriptor.getType(typeName);
        if (rt != null) {
            return new TypeDescriptor(typeName, null, rt);
        }
        try {
            Class<?> c = Class.forName(typeName, false, Thread.currentThread().getContextClassLoader());
            if (!StandIn.isManagedClass(c)) {
                throw new DataError("type " + typeName + " is not managed");
            }
            List<Field> slots = StandIn.slots(c);
            slots.forEach(f -> f.setAccessible(true));
            return new TypeDescriptor(typeName, slots, null);
        } catch (ClassNotFoundException e) {
            throw new DataError("unknown type " + typeName, e);
        }
    }

    /** @return the descriptor of an object's managed type */
    public static TypeDescriptor forObject(Object o) {
        if (o instanceof ManagedObject.Dynamic) {
            ManagedObject.Dynamic d = (ManagedObject.Dynamic) o;
            return new TypeDescriptor(d.m_type.getName(), null, d.m_type);
        }
        return getDescriptor(o.getClass().getName());
    }

    public String getName() {
        return m_name;
    }

    /** @throws NoSuchFieldError when the type has no such field */
    public int getSlotIndex(String fieldName) {
        if (m_runtimeType != null) {
            int slot = m_runtimeType.slotOf(fieldName);
            if (slot >= 0) {
                return slot;
            }
        } else {
            for (int i = 0; i < m_javaSlots.size(); i++) {
                if (m_javaSlots.get(i).getName().equals(fieldName)) {
                    return i;
                }
            }
        }
        throw new NoSuchFieldError(fieldName);
    }

    public Class<?> getSlotClass(int slot) {
        if (m_runtimeType != null) {
            return classOf(m_runtimeType.getFieldList()[slot].m_signature);
        }
        return m_javaSlots.get(slot).getType();
    }

    /** @return the value of a slot of an object of this type */
    public Object getSlotValue(Object obj, int slot) {
        if (m_runtimeType != null) {
            return ((ManagedObject.Dynamic) obj).m_values[slot];
        }
        try {
            return m_javaSlots.get(slot).get(obj);
        } catch (IllegalAccessException e) {
            throw new DataError(e.getMessage(), e);
        }
    }

    static Class<?> classOf(String sig) {
        switch (sig.charAt(0)) {
        case 'Z': return boolean.class;
        case 'B': return byte.class;
        case 'C': return char.class;
        case 'S': return short.class;
        case 'I': return int.class;
        case 'J': return long.class;
        case 'F': return float.class;
        case 'D': return double.class;
        default:
            break;
        }
        String name = sig.startsWith("L") ? sig.substring(1, sig.length() - 1).replace('/', '.') : sig.replace('/', '.');
        try {
            return Class.forName(name, false, TypeDescriptor.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            return Object.class;
        }
    }
}
