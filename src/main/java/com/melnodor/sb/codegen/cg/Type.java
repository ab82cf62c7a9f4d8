/*
 * Models Java types for code generation by source name, with an optional Class and component type.
 * Types are interned in a process-wide concurrent cache keyed by that name, so constants and
 * repeated lookups share instances. Types come from real classes (forClass), from names (forName,
 * forSuffix, unique) or from array(); a class-less type can still be resolved to a Class later
 * through toClass or getRuntimeClass. Equality and hashing use the name alone, which lets BOXES
 * lookups work for any instance with the right name. The class also builds small expressions that
 * name the type in generated code.
 */
package com.melnodor.sb.codegen.cg;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.expr.ClassLiteralRef;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.VarDecl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.codehaus.janino.Java;

/**
 * A Java type as named in generated code. The name is the source form: dots separate packages and
 * nested classes ("java.util.Map.Entry"), arrays end in "[]". Types made by forClass and forName are
 * cached, so the same name gives the same instance.
 */
public final class Type {

    /**
     * Must be declared before the constants below: static fields initialize in textual order and
     * forClass uses the cache, so a later declaration would leave it null while BOOLEAN and the
     * others are built.
     */
    private static final ConcurrentMap<String, Type> CACHE = new ConcurrentHashMap<>();
    /**
     * Shared by both unique overloads, so a number is handed out once per run, whichever overload
     * is called.
     */
    private static final AtomicLong UNIQUE = new AtomicLong();
    /**
     * Volatile, so a loader supplier set by one thread is seen by getRuntimeClass in others.
     */
    private static volatile Supplier<ClassLoader> defaultRuntimeLoader;

    public static final Type[] NO_TYPES = new Type[0];

    public static final Type BOOLEAN = forClass(boolean.class);
    public static final Type BYTE = forClass(byte.class);
    public static final Type CHAR = forClass(char.class);
    public static final Type SHORT = forClass(short.class);
    public static final Type INT = forClass(int.class);
    public static final Type LONG = forClass(long.class);
    public static final Type FLOAT = forClass(float.class);
    public static final Type DOUBLE = forClass(double.class);
    public static final Type VOID = forClass(void.class);
    /** The type of the null literal; as a method return type it marks a constructor. */
    public static final Type NULL = new Type("null", null, null, null);

    public static final Type OBJECT = forClass(Object.class);
    public static final Type OBJECT_ARRAY = forClass(Object[].class);
    public static final Type STRING = forClass(String.class);
    public static final Type BYTEARRAY = forClass(byte[].class);
    public static final Type LIST = forClass(List.class);
    public static final Type TUPLE = forName("com.melnodor.sb.Tuple");
    public static final Type TIMESTAMP = forClass(Timestamp.class);
    public static final Type BLOB = forClass(ByteArrayView.class);

    /**
     * Keyed by Type equality, i.e. by name; getObjectType looks keys up and unbox scans the
     * values.
     */
    private static final Map<Type, Type> BOXES = new HashMap<>();
    static {
        BOXES.put(BOOLEAN, forClass(Boolean.class));
        BOXES.put(BYTE, forClass(Byte.class));
        BOXES.put(CHAR, forClass(Character.class));
        BOXES.put(SHORT, forClass(Short.class));
        BOXES.put(INT, forClass(Integer.class));
        BOXES.put(LONG, forClass(Long.class));
        BOXES.put(FLOAT, forClass(Float.class));
        BOXES.put(DOUBLE, forClass(Double.class));
        BOXES.put(VOID, forClass(Void.class));
    }

    private final String name;
    private final String packageName;
    private final Class<?> clazz;
    private final Type componentType;
    /**
     * Volatile, so a promise set in one thread is visible to getComponents in another; null when
     * no separate build was registered.
     */
    private volatile Future<?> typePromise;

    private Type(String name, String packageName, Class<?> clazz, Type componentType) {
        this.name = name;
        this.packageName = packageName;
        this.clazz = clazz;
        this.componentType = componentType;
    }

