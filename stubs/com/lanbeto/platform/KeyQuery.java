// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform;

import com.lanbeto.platform.annotation.KeyField;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A query over one key of a managed type: equality on key fields ({@link KeyFieldValueList}) or
 * comparisons ({@link KeyFieldValueRangeList}); results are read from the object store.
 */
public class KeyQuery<T> {
    private final Class<T> m_class;
    private final String m_typeName;
    private final StandIn.KeyInfo m_key;
    private QueryScope m_scope = QueryScope.QUERY_LOCAL;
    private final Map<String, Object> m_equal = new LinkedHashMap<>();
    private final List<KeyFieldValueRangeList.Term> m_range = new ArrayList<>();

    KeyQuery(Class<T> c, String typeName, StandIn.KeyInfo key) {
        m_class = c;
        m_typeName = typeName;
        m_key = key;
    }

    public void setQueryScope(QueryScope scope) {
        m_scope = scope;
    }

    public void defineQuery(KeyFieldValueList values) {
        m_equal.clear();
        m_range.clear();
        checkFields(values.m_values.keySet());
        m_equal.putAll(values.m_values);
    }

    public void defineQuery(KeyFieldValueRangeList values) {
        m_equal.clear();
        m_range.clear();
        List<String> names = new ArrayList<>();
        values.m_terms.forEach(t -> names.add(t.field));
        checkFields(names);
        m_range.addAll(values.m_terms);
    }

