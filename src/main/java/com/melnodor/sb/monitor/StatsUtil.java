/*
 * Supports the version 3 statistics stream. What labels each tuple and creates StatTuplev3
 * instances. IdentityManager gives items stable numeric ids: putIfAbsent is called for every item
 * reported in a cycle, and purgeRemoved at the end of the cycle drops items that were not
 * reported.
 */
package com.melnodor.sb.monitor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Helpers of the version 3 statistics stream.
 */
public final class StatsUtil {
    private StatsUtil() {
    }

    /** What a statistics tuple is about; BEGIN and END frame each cycle. */
    public enum What {
        /**
         * A cycle's tuples start with BEGIN and end with END; the constants between them label the
         * items reported.
         */
        BEGIN,
        SYSTEM,
        THREAD,
        GC,
        CONTAINER,
        MODULE,
        OPERATOR,
        STREAM,
        END;

        /** The tuple of an item with no id (the cycle markers and the system). */
        public StatTuplev3 newStatTuple(int cycle, long time) {
            // Id 0 is used for items without one. IdentityManager starts numbering at 1, so 0
            // never collides with a managed id.
            return new StatTuplev3(cycle, this, time, 0L);
        }

        public StatTuplev3 newStatTuple(int cycle, long time, long id) {
            return new StatTuplev3(cycle, this, time, id);
        }
    }

    /**
     * Numbers the items of the statistics stream: each (container, item) name gets an id the
     * first time it is seen, which stays its id while the item is reported. An id not used since
     * the previous {@link #purgeRemoved()} is dropped then, as its item is gone.
     */
    public static class IdentityManager {
        /**
         * ids and names are inverse maps and are always updated together. used holds the ids seen
         * since the last purge.
         */
        private final Map<String, Long> ids = new HashMap<String, Long>();
        private final Map<Long, String> names = new HashMap<Long, String>();
        private final Set<Long> used = new HashSet<Long>();
        /**
         * The next id to hand out. It only ever increases, so a purged id is never given to
         * another item.
         */
        private long next = 1;

        private static String key(String container, String item) {
            return container + ":" + item;
        }

        /** The id of the item, made when it has none. */
        public synchronized long putIfAbsent(String container, String item) {
            String k = key(container, item);
            Long id = ids.get(k);
            if (id == null) {
                // Ids are handed out in order of first sight. The first item gets 1 and the second
                // 2; if 1 is purged, the next new item gets 3.
                id = next++;
                ids.put(k, id);
                names.put(id, k);
            }
            // An existing id is marked as well, so every item reported in a cycle survives that
            // cycle's purge.
            used.add(id);
            return id;
        }

        /** The "container:item" name of an id, or null. */
        public synchronized String getName(long id) {
            return names.get(id);
        }

        /** Drops the ids not used since the last call. */
        public synchronized void purgeRemoved() {
            // The walk goes over names, removing each unused id from both maps so they stay
            // inverse.
            for (Iterator<Map.Entry<Long, String>> it = names.entrySet().iterator(); it.hasNext();) {
                Map.Entry<Long, String> e = it.next();
                if (!used.contains(e.getKey())) {
                    ids.remove(e.getValue());
                    it.remove();
                }
            }
            // Clearing used means an item has to be put again in every cycle. An item reported in
            // cycle 1 but not in cycle 2 is dropped by the purge at the end of cycle 2.
            used.clear();
        }
    }
}