    public static Type forClass(Class<?> clazz) {
        if (clazz == null) {
            return null;
        }
        // Arrays are built from their component: int[][] becomes forClass(int).array().array(), so
        // they share the cache entries that array() makes.
        if (clazz.isArray()) {
            return forClass(clazz.getComponentType()).array();
        }
        // Anonymous and local classes have no canonical name, so their binary name is used;
        // Map.Entry is cached as java.util.Map.Entry.
        String name = clazz.getCanonicalName() != null ? clazz.getCanonicalName() : clazz.getName();
        Type t = CACHE.get(name);
        // A cached entry for this name with a different class (another loader, or a class-less
        // entry from forName) leads to a fresh uncached instance, and the cached one is left as it
        // is.
        if (t == null || t.clazz != clazz) {
            Type made = new Type(name, clazz.isPrimitive() ? null : packageOf(clazz), clazz, null);
            if (t != null) {
                // same name from another loader: keep it apart from the cached one
                return made;
            }
            // putIfAbsent settles a race: if another thread cached the name first, its instance is
            // returned instead of made.
            t = CACHE.putIfAbsent(name, made);
            if (t == null) {
                t = made;
            }
        }
        return t;
    }

    private static String packageOf(Class<?> clazz) {
        // Uses the binary name, so a nested class gets only its package: java.util.Map$Entry gives
        // java.util, whereas forName("java.util.Map.Entry") records java.util.Map.
        String n = clazz.getName();
        int idx = n.lastIndexOf('.');
        return idx < 0 ? null : n.substring(0, idx);
    }

    /**
     * A type by its source name; "a.b.C[]" gives an array type. The package is everything before
     * the last component.
     */
    public static Type forName(String name) {
        Type t = CACHE.get(name);
        if (t == null) {
            t = makeForName(name);
            Type old = CACHE.putIfAbsent(name, t);
            // Losing the putIfAbsent race returns the winner, so all callers share one instance
            // per name.
            if (old != null) {
                t = old;
            }
        }
        return t;
    }

    /** Like forName, but always a new instance that is not cached. */
    public static Type forNameNonCached(String name) {
        return makeForName(name);
    }

    private static Type makeForName(String name) {
        if (name.endsWith("[]")) {
            // The component goes through the cached forName, so "a.b.C[][]" caches "a.b.C[]" and
            // "a.b.C" on the way; the array itself gets no package.
            Type comp = forName(name.substring(0, name.length() - 2));
            return new Type(name, null, null, comp);
        }
        int idx = name.lastIndexOf('.');
        // A name without a dot, e.g. "Foo", gets a null package.
        return new Type(name, idx < 0 ? null : name.substring(0, idx), null, null);
    }

    /** A type named base followed by '_' and the suffix, in the same package. */
    public static Type forSuffix(Type base, String suffix) {
        // The suffix is appended to the full name, so base a.b.C with "gen" gives a.b.C_gen,
        // cached like any forName type.
        return forName(base.getName() + "_" + suffix);
    }

    /** A new type name: base followed by a running number. */
    public static Type unique(String base) {
        // unique("Foo") gives Foo_0 on its first use in a run, then Foo_1, and so on.
        return forName(base + "_" + UNIQUE.getAndIncrement());
    }

    public static Type unique(String packageName, String prefix) {
        // No underscore here: unique("p", "Bar") may give p.Bar3, and a null or empty package
        // gives a top-level name.
        String p = packageName == null || packageName.isEmpty() ? "" : packageName + ".";
        return forName(p + prefix + UNIQUE.getAndIncrement());
    }

    public Type array() {
        String n = name + "[]";
        Type t = CACHE.get(n);
        // Same rule as forClass: a cached name whose component is a different instance yields a
        // fresh uncached array type.
        if (t == null || t.componentType != this) {
            // A class-backed component gives its array class, e.g. int gives int[].class; a
            // class-less component gives a class-less array.
            Type made = new Type(n, null, clazz == null ? null : java.lang.reflect.Array.newInstance(clazz, 0).getClass(), this);
            if (t != null) {
                return made;
            }
            t = CACHE.putIfAbsent(n, made);
            if (t == null) {
                t = made;
            }
        }
        return t;
    }

