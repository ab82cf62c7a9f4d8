/*
 * Counts generated files and cache hits and misses in one process-wide singleton, with all access
 * through static methods. addFile groups generated class names by a prefix and counts them, get
 * hands callers a per-cache counter object to bump, and log and getFileStats read both maps.
 * Concurrent maps and atomic counters let threads update them without extra locking, and clear
 * resets everything.
 */
package com.melnodor.sb.codegen.optimization;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Statistics for the CG cache.
 */
public class CGStats {

    private static final Logger LOGGER = LoggerFactory.getLogger(CGStats.class);

    /**
     * The single shared instance that every static method reads and writes.
     */
    private static final CGStats CG_STATS = new CGStats();

    /**
     * Per-cache hit and miss counters, keyed by the cache name given to get.
     */
    private final ConcurrentMap<String, CacheStatData> stats = new ConcurrentHashMap<>();

    /**
     * Generated-file counts, keyed by the prefix computed in addFile.
     */
    private final ConcurrentMap<String,AtomicLong> nbFiles = new ConcurrentHashMap<>();

    /**
     * computeIfAbsent creates the counter on first use, so callers never get null and concurrent
     * first calls share one counter.
     */
    public static CacheStatData get(String name) {
        return CG_STATS.stats.computeIfAbsent(name, n -> new CacheStatData());
    }

    public static void addFile(String type) {
        LOGGER.trace("Adding file: {}", type);
        // Strips any package, then anything after the last underscore; for "a.b.Foo_bar_3" the
        // prefix is "Foo_bar", and "Foo" with no dot or underscore stays "Foo".
        int indexOfDot = type.lastIndexOf('.');
        String simpleClassName = indexOfDot >= 0 ? type.substring(indexOfDot+1) : type;
        int indexOfUnderscore = simpleClassName.lastIndexOf('_');
        String prefix = indexOfUnderscore >= 0 ? simpleClassName.substring(0, indexOfUnderscore) : simpleClassName;
        CG_STATS.getFileNb(prefix).incrementAndGet();
    }


    /**
     * Returns a new map holding the counts read at call time, so later updates do not show in it.
     */
    public static Map<String,Long> getFileStats() {
        return CG_STATS.nbFiles.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey,
                                          e -> e.getValue().get()));
    }

    public static void log() {
        // File counts are written as "key=value" strings sorted as text, and caches are logged in
        // key order.
        LOGGER.debug("NB files: {}",
                     CG_STATS.nbFiles.entrySet().stream()
                         .map(e -> e.getKey() + "=" + e.getValue())
                         .sorted()
                         .collect(Collectors.toList()));
        CG_STATS.stats.entrySet()
            .stream()
            .sorted((e1, e2) -> e1.getKey().compareTo(e2.getKey()))
            .forEach(e -> LOGGER.debug("Cache: {}: hits={} misses={}",
                                       e.getKey(), e.getValue().hits, e.getValue().misses));
    }

    public static void clear() {
        CG_STATS.nbFiles.clear();
        CG_STATS.stats.clear();
    }
    private AtomicLong getFileNb(String type) {
        return nbFiles.computeIfAbsent(type, t -> new AtomicLong(0));
    }

    /**
     * Counters for one cache, updated by callers through hit and miss.
     */
    public static class CacheStatData {
        private final AtomicLong hits = new AtomicLong(0);
        private final AtomicLong misses = new AtomicLong(0);

        public void hit() {
            hits.incrementAndGet();
        }

        public void miss() {
            misses.incrementAndGet();
        }

        public long getHits() {
            return hits.get();
        }

        public long getMisses() {
            return misses.get();
        }
    }
}
