/*
 * Lists the field value kinds, each with its keyword and the Java class a value must be an
 * instance of, and maps back from names and Java classes. Registry and Checklist let code that
 * handles each type on its own prove that it covers every constant. Each type is added once, and
 * finishedRegistering then throws, naming any type that was left out.
 */
package com.melnodor.sb;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The kinds of value a tuple field can hold. The name of each is its keyword in EventFlow XML,
 * StreamSQL and the expression language ("int", "list", ...).
 */
public enum DataType {
    BOOL("bool", Boolean.class),
    INT("int", Integer.class),
    LONG("long", Long.class),
    DOUBLE("double", Double.class),
    STRING("string", String.class),
    TIMESTAMP("timestamp", Timestamp.class),
    BLOB("blob", ByteArrayView.class),
    TUPLE("tuple", Tuple.class),
    LIST("list", List.class),
    FUNCTION("function", Function.class),
    /**
     * With Object as the Java class, every value is an instance; CompleteDataType.checkValue also
     * skips the class test for captures.
     */
    CAPTURE("capture", Object.class);

    /** The types that take no parameter (no schema, element type or capture name). */
    public static final DataType[] SIMPLE_TYPES = { BOOL, INT, LONG, DOUBLE, STRING, TIMESTAMP, BLOB };

    private final String name;
    private final Class<?> javaClass;

    DataType(String name, Class<?> javaClass) {
        this.name = name;
        this.javaClass = javaClass;
    }

    public String getName() {
        return name;
    }

    /** The keyword of this type in StreamSQL; the same as the name. */
    public String getSSQLName() {
        return name;
    }

    /** The Java class that holds a value of this type in a tuple (boxed for primitives). */
    public Class<?> getJavaClass() {
        return javaClass;
    }

    public boolean isSimple() {
        // Relies on declaration order: every constant up to and including BLOB is simple and every
        // later one takes parameters. A new simple type must therefore be declared before TUPLE,
        // and a parameterised one after BLOB.
        return ordinal() <= BLOB.ordinal();
    }

    /** Whether values of this type have an order that range lookups in indexes can use. */
    public boolean isLexicallyComparable() {
        return isSimple();
    }