    public boolean isArray() {
        return componentType != null;
    }

    /** The element type of an array type; null for a non-array. */
    public Type arrayBaseType() {
        return componentType;
    }

    public boolean isPrimitive() {
        // Only class-backed types count, so a name-only "int" from forNameNonCached is not
        // primitive.
        return clazz != null && clazz.isPrimitive();
    }

    /** The boxed type of a primitive, or this type. */
    public Type getObjectType() {
        // Looked up by equality, so any instance named like a primitive is boxed; void boxes to
        // Void, and other types come back unchanged.
        Type box = BOXES.get(this);
        return box == null ? this : box;
    }

    public String getName() {
        return name;
    }

    public String getPackage() {
        return packageName;
    }

    public String getLastComponent() {
        int idx = name.lastIndexOf('.');
        return idx < 0 ? name : name.substring(idx + 1);
    }

    public String[] getComponents() {
        // Splits on dots only: "a.b.C[]" gives a, b and C[].
        return name.split("\\.");
    }

    /** The name's components; a type still being built is recorded in opCtxt (may be null). */
    public String[] getComponents(OptimizationContext opCtxt) {
        // A promised type is reported to opCtxt on every call; with no context or no promise this
        // is plain getComponents().
        if (opCtxt != null && typePromise != null) {
            opCtxt.notePromisedType(this);
        }
        return getComponents();
    }

    /** The build of the class of this type, when it happens elsewhere (e.g. a shared data class). */
    public void setTypePromise(Future<?> promise) {
        this.typePromise = promise;
    }

    public Future<?> getTypePromise() {
        return typePromise;
    }

    /** The type as a Janino atom, usable as the target of a static member access. */
    public Java.Type getFullyQualifiedTypeName(OptimizationContext opCtxt) {
        return com.melnodor.sb.codegen.JaninoUtil.convertType(this, opCtxt);
    }

    /** The class behind this type if it was made from one; nothing is loaded. */
    public Optional<Class<?>> toClassNoLoad() {
        return Optional.ofNullable(clazz);
    }

    /** The class behind this type, loaded if needed as getRuntimeClass(null) does. */
    public Class<?> toClass() throws ClassNotFoundException {
        return getRuntimeClass(null);
    }

    /** The class behind this type, loaded by name through loader if needed. */
    public Class<?> toClass(ClassLoader loader) throws ClassNotFoundException {
        // A class-backed type never loads anything.
        if (clazz != null) {
            return clazz;
        }
        if (isArray()) {
            // Arrays resolve their component first and take the class of its zero-length array.
            return java.lang.reflect.Array.newInstance(componentType.toClass(loader), 0).getClass();
        }
        String binary = name;
        // Tries the source name, then turns dots into '$' from the right: a.b.Outer.Inner is tried
        // as a.b.Outer.Inner, a.b.Outer$Inner, a.b$Outer$Inner and a$b$Outer$Inner; once no dot
        // remains, the last ClassNotFoundException is thrown.
        while (true) {
            try {
                // initialize is false, so loading here runs no static initializer.
                return Class.forName(binary, false, loader);
            } catch (ClassNotFoundException e) {
                int idx = binary.lastIndexOf('.');
                if (idx < 0) {
                    throw e;
                }
                binary = binary.substring(0, idx) + "$" + binary.substring(idx + 1);
            }
        }
    }

    /**
     * The class of this type at run time, loaded through loader or, when null, through the
     * default runtime loader (the loader of shared generated classes, see
     * setDefaultRuntimeLoader), else the context class loader.
     */
    public Class<?> getRuntimeClass(ClassLoader loader) throws ClassNotFoundException {
        if (clazz != null) {
            return clazz;
        }
        ClassLoader l = loader;
        // A supplier that returns null also falls through to the context class loader below.
        if (l == null && defaultRuntimeLoader != null) {
            l = defaultRuntimeLoader.get();
        }
        if (l == null) {
            l = Thread.currentThread().getContextClassLoader();
        }
        return toClass(l);
    }

