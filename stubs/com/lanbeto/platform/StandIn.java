// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform;

import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyList;
import com.lanbeto.platform.annotation.Managed;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The object store of the stand-in: every managed object of the one node, kept in memory by
 * identity with a numeric reference, and the single lock that serialises transactions. Objects
 * enter the store when the stand-in creates them (key queries, shared-memory objects), when a
 * stand-in base class (notifiers, targets, mappers) is constructed, or when first handed to the
 * stand-in; managed objects that are only built with {@code new} and never handed over are not
 * seen by queries.
 */
public final class StandIn {
    /** Guards the store; held only for the short store operations, never while waiting. */
    public static final ReentrantLock LOCK = new ReentrantLock();

    private static final AtomicLong NEXT_ID = new AtomicLong(1);
    private static final Map<Long, Object> BY_ID = new LinkedHashMap<>();
    private static final Map<Object, Long> IDS = new IdentityHashMap<>();
    private static final Map<Object, Boolean> DELETED = Collections.synchronizedMap(new IdentityHashMap<>());
    private static final Map<Class<?>, Map<String, KeyInfo>> CLASS_KEYS = new ConcurrentHashMap<>();
    private static final Map<String, Field> FIELDS = new ConcurrentHashMap<>();

    private StandIn() {
    }

    /** @return this node's name (system property com.lanbeto.platform.node.name) */
    public static String nodeName() {
        return System.getProperty("com.lanbeto.platform.node.name", "localnode");
    }

    /** A key of a type: its fields and flags. */
    public static final class KeyInfo {
        final String name;
        final String[] fields;
        final boolean unique;
        final boolean ordered;

        public KeyInfo(String name, String[] fields, boolean unique, boolean ordered) {
            this.name = name;
            this.fields = fields;
            this.unique = unique;
            this.ordered = ordered;
        }
    }

    /** Adds an object to the store (no-op when it is already there or was deleted). */
    public static void register(Object o) {
        LOCK.lock();
        try {
            if (o == null || IDS.containsKey(o) || DELETED.containsKey(o)) {
                return;
            }
            long id = NEXT_ID.getAndIncrement();
            IDS.put(o, id);
            BY_ID.put(id, o);
            Transaction.recordCreate(o);
        } finally {
            LOCK.unlock();
        }
    }

    /** Adds a newly built object after checking its unique keys. */
    static void registerChecked(Object o) {
        LOCK.lock();
        try {
            checkUnique(o);
            register(o);
        } finally {
            LOCK.unlock();
        }
    }

    /** Adds a managed object the stand-in meets for the first time. */
    static void touch(Object o) {
        if (o != null && !IDS.containsKey(o) && isManagedClass(o.getClass())) {
            register(o);
        }
    }

    static void remove(Object o) {
        LOCK.lock();
        try {
            Long id = IDS.remove(o);
            if (id != null) {
                BY_ID.remove(id);
            }
            DELETED.put(o, Boolean.TRUE);
            Transaction.recordDelete(o);
        } finally {
            LOCK.unlock();
        }
    }

    /** Puts back an object whose deletion is rolled back. */
    static void restore(Object o) {
        LOCK.lock();
        try {
            DELETED.remove(o);
            register(o);
        } finally {
            LOCK.unlock();
        }
    }

    /** Drops an object whose creation is rolled back. */
    static void unregister(Object o) {
        LOCK.lock();
        try {
            Long id = IDS.remove(o);
            if (id != null) {
                BY_ID.remove(id);
            }
            DELETED.put(o, Boolean.TRUE);
        } finally {
            LOCK.unlock();
        }
    }

    static boolean isDeleted(Object o) {
        return DELETED.containsKey(o);
    }

    static boolean isStored(Object o) {
        LOCK.lock();
        try {
            return IDS.containsKey(o);
        } finally {
            LOCK.unlock();
        }
    }

    static long idOf(Object o) {
        LOCK.lock();
        try {
            touch(o);
            Long id = IDS.get(o);
            if (id == null) {
                register(o);
                id = IDS.get(o);
            }
            return id == null ? 0 : id;
        } finally {
            LOCK.unlock();
        }
    }

    static Object byId(long id) {
        LOCK.lock();
        try {
            return BY_ID.get(id);
        } finally {
            LOCK.unlock();
        }
    }

    /** @return a snapshot of the stored objects that are instances of c */
    static <T> List<T> instances(Class<T> c) {
        LOCK.lock();
        try {
            List<T> ret = new ArrayList<>();
            for (Object o : BY_ID.values()) {
                if (c.isInstance(o) && !(o instanceof ManagedObject.Dynamic)) {
                    ret.add(c.cast(o));
                }
            }
            return ret;
        } finally {
            LOCK.unlock();
        }
    }

