// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named caches of remote objects. The stand-in has no remote objects, so a cache only records its
 * settings and flushing does nothing.
 */
public final class CacheManager {
    private static final Map<String, Cache> CACHES = new ConcurrentHashMap<>();

    private CacheManager() {
    }

    public static Cache getOrCreateCache(String name) {
        return CACHES.computeIfAbsent(name, Cache::new);
    }

    /** A cache: the classes it holds, its size and whether it is on. */
    public static final class Cache {
        private final String m_name;
        private final Set<Class<?>> m_classes = ConcurrentHashMap.newKeySet();
        private int m_sizePercent;
        private boolean m_enabled;

        Cache(String name) {
            m_name = name;
        }

        public String getName() {
            return m_name;
        }

        public void addClass(Class<?> c) {
            m_classes.add(c);
        }

        public void setSizePercent(int percent) {
            m_sizePercent = percent;
        }

        public int getSizePercent() {
            return m_sizePercent;
        }

        public void enable() {
            m_enabled = true;
        }

        public void disable() {
            m_enabled = false;
        }

        public boolean isEnabled() {
            return m_enabled;
        }
    }

    /** Drops cached copies of objects. */
    public static final class CacheFlusher {
        private CacheFlusher() {
        }

        public static void flush(Object o) {
            // objects are never cached on the single node
        }
    }
}
