package com.melnodor.sb.runtime;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A TupleCache holds a recycled (tuples are cleared and reused) set of Tuple.
 * Tuples are only added back while the cache holds fewer than maxSize tuples;
 * a maxSize of -1 means no limit.
 *
 * It really is a pool of Tuple.
 */
public abstract class TupleCache {
    private final String cacheName;
    private final List<Tuple> cache = new ArrayList<Tuple>();
    private final int maxSize;
    private final boolean DEBUG2 = Msg.debug2();

    public TupleCache(String cacheName, int maxSize) {
        this.cacheName = cacheName;
        this.maxSize = maxSize;
    }

    protected abstract Tuple allocateTuple();

    public void put(Collection<Tuple> list) {
        synchronized (cache) {
            // The whole batch is added or dropped. For example, with maxSize 10 and 9 cached,
            // putting 5 leaves 14.
            if (maxSize == -1 || cache.size() < maxSize) {
                cache.addAll(list);
            }
        }
        if (DEBUG2) {
            Msg.debug2("TupleCache: put {0} size: {1}", cacheName, String.valueOf(cache.size()));
        }
    }

    public void get(List<Tuple> list, int numToGet) {
        list.clear();
        synchronized (cache) {
            while (numToGet > 0 && cache.size() > 0) {
                // Taking from the end keeps ArrayList removal constant-time.
                Tuple t = cache.remove(cache.size() - 1);
                // Reused tuples are cleared, so callers never see a previous user's values.
                t.clear();
                list.add(t);
                numToGet--;
            }
        }
        // The shortfall is allocated outside the lock, so allocateTuple does not block other
        // callers.
        while (numToGet-- > 0) {
            list.add(allocateTuple());
        }

        if (DEBUG2) {
            Msg.debug2("TupleCache: get {0} size: {1}", cacheName, String.valueOf(cache.size()));
        }
    }

    public int size() {
        return cache.size();
    }

    public void clear() {
        synchronized(cache) {
            cache.clear();
        }
    }
}