    private void checkFields(Iterable<String> names) {
        List<String> keyFields = java.util.Arrays.asList(m_key.fields);
        for (String n : names) {
            if (!keyFields.contains(n)) {
                throw new KeyUnknownKeyNameError("field " + n + " is not part of key " + m_key.name);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private List<T> candidates() {
        if (m_scope != null && !m_scope.includesLocalNode()) {
            return new ArrayList<>();
        }
        if (m_class != null) {
            return StandIn.instances(m_class);
        }
        return (List<T>) StandIn.instances(m_typeName);
    }

    private boolean matches(Object o) {
        for (Map.Entry<String, Object> e : m_equal.entrySet()) {
            if (StandIn.compare(StandIn.valueOf(o, e.getKey()), e.getValue()) != 0) {
                return false;
            }
        }
        // EQ terms filter; GT/GTE terms are one lower bound and LT/LTE terms one upper bound on
        // the key fields they name, compared in order as an ordered index compares keys
        List<KeyFieldValueRangeList.Term> lower = new ArrayList<>();
        List<KeyFieldValueRangeList.Term> upper = new ArrayList<>();
        for (KeyFieldValueRangeList.Term t : m_range) {
            if (t.op == KeyComparisonOperator.EQ) {
                if (StandIn.compare(StandIn.valueOf(o, t.field), t.value) != 0) {
                    return false;
                }
            } else {
                (t.op == KeyComparisonOperator.GT || t.op == KeyComparisonOperator.GTE ? lower : upper).add(t);
            }
        }
        return withinBound(o, lower) && withinBound(o, upper);
    }

    private static boolean withinBound(Object o, List<KeyFieldValueRangeList.Term> bound) {
        for (KeyFieldValueRangeList.Term t : bound) {
            int c = StandIn.compare(StandIn.valueOf(o, t.field), t.value);
            if (c != 0) {
                return t.op.accepts(c);
            }
        }
        return bound.isEmpty() || bound.get(bound.size() - 1).op.accepts(0);
    }

    private Comparator<Object> keyOrder() {
        return (a, b) -> {
            for (String f : m_key.fields) {
                int c = StandIn.compare(StandIn.valueOf(a, f), StandIn.valueOf(b, f));
                if (c != 0) {
                    return c;
                }
            }
            return 0;
        };
    }

    private List<T> select(KeyOrderedBy order) {
        StandIn.LOCK.lock();
        try {
            List<T> ret = new ArrayList<>();
            for (T o : candidates()) {
                if (matches(o)) {
                    ret.add(o);
                }
            }
            if (order != null || m_key.ordered) {
                Comparator<Object> c = keyOrder();
                ret.sort(order == KeyOrderedBy.DESCENDING ? c.reversed() : c);
            }
            return ret;
        } finally {
            StandIn.LOCK.unlock();
        }
    }

    /** @return the one matching object, or null */
    public T getSingleResult(LockMode lockMode) {
        List<T> r = select(null);
        return r.isEmpty() ? null : r.get(0);
    }

    public Iterable<T> getResults(LockMode lockMode) {
        return select(null);
    }

    public Iterable<T> getResults(KeyOrderedBy orderBy, LockMode lockMode) {
        return select(orderBy);
    }

    public T getMinimumResult(LockMode lockMode) {
        List<T> r = select(KeyOrderedBy.ASCENDING);
        return r.isEmpty() ? null : r.get(0);
    }

    public T getMaximumResult(LockMode lockMode) {
        List<T> r = select(KeyOrderedBy.DESCENDING);
        return r.isEmpty() ? null : r.get(0);
    }

    public int cardinality() {
        return select(null).size();
    }

    /**
     * @return the matching object, or a new one built with the constructor whose parameters are
     * all {@link KeyField}s, from the query values and the additional values
     */
    public T getOrCreateSingleResult(LockMode lockMode, KeyFieldValueList additional) {
        StandIn.LOCK.lock();
        try {
            T found = getSingleResult(lockMode);
            if (found != null) {
                return found;
            }
            if (m_class == null) {
                throw new DataError("objects of type " + m_typeName + " are created with NativeRuntime");
            }
            Map<String, Object> values = new LinkedHashMap<>(m_equal);
            if (additional != null) {
                values.putAll(additional.m_values);
            }
            T created = construct(values);
            StandIn.registerChecked(created);
            return created;
        } finally {
            StandIn.LOCK.unlock();
        }
    }

    private T construct(Map<String, Object> values) {
        if (Modifier.isAbstract(m_class.getModifiers())) {
            throw new DataError("cannot create an object of abstract type " + m_class.getName());
        }
        Constructor<?> best = null;
        int bestScore = -1;
        for (Constructor<?> c : m_class.getDeclaredConstructors()) {
            String[] names = fieldNames(c);
            if (names == null) {
                continue;
            }
            int score = 0;
            for (String n : names) {
                score += values.containsKey(n) ? 2 : -1;
            }
            if (score > bestScore) {
                best = c;
                bestScore = score;
            }
        }
        T created;
        List<String> bound = new ArrayList<>();
        if (best == null) {
            created = allocate();
        } else {
            String[] names = fieldNames(best);
            Class<?>[] types = best.getParameterTypes();
            Object[] args = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                args[i] = convert(values.get(names[i]), types[i]);
                bound.add(names[i]);
            }
            try {
                best.setAccessible(true);
                created = m_class.cast(best.newInstance(args));
            } catch (InvocationTargetException e) {
                Throwable t = e.getCause();
                if (t instanceof RuntimeException) {
                    throw (RuntimeException) t;
                }
                if (t instanceof Error) {
                    throw (Error) t;
                }
                throw new DataError(t.getMessage(), t);
            } catch (ReflectiveOperationException e) {
                throw new DataError(e.getMessage(), e);
            }
        }
        // values no constructor parameter took are stored straight into the fields
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (!bound.contains(e.getKey())) {
                java.lang.reflect.Field f = StandIn.field(m_class, e.getKey());
                if (f != null) {
                    try {
                        f.set(created, convert(e.getValue(), f.getType()));
                    } catch (IllegalAccessException | IllegalArgumentException ex) {
                        throw new DataError("cannot set " + e.getKey() + ": " + ex.getMessage(), ex);
                    }
                }
            }
        }
        return created;
    }

    /** Builds an object without running a constructor, for types that have no key-field constructor. */
    private T allocate() {
        try {
            java.lang.reflect.Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            f.setAccessible(true);
            Object unsafe = f.get(null);
            Object o = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, m_class);
            return m_class.cast(o);
        } catch (ReflectiveOperationException e) {
            throw new DataError("cannot create " + m_class.getName() + ": " + e, e);
        }
    }

    /** @return the key-field names of the constructor's parameters, or null when one is not a key field */
    private static String[] fieldNames(Constructor<?> c) {
        Annotation[][] anns = c.getParameterAnnotations();
        String[] names = new String[anns.length];
        int offset = anns.length - c.getParameterCount();
        for (int i = 0; i < anns.length; i++) {
            for (Annotation a : anns[i]) {
                if (a instanceof KeyField) {
                    names[i] = ((KeyField) a).fieldName();
                }
            }
            if (names[i] == null) {
                return null;
            }
        }
        return offset == 0 ? names : null;
    }

    private static Object convert(Object v, Class<?> type) {
        if (v != null || !type.isPrimitive()) {
            return v;
        }
        if (type == boolean.class) {
            return Boolean.FALSE;
        }
        if (type == char.class) {
            return (char) 0;
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == double.class) {
            return 0.0;
        }
        if (type == float.class) {
            return 0.0f;
        }
        if (type == short.class) {
            return (short) 0;
        }
        if (type == byte.class) {
            return (byte) 0;
        }
        return 0;
    }

    @Override
    public String toString() {
        return "KeyQuery[" + (m_class != null ? m_class.getName() : m_typeName) + "." + m_key.name
            + " " + m_equal + m_range + "]";
    }
}