    /** Whether this type is one of int, long and double. */
    public boolean isNumeric() {
        return this == INT || this == LONG || this == DOUBLE;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * The type of the given name (case-insensitive; "boolean" is bool), or null when none has it.
     */
    public static DataType forName(String name) {
        if (name == null)
            return null;
        // Lower-casing with Locale.ROOT keeps "INT" matching "int" under any default locale.
        // "Boolean" and " bool " both give BOOL, and an unknown name gives null rather than an
        // exception.
        String n = name.trim().toLowerCase(Locale.ROOT);
        if (n.equals("boolean"))
            return BOOL;
        for (DataType t : values())
            if (t.name.equals(n))
                return t;
        return null;
    }

    /**
     * The type whose values are of the given Java class (primitive or boxed; a List or Tuple
     * subclass counts), or null when no type matches.
     */
    public static DataType forType(Class<?> c) {
        if (c == null)
            return null;
        // Primitive and boxed classes are matched exactly. The later kinds use isAssignableFrom,
        // so ArrayList gives LIST and a CompiledTuple subclass gives TUPLE, and a class matching
        // several kinds is settled by the order of these tests.
        if (c == boolean.class || c == Boolean.class)
            return BOOL;
        if (c == int.class || c == Integer.class)
            return INT;
        if (c == long.class || c == Long.class)
            return LONG;
        if (c == double.class || c == Double.class)
            return DOUBLE;
        if (c == String.class)
            return STRING;
        if (Timestamp.class.isAssignableFrom(c))
            return TIMESTAMP;
        if (ByteArrayView.class.isAssignableFrom(c))
            return BLOB;
        if (Tuple.class.isAssignableFrom(c))
            return TUPLE;
        if (List.class.isAssignableFrom(c))
            return LIST;
        if (Function.class.isAssignableFrom(c))
            return FUNCTION;
        return null;
    }

    /** The type name for the given Java class, or the class's own name when no type matches. */
    public static String typeNameFor(Class<?> c) {
        if (c == null)
            return "null";
        DataType t = forType(c);
        // For example, int.class gives "int" and Object.class gives "java.lang.Object".
        return t == null ? c.getName() : t.getName();
    }

    /**
     * Holds one entry per data type, so that code that treats each type in its own way can check
     * that it covers them all.
     */
    public static class Registry<T extends Registry.Functor> {
        /** Marks the classes that a registry holds. */
        public interface Functor {
        }

        /** A functor that just holds a value. */
        public static class Value<V> implements Functor {
            public final V val;

            public Value(V val) {
                this.val = val;
            }

            public V get() {
                return val;
            }

            public V getValue() {
                return val;
            }
        }

        /**
         * The EnumMap keeps entries in declaration order and holds at most one entry per type.
         */
        private final Map<DataType, T> entries = new EnumMap<DataType, T>(DataType.class);

        public Registry() {
        }

        /** A registry that holds the given functor for each of the given types. */
        public Registry(T functor, DataType... types) {
            // A type repeated among the arguments throws from register on its second occurrence.
            for (DataType t : types)
                register(t, functor);
        }

        public void register(DataType type, T functor) {
            // Refusing a second registration stops one functor from silently replacing another for
            // the same type.
            if (entries.containsKey(type))
                throw new IllegalStateException("Data type " + type + " is already registered");
            entries.put(type, functor);
        }

        /** Registers the functor for each of the types. */
        public void register(java.util.Collection<DataType> types, T functor) {
            for (DataType t : types)
                register(t, functor);
        }

        /** The entry for the given type; an unregistered type is an internal error. */
        public T get(DataType type) {
            T t = entries.get(type);
            // The containsKey test tells a type registered with a null functor, which returns
            // null, from a type never registered, which throws.
            if (t == null && !entries.containsKey(type))
                throw new IllegalStateException("Data type " + type + " is not registered");
            return t;
        }

        /** The entry for the type of the field. */
        public T get(Schema.Field f) {
            return get(f.getDataType());
        }

        /** The entry for the kind of the type. */
        public T get(CompleteDataType t) {
            return get(t.getDataType());
        }

        /** Fails unless every data type has an entry. */
        public void finishedRegistering() {
            // EnumSet.copyOf cannot copy an empty collection that is not an EnumSet, since it
            // cannot learn the enum type, so an empty EnumSet stands in when there are no entries.
            // The complement is then the unregistered types, for example [function, capture] when
            // only those two are missing.
            Set<DataType> missing = EnumSet.complementOf(EnumSet.copyOf(entries.isEmpty()
                ? EnumSet.noneOf(DataType.class) : entries.keySet()));
            if (!missing.isEmpty())
                throw new IllegalStateException("Data types not registered: " + missing);
        }
    }

    /**
     * A check, run once in a static initialiser, that a piece of code handles every data type:
     * each type handled is checked off, and {@link #finishedRegistering()} fails if one is left.
     */
    public static class Checklist {
        private final Set<DataType> checked = EnumSet.noneOf(DataType.class);

        public void check(DataType... types) {
            for (DataType t : types) {
                // EnumSet.add returns false for a type already present, which is how a type
                // checked twice is caught.
                if (!checked.add(t))
                    throw new IllegalStateException("Data type " + t + " is checked twice");
            }
        }

        public void finishedRegistering() {
            // The complement of the checked set is every type not yet handled; with nothing
            // checked, it holds all eleven types.
            Set<DataType> missing = EnumSet.complementOf(EnumSet.copyOf(checked.isEmpty()
                ? EnumSet.noneOf(DataType.class) : checked));
            if (!missing.isEmpty())
                throw new IllegalStateException("Data types not handled: " + missing);
        }
    }
}
