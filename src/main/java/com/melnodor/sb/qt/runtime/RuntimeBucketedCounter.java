/*
 * Keeps one long per distinct key tuple in a hash map, with buckets told apart by the key's equals
 * and hashCode. Buckets are created on demand by getAndIncrement and set, read without being
 * created by get, and dropped by remove or clear.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;

import java.util.HashMap;
import java.util.Map;

/**
 * A counter per bucket, the bucket given by a key tuple (e.g. the partition of a materialized
 * window's rows): each bucket counts on from its own initial value.
 */
public class RuntimeBucketedCounter {
    /**
     * Each value sits in a one-element array so it can be counted up in place without putting it
     * into the map again.
     */
    private final Map<DataClassBase, long[]> counters = new HashMap<DataClassBase, long[]>();

    private long[] counter(DataClassBase key, long initial) {
        long[] c = counters.get(key);
        if (c == null) {
            c = new long[] { initial };
            counters.put(copy(key), c);
        }
        return c;
    }

    /** The key is copied, since callers refill one key object for every tuple. */
    private static DataClassBase copy(DataClassBase key) {
        try {
            return key.clone();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot copy bucket key " + key, e);
        }
    }

    /** @return the bucket's current value (initial for a new bucket), then counts it up */
    public long getAndIncrement(DataClassBase key, long initial) {
        long[] c = counter(key, initial);
        // Post-increment: with a new bucket and initial 5, the first call returns 5 and stores 6,
        // and the next call returns 6.
        return c[0]++;
    }

    /** @return the bucket's current value (initial for a new bucket) */
    public long get(DataClassBase key, long initial) {
        long[] c = counters.get(key);
        return c == null ? initial : c[0];
    }

    public void set(DataClassBase key, long value) {
        // A new bucket is created holding value, and the assignment then covers an existing bucket
        // too; only a new bucket's key is copied.
        counter(key, value)[0] = value;
    }

    /** Forgets a bucket. */
    public void remove(DataClassBase key) {
        counters.remove(key);
    }

    public int size() {
        return counters.size();
    }

    public void clear() {
        counters.clear();
    }
}
