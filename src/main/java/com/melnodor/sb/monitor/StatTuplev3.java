/*
 * Collects one item's statistics for one cycle in insertion order. marshalTo then writes them into
 * a tuple: the fixed fields cycle, what, time and id, plus a list holding one key/value entry
 * tuple per statistic.
 */
package com.melnodor.sb.monitor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

/**
 * The statistics of one item in one cycle, gathered before they are written into a tuple of
 * {@link StreamBaseMonitor#STAT_SCHEMA_V3}.
 */
public class StatTuplev3 {
    private final int cycle;
    private final StatsUtil.What what;
    /**
     * Epoch milliseconds, written out as an absolute timestamp by marshalTo.
     */
    private final long time;
    private final long id;
    /**
     * A LinkedHashMap keeps keys in the order they were first put. Putting a key again replaces
     * its value without moving the key.
     */
    private final Map<String, Long> stats = new LinkedHashMap<String, Long>();

    public StatTuplev3(int cycle, StatsUtil.What what, long time, long id) {
        this.cycle = cycle;
        this.what = what;
        this.time = time;
        this.id = id;
    }

    /** Sets a statistic; a key set twice keeps the last value. */
    public void put(String key, long value) {
        stats.put(key, value);
    }

    public Long get(String key) {
        // Returns null for a key that was never put.
        return stats.get(key);
    }

    public StatsUtil.What getWhat() {
        return what;
    }

    public long getId() {
        return id;
    }

    /** Writes this into t (of the v3 statistics schema) and returns t. */
    public Tuple marshalTo(Tuple t) throws TupleException {
        t.setInt("cycle", cycle);
        // what is written as its enum constant name, such as "THREAD".
        t.setString("what", what.toString());
        t.setTimestamp("time", Timestamp.msecs(Timestamp.ABSOLUTE, time));
        t.setLong("id", id);
        // Each statistic becomes a new entry tuple, in map order. With no statistics the list is
        // empty, not null.
        List<Tuple> entries = new ArrayList<Tuple>(stats.size());
        for (Map.Entry<String, Long> e : stats.entrySet()) {
            Tuple entry = StreamBaseMonitor.STAT_SCHEMA_V3_ENTRY.createTuple();
            entry.setString("key", e.getKey());
            entry.setLong("value", e.getValue());
            entries.add(entry);
        }
        t.setList("stats", entries);
        return t;
    }
}
