/*
 * Resolves a type name to a Class. Primitive keywords map straight to their class literals,
 * trailing "[]" pairs are peeled off recursively and rebuilt as array classes, and every other
 * name goes to Class.forName with initialisation.
 */
package com.melnodor.sb.classloader;

/**
 * Loading classes by name through a given class loader.
 */
public final class ClassLoadUtil {
    private ClassLoadUtil() {
    }

    /**
     * The class of the given name (a binary name, a primitive name, or an array as "int[]" or
     * "[I"), loaded and initialised through loader (the system loader when null).
     */
    public static Class<?> forName(ClassLoader loader, String name) throws ClassNotFoundException {
        // Class.forName does not accept primitive keywords such as "int", so they are matched here
        // before any loader is asked.
        switch (name) {
        case "boolean": return boolean.class;
        case "byte": return byte.class;
        case "char": return char.class;
        case "short": return short.class;
        case "int": return int.class;
        case "long": return long.class;
        case "float": return float.class;
        case "double": return double.class;
        case "void": return void.class;
        default:
            break;
        }
        // Example: "int[][]" strips to "int[]" and then to "int"; a zero-length array of int.class
        // has class int[], and one of those has class int[][].
        if (name.endsWith("[]"))
            return java.lang.reflect.Array.newInstance(forName(loader, name.substring(0, name.length() - 2)), 0).getClass();
        return Class.forName(name, true, loader == null ? ClassLoader.getSystemClassLoader() : loader);
    }
}
