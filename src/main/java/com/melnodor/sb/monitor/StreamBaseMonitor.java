/*
 * Defines the version 3 statistics schemas as constants. STAT_SCHEMA_V3_ENTRY is a string key with
 * a long value. STAT_SCHEMA_V3 holds the cycle, what, time and id fields plus a stats list of
 * entry tuples.
 */
package com.melnodor.sb.monitor;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;

/**
 * The statistics stream of a server, version 3: one tuple per item (the system, a thread, a
 * collector, a container...) per cycle, naming the item by a numeric id (see
 * {@link StatsUtil.IdentityManager}) and carrying its statistics as (key, value) pairs with short
 * keys such as "tutm" (thread user time) or "mfkb" (free memory in KB).
 */
public final class StreamBaseMonitor {
    private StreamBaseMonitor() {
    }

    /** The schema of one statistic: its key and value. */
    public static final Schema STAT_SCHEMA_V3_ENTRY = new Schema(null,
        Schema.createField(DataType.STRING, "key"),
        Schema.createField(DataType.LONG, "value"));

    /**
     * This has to be declared after STAT_SCHEMA_V3_ENTRY, because static fields initialize in
     * textual order. Declared earlier, the list element schema would be read while still null.
     */
    public static final Schema STAT_SCHEMA_V3 = new Schema(null,
        Schema.createField(DataType.INT, "cycle"),
        Schema.createField(DataType.STRING, "what"),
        Schema.createField(DataType.TIMESTAMP, "time"),
        Schema.createField(DataType.LONG, "id"),
        new Schema.Field("stats", CompleteDataType.forList(CompleteDataType.forTuple(STAT_SCHEMA_V3_ENTRY))));
}