    /** @return a snapshot of the stored shared-memory objects of a type */
    static List<ManagedObject> instances(String typeName) {
        LOCK.lock();
        try {
            List<ManagedObject> ret = new ArrayList<>();
            for (Object o : BY_ID.values()) {
                if (o instanceof ManagedObject.Dynamic && ((ManagedObject.Dynamic) o).m_type.getName().equals(typeName)
                        && !NativeRuntime.isPending(o)) {
                    ret.add((ManagedObject) o);
                }
            }
            return ret;
        } finally {
            LOCK.unlock();
        }
    }

    static boolean isManagedClass(Class<?> c) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            if (k.isAnnotationPresent(Managed.class)) {
                return true;
            }
        }
        return ManagedObject.class.isAssignableFrom(c);
    }

    /** @return the keys a class and its superclasses declare */
    static Map<String, KeyInfo> keysOf(Class<?> c) {
        return CLASS_KEYS.computeIfAbsent(c, k -> {
            Map<String, KeyInfo> keys = new LinkedHashMap<>();
            for (Class<?> s = k; s != null; s = s.getSuperclass()) {
                List<Key> list = new ArrayList<>();
                KeyList kl = s.getAnnotation(KeyList.class);
                if (kl != null) {
                    list.addAll(Arrays.asList(kl.keys()));
                }
                Key single = s.getAnnotation(Key.class);
                if (single != null) {
                    list.add(single);
                }
                for (Key key : list) {
                    keys.putIfAbsent(key.name(), new KeyInfo(key.name(), key.fields(), key.unique(), key.ordered()));
                }
            }
            return keys;
        });
    }

    /** @return the instance field of that name in c or its superclasses, or null */
    static Field field(Class<?> c, String name) {
        String k = c.getName() + "#" + name;
        Field f = FIELDS.get(k);
        if (f == null) {
            for (Class<?> s = c; s != null && f == null; s = s.getSuperclass()) {
                try {
                    f = s.getDeclaredField(name);
                } catch (NoSuchFieldException e) {
                    // look further up
                }
            }
            if (f == null) {
                return null;
            }
            f.setAccessible(true);
            FIELDS.put(k, f);
        }
        return f;
    }

    /** @return the instance fields of c, superclass fields first: the slots of a Java managed type */
    static List<Field> slots(Class<?> c) {
        List<Field> ret = new ArrayList<>();
        if (c.getSuperclass() != null) {
            ret.addAll(slots(c.getSuperclass()));
        }
        for (Field f : c.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
                ret.add(f);
            }
        }
        return ret;
    }

    /** @return the value of a (key) field of a stored object */
    static Object valueOf(Object o, String fieldName) {
        if (o instanceof ManagedObject.Dynamic) {
            return ((ManagedObject.Dynamic) o).get(fieldName);
        }
        Field f = field(o.getClass(), fieldName);
        if (f == null) {
            throw new KeyUnknownKeyNameError("no field " + fieldName + " in " + o.getClass().getName());
        }
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new DataError(e.getMessage(), e);
        }
    }

    static Map<String, KeyInfo> keysOfObject(Object o) {
        if (o instanceof ManagedObject.Dynamic) {
            return ((ManagedObject.Dynamic) o).m_type.keys();
        }
        return keysOf(o.getClass());
    }

    private static void checkUnique(Object o) {
        for (KeyInfo key : keysOfObject(o).values()) {
            if (!key.unique) {
                continue;
            }
            List<?> others = o instanceof ManagedObject.Dynamic
                ? instances(((ManagedObject.Dynamic) o).m_type.getName()) : instances(o.getClass());
            for (Object other : others) {
                if (other == o || !keysOfObject(other).containsKey(key.name)) {
                    continue;
                }
                boolean same = true;
                for (String f : key.fields) {
                    if (compare(valueOf(o, f), valueOf(other, f)) != 0) {
                        same = false;
                        break;
                    }
                }
                if (same) {
                    throw new ObjectNotUniqueError("duplicate key " + key.name + " in " + o.getClass().getName());
                }
            }
        }
    }

    /** Total order over key values: nulls first, numbers by value, byte arrays by content. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        if (a instanceof byte[] && b instanceof byte[]) {
            return Arrays.compare((byte[]) a, (byte[]) b);
        }
        if (a instanceof Number && b instanceof Number && a.getClass() != b.getClass()) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        if (a instanceof Enum && b instanceof String) {
            return ((Enum<?>) a).name().compareTo((String) b);
        }
        if (a.getClass().isArray() && b.getClass().isArray()) {
            return Arrays.deepEquals(new Object[] {a}, new Object[] {b}) ? 0
                : Integer.compare(System.identityHashCode(a), System.identityHashCode(b));
        }
        if (Objects.equals(a, b)) {
            return 0;
        }
        int c = String.valueOf(a).compareTo(String.valueOf(b));
        return c != 0 ? c : Integer.compare(System.identityHashCode(a), System.identityHashCode(b));
    }
}