    /** Where getRuntimeClass(null) loads generated classes from. */
    public static void setDefaultRuntimeLoader(Supplier<ClassLoader> loader) {
        defaultRuntimeLoader = loader;
    }

    /** The expression X.class. */
    public Expr toClassExpr() {
        return new ClassLiteralRef(this);
    }

    /** new X(args) */
    public Expr New(Expr... args) {
        return new New(this, args);
    }

    /** A local of this type named varName (a unique name when null), without initial value. */
    public VarDecl VarDecl(String varName) {
        return new VarDecl(this, varName);
    }

    /** new X[size] for an array type X[] */
    public VarDecl VarDecl(String varName, Expr init) {
        return new VarDecl(this, varName, init);
    }

    /**
     * The expression that names this type in a static context, e.g. for static calls.
     */
    public Expr ref() {
        final Type self = this;
        return new Expr(this) {
            // A type name refers to no variable, so there is nothing to record during refactoring.
            @Override
            protected void refactorStatement(RefactorContext context, Type type, Expr instance, boolean isStatic) {
            }

            @Override
            public Java.Rvalue createRValue(OptimizationContext opCtxt) {
                // Computed at conversion time, so a promise set after ref() was called is still
                // noted in opCtxt.
                return new Java.AmbiguousName(getLocation(), self.getComponents(opCtxt));
            }
        };
    }

    private static int rank(Type t) {
        // Compared by identity with the constants, so only the cached primitive instances rank: 0
        // int-like, 1 long, 2 float, 3 double, -1 anything else.
        if (t == BYTE || t == SHORT || t == CHAR || t == INT) {
            return 0;
        }
        if (t == LONG) {
            return 1;
        }
        if (t == FLOAT) {
            return 2;
        }
        if (t == DOUBLE) {
            return 3;
        }
        return -1;
    }

    private static Type unbox(Type t) {
        if (t == null || t.isPrimitive()) {
            return t;
        }
        // Linear scan of the nine boxes; a wrapper maps back to its primitive constant, so Integer
        // gives INT and Void gives VOID, which ranks -1.
        for (Map.Entry<Type, Type> e : BOXES.entrySet()) {
            if (e.getValue().equals(t)) {
                return e.getKey();
            }
        }
        return t;
    }

    /** JLS 5.6.1: byte, short and char become int; other numeric types stay. */
    public static Type unaryNumericPromotion(Type t) {
        Type u = unbox(t);
        // Non-numeric types are only unboxed: Boolean gives BOOLEAN and String stays String.
        return rank(u) == 0 ? INT : u;
    }

    /** JLS 5.6.2: the wider of the two operand types, at least int. */
    public static Type binaryNumericPromotion(Type left, Type right) {
        Type l = unbox(left);
        Type r = unbox(right);
        // Ranks are taken after unboxing: (SHORT, Integer) gives ranks 0 and 0, hence INT; (LONG,
        // Float) gives max(1, 2) = 2, hence FLOAT.
        int rank = Math.max(rank(l), rank(r));
        // Checked separately because the max alone would hide a single -1 behind the other
        // operand's higher rank.
        if (rank(l) < 0 || rank(r) < 0) {
            throw new IllegalArgumentException("Types (" + left + ", " + right + ") are not numeric");
        }
        switch (rank) {
        case 0:
            return INT;
        case 1:
            return LONG;
        case 2:
            return FLOAT;
        default:
            return DOUBLE;
        }
    }

    public boolean isNumeric() {
        // Wrappers such as Long count, and so does char; boolean and void do not.
        return rank(unbox(this)) >= 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Type)) {
            return false;
        }
        // Name only: instances that forClass keeps apart for different loaders still compare
        // equal.
        return name.equals(((Type) obj).name);
    }

    @Override
    public int hashCode() {
        // Consistent with equals, which makes Type usable as the BOXES key.
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
