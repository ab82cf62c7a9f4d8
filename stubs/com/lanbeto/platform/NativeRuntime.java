// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform;

import com.lanbeto.platform.typedescriptor.TypeDescriptor;

import java.lang.reflect.Field;

/**
 * Access to objects of run-time types ({@link TypeDescriptor}) by object reference: create,
 * complete (which makes the object visible and checks its unique keys), copy slots to and from a
 * row object through the type's field cache, and delete.
 */
public final class NativeRuntime {
    private NativeRuntime() {
    }

    private static ManagedObject.Dynamic object(byte[] objRef) {
        Object o = ManagedObject.fromObjectReference(objRef);
        if (!(o instanceof ManagedObject.Dynamic)) {
            throw new DataError("no shared-memory object for this reference");
        }
        return (ManagedObject.Dynamic) o;
    }

    /** Creates an object of the type; it is not seen by queries until {@link #completeSMObject}. */
    public static byte[] createSMObject(String typeName) {
        TypeDescriptor td = TypeDescriptor.getType(typeName);
        if (td == null) {
            throw new DataError("unknown type " + typeName);
        }
        ManagedObject.Dynamic o = new ManagedObject.Dynamic(td);
        PENDING.put(o, Boolean.TRUE);
        StandIn.register(o);
        return ManagedObject.getObjectReference(o);
    }

    private static final java.util.Map<Object, Boolean> PENDING =
        java.util.Collections.synchronizedMap(new java.util.IdentityHashMap<>());

    static boolean isPending(Object o) {
        return PENDING.containsKey(o);
    }

    public static void completeSMObject(byte[] objRef) {
        ManagedObject.Dynamic o = object(objRef);
        PENDING.remove(o);
        try {
            StandIn.registerChecked(o);
        } catch (ObjectNotUniqueError e) {
            StandIn.unregister(o);
            throw e;
        }
    }

    public static void deleteSMObject(byte[] objRef) {
        ManagedObject.Dynamic o = object(objRef);
        PENDING.remove(o);
        ManagedObject.delete(o);
    }

    public static Iterable<ManagedObject> extent(String typeName, QueryScope scope, LockMode lockMode) {
        java.util.List<ManagedObject> ret = ManagedObject.dynamicExtent(typeName);
        ret.removeIf(PENDING::containsKey);
        return ret;
    }

    public static int cardinality(String typeName) {
        int n = 0;
        for (ManagedObject o : extent(typeName, QueryScope.QUERY_LOCAL, LockMode.NOLOCK)) {
            n++;
        }
        return n;
    }

    public static Object getReference(byte[] objRef, long slot) {
        return object(objRef).m_values[(int) slot];
    }

    public static void setReference(Object value, byte[] objRef, long slot) {
        object(objRef).m_values[(int) slot] = value;
    }

    /** Copies the given slots (all when null or empty) of the row into the object. */
    public static void copyToSharedMemory(byte[] objRef, Object row, int[] slots) {
        ManagedObject.Dynamic o = object(objRef);
        Field[] cache = cacheOf(o);
        int n = o.m_values.length;
        try {
            for (int s : slotList(slots, n)) {
                o.m_values[s] = cache[s] == null ? null : cache[s].get(row);
                o.m_nulls[s] = cache[n + s] == null ? null : cache[n + s].get(row);
            }
        } catch (IllegalAccessException e) {
            throw new DataError(e.getMessage(), e);
        }
    }

    /** Copies the given slots (all when null or empty) of the object into the row. */
    public static void copyFromSharedMemory(byte[] objRef, Object row, int[] slots) {
        ManagedObject.Dynamic o = object(objRef);
        Field[] cache = cacheOf(o);
        int n = o.m_values.length;
        try {
            for (int s : slotList(slots, n)) {
                set(cache[s], row, o.m_values[s]);
                set(cache[n + s], row, o.m_nulls[s]);
            }
        } catch (IllegalAccessException e) {
            throw new DataError(e.getMessage(), e);
        }
    }

    private static void set(Field f, Object row, Object value) throws IllegalAccessException {
        if (f == null || (value == null && f.getType().isPrimitive())) {
            return;
        }
        f.set(row, value);
    }

    private static Field[] cacheOf(ManagedObject.Dynamic o) {
        Field[] cache = o.m_type.getFieldCache();
        if (cache == null) {
            throw new DataError("no field cache for type " + o.m_type.getName());
        }
        return cache;
    }

    private static int[] slotList(int[] slots, int n) {
        if (slots != null && slots.length > 0) {
            return slots;
        }
        int[] all = new int[n];
        for (int i = 0; i < n; i++) {
            all[i] = i;
        }
        return all;
    }
}
