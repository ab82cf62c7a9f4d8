/*
 * Turns repeated constant values into shared public static final fields spread over generated
 * cache classes. A subclass says how an item is built, named, sized and documented.
 * getRvalueForConstant looks the item up by the comparator. On a miss it builds the value, picks
 * or opens a cache class within the size budget, and records a qualified reference.
 * getCompilationUnits then emits one public final class per cache class, so it must come after
 * every constant has been requested.
 */
package com.melnodor.sb.codegen.optimization;

import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.cg.Type;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.commons.compiler.Location;
import org.codehaus.janino.Java;

/**
 * Keeps constants of one kind (e.g. schemas) as public static final fields of generated cache
 * classes, so each distinct value is built once per compilation instead of at every use. Values
 * that compare equal (by this comparator) share one field. A cache class is closed and a new one
 * started when its static initializer would grow too large for a class file.
 */
public abstract class ConstantCacheGen<T> implements Comparator<T> {
    /** Estimated bytecode budget for one class's static initializer (the JVM limit is 64K). */
    private static final int MAX_BYTECODE_PER_CLASS = 30000;
    /**
     * A random start, masked to be non-negative so that suffixes never carry a minus sign. Each
     * cache instance takes the next number.
     */
    private static final AtomicLong UNIQUE = new AtomicLong(new java.util.Random().nextLong() & Long.MAX_VALUE);

    private final String pkgName;
    private final String className;
    /**
     * Uses this object's compare, so two items are the same constant when compare gives 0,
     * whatever their equals says. Values are qualified references such as pkg.Name_7.C_x.
     */
    private final TreeMap<T, String> fieldRefs = new TreeMap<>(this);
    /**
     * Kept in creation order; only the last class still receives fields.
     */
    private final List<CacheClass> classes = new ArrayList<>();
    /**
     * Field names are unique across all cache classes of this instance, not just within one class.
     */
    private final Set<String> usedNames = new HashSet<>();

    private final class CacheClass {
        final Type type;
        final List<Java.FieldDeclaration> fields = new ArrayList<>();
        /**
         * The sum of the bytecodeSizeForItem estimates for the fields in this class.
         */
        int size;

        CacheClass(Type type) {
            this.type = type;
        }
    }

    protected ConstantCacheGen(String pkgName, String className) throws CompileException {
        // An empty package puts the cache classes in the default package.
        this.pkgName = pkgName == null ? "" : pkgName;
        // unique per cache, so caches of several compilations never meet in one class loader
        this.className = className + "_" + UNIQUE.getAndIncrement();
    }

    protected abstract Class<T> getStorageClass();

    /** Rough size of the code that builds the item. */
    protected abstract int bytecodeSizeForItem(T item);

    /** A name for the item's field; made a unique Java identifier by the caller. */
    protected abstract String makeFieldNameImpl(T item);

    /** The expression that builds the item; it may refer to other constants of this cache. */
    protected abstract Java.Rvalue makeFieldValue(Location location, T item);

    /** Documentation put on the item's field. */
    protected abstract String doc(T item);

    public boolean isEmpty() {
        return fieldRefs.isEmpty();
    }

    /**
     * A reference to the cached constant equal to item, creating the constant on first use.
     */
    public Java.Rvalue getRvalueForConstant(Location location, T item) {
        String ref = fieldRefs.get(item);
        if (ref == null) {
            // nested constants are created (and placed) before this one, so initialization order
            // is safe
            Java.Rvalue value = makeFieldValue(location, item);
            // makeFieldValue has already run, so constants it requested for itself are placed
            // before this one, possibly in a class it opened.
            int size = bytecodeSizeForItem(item);
            CacheClass cc = classes.isEmpty() ? null : classes.get(classes.size() - 1);
            // A new class is started when there is none yet, or when the item would push a
            // non-empty class past the budget. Example: 25000 already used plus an item of 8000
            // gives 33000, so the item opens a new class; a class whose size is still 0 takes any
            // item.
            if (cc == null || (cc.size > 0 && cc.size + size > MAX_BYTECODE_PER_CLASS)) {
                // Example: the first class is Name_12, and the following ones are Name_12_1,
                // Name_12_2 and so on.
                String name = className + (classes.isEmpty() ? "" : "_" + classes.size());
                cc = new CacheClass(Type.forNameNonCached(pkgName.isEmpty() ? name : pkgName + "." + name));
                classes.add(cc);
            }
            String field = makeFieldName(item);
            cc.fields.add(new Java.FieldDeclaration(location, doc(item),
                    JaninoUtil.convertModifiersAndAnotations(Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL),
                    JaninoUtil.convertType(Type.forClass(getStorageClass()), null),
                    new Java.VariableDeclarator[] {new Java.VariableDeclarator(location, field, 0, value)}));
            cc.size += size;
            // Recorded with the full class name, so later requests for an equal item get the same
            // field.
            ref = cc.type.getName() + "." + field;
            fieldRefs.put(item, ref);
        }
        // Split at the dots into the identifiers of an AmbiguousName; a new node is built on every
        // call.
        return new Java.AmbiguousName(location, ref.split("\\."));
    }

    private String makeFieldName(T item) {
        String raw = makeFieldNameImpl(item);
        // The C_ prefix makes the name start with a letter even when the raw name starts with a
        // digit. Characters not allowed in identifiers become underscores.
        StringBuilder sb = new StringBuilder("C_");
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            sb.append(Character.isJavaIdentifierPart(c) ? c : '_');
        }
        String base = sb.toString();
        String name = base;
        // Example: the raw names a.b and a b both give C_a_b, so the second becomes C_a_b_1 and a
        // third would become C_a_b_2.
        for (int n = 1; !usedNames.add(name); n++) {
            name = base + "_" + n;
        }
        return name;
    }

    /** One compilation unit per cache class; call once, after all constants were requested. */
    public List<Java.CompilationUnit> getCompilationUnits() throws CompileException {
        List<Java.CompilationUnit> res = new ArrayList<>();
        for (CacheClass cc : classes) {
            Location loc = JaninoUtil.getLocation();
            // The file path is derived from the qualified class name.
            Java.CompilationUnit cu = new Java.CompilationUnit(CGUtil.classNameToPath(cc.type.getName(), ".java"));
            if (cc.type.getPackage() != null) {
                cu.setPackageDeclaration(new Java.PackageDeclaration(loc, cc.type.getPackage()));
            }
            // A public final class with no superclass or interfaces, holding only the cached
            // fields in the order they were requested.
            Java.PackageMemberClassDeclaration decl = new Java.PackageMemberClassDeclaration(loc, null,
                    JaninoUtil.convertModifiersAndAnotations(Modifier.PUBLIC | Modifier.FINAL), cc.type.getLastComponent(),
                    null, null, new Java.Type[0]);
            for (Java.FieldDeclaration f : cc.fields) {
                decl.addFieldDeclaration(f);
            }
            cu.addPackageMemberTypeDeclaration(decl);
            res.add(cu);
        }
        return res;
    }
}
