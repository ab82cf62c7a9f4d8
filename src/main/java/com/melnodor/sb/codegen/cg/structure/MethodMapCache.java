/*
 * Walks a class, then its superclasses and interfaces breadth first, and gathers by name the
 * callable instance methods, keeping each signature only the first time it is seen. The result is
 * built once per class in a concurrent cache and shared by all later lookups.
 */
package com.melnodor.sb.codegen.cg.structure;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The overridable methods of a class by name, cached per class: every non-private, non-static
 * method declared by the class, its superclasses or its interfaces, with overridden ones (same
 * parameter types) and bridge methods left out.
 */
final class MethodMapCache {
    private static final Map<Class<?>, Map<String, List<Method>>> CACHE = new ConcurrentHashMap<>();

    private MethodMapCache() {
    }

    static List<Method> getMethodList(Class<?> clazz, String name) {
        // computeIfAbsent builds the map once per class. The list returned is the cached one, so a
        // caller's change to it shows in every later lookup.
        Map<String, List<Method>> byName = CACHE.computeIfAbsent(clazz, MethodMapCache::collect);
        List<Method> res = byName.get(name);
        // An unknown name gives an immutable empty list, never null.
        return res == null ? Collections.<Method>emptyList() : res;
    }

    private static Map<String, List<Method>> collect(Class<?> clazz) {
        Map<String, List<Method>> res = new ConcurrentHashMap<>();
        Set<String> seen = new HashSet<>();
        List<Class<?>> todo = new ArrayList<>();
        todo.add(clazz);
        for (int i = 0; i < todo.size(); i++) {
            Class<?> c = todo.get(i);
            for (Method m : c.getDeclaredMethods()) {
                int mod = m.getModifiers();
                if (m.isBridge() || m.isSynthetic() || Modifier.isPrivate(mod) || Modifier.isStatic(mod)) {
                    continue;
                }
                // the most derived declaration of a signature wins
                if (seen.add(m.getName() + Arrays.toString(m.getParameterTypes()))) {
                    // The key is the name plus the parameter types, such as get[int]; return types
                    // are not part of it.
                    res.computeIfAbsent(m.getName(), k -> new ArrayList<>()).add(m);
                }
            }
            if (c.getSuperclass() != null) {
                todo.add(c.getSuperclass());
            }
            todo.addAll(Arrays.asList(c.getInterfaces()));
        }
        return res;
    }
}
