package com.melnodor.sb.runtime;

import com.melnodor.sb.collections.HasherSet;
import com.melnodor.sb.collections.RangeTreeSet;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Pool is a way to amortize the cost of construction of a particular
 * thing. You have a pool of Things that can be reused.
 *
 * @param <T> The type of object in the pool
 */
public abstract class Pool<T> implements StatsReporter {
    
    public enum Concurrent { ON, OFF };

    /**
     * INTERNAL USE ONLY
     */
    private static class UniqueIdGenerator {
        /**
         * The counter is static and shared by every pool, so each suffix is unique across all
         * pools in the JVM, not just within one pool.
         */
        private static AtomicInteger m_counter = new AtomicInteger();

        /**
         * @return  A unique string with the pool path and counter suffix. 
         */
        private static String getUniquePath(Path path) {
            // For example, pool path m.p yields "m.p.pool.0", and the next call from any pool gets
            // ".pool.1".
            return path + ".pool." + m_counter.getAndIncrement(); //$NON-NLS-1$
        }
    }

    public boolean isNoOverlap(RangeTreeSet table) {
        for (T t : getIterable())
        {
            T t2 = (T)table.get(t);
            //noinspection ObjectEquality
            if (t == t2)
            {
                return false;
            }
        }

        return true;
    }

    public boolean isNoOverlap(HasherSet table) {
        for (T t : getIterable())
        {
            T t2 = (T)table.get(t);
            //noinspection ObjectEquality
            if (t == t2)
            {
                return false;
            }
        }

        return true;
    }

    public abstract void delete();

    public Pool(String name, Module module, Concurrent concurrent, Class<?> contains) {
        // The pool's name is a child of the module path. The pool registers itself with the module
        // for stats reporting.
        m_name = module.getPath().child(name);
        module.registerStatsReporter(this);
    }    
    
    /**
     * Returns a unique name for a pooled item.
     * 
     * @return  A unique string for the pool and pooled item.
     */
    public String getUniqueItemPath() {
        return UniqueIdGenerator.getUniquePath(m_name);
    }

    /** Adds the given item to the pool.
     * 
     * @param item An item to put back into the pool.
     */
    public void add(T item) {
        _LOGGER.debug("Adding {} to {}", item, m_name); //$NON-NLS-1$
        assert item != null;
        // The count rises even when assertions are off and a null item is passed.
        ++m_numAdded;
        addItem(item);
    }
    
    /** Similar to add(), but adds all the items in the collection.
     * 
     * @param other The items to place back into the pool.
     */
    public void addAll(Collection<? extends T> other) {
        assert other != null;
        m_numAdded += other.size();
        addAllItems(other);
    }
    
    /**
     * Allocate a new item for the pool.
     * 
     * @return A newly allocated item for the pool. 
     */
    public abstract T newItem();
    
    abstract void addItem(T item);
    abstract void addAllItems(Collection<? extends T> other);
    abstract T getFreeItem();
    abstract void destroyOnDelete(T item);

    abstract Iterable<T> getIterable();

    /**
     * Returns a reusable item from the pool or a newly allocated item if
     * one is not available.
     * 
     * @return An item from the pool or a new one. 
     */
    public T get() {
        // Every call counts as a request. Only reuse of a free item counts as a hit, and new
        // allocations do not.
        ++m_numRequests;

        T t = getFreeItem();
        if (t == null) {
            t = newItem();
            _LOGGER.debug("Creating {} in {}", t, m_name); //$NON-NLS-1$
            return t;
        }

        ++m_numHits;
        _LOGGER.debug("Reusing {} in {}", t, m_name); //$NON-NLS-1$
        return t;
    }

    public T getWithAutoDelete()
    {
        T item = get();
        getLogger().debug("Auto-delete {} in {}", item, getName()); //$NON-NLS-1$
        // The item is obtained and counted like any get(), then marked for destruction when the
        // pool is deleted.
        destroyOnDelete(item);
        return item;
    }
    
    /** @return The metrics' descriptive name for this pool. */
    public Path getName() {
        return m_name;
    }

    /** @return the total number of items posted to this pool. */
    public long getNumAdded() {
        return m_numAdded;
    }

    /**
     * @return The number of requests to get an item from the pool. If
     * the pool is empty, the item would have to be allocated.
     */
    public long getNumRequests() {
        return m_numRequests;
    }
    
    /**
     * @return The number of requested items that were available in the pool. 
     * In this case, the item was not allocated their availability was a 
     * "cache hit".
     */
    public long getNumHits() {
        return m_numHits;
    }

    /** @return The "cache hit rate" as a percentage of items retrieved that
     * were available in the pool versus items that had to be allocated. */
    public double getCacheHitRate() {
        // For example, 3 hits out of 4 requests gives 75.0. With no requests yet, 0.0/0 yields
        // NaN.
        return 100. * ((double)m_numHits / m_numRequests);
    }

    @Override
    public String getStatsDescription() {
        return toString();
    }
    
    /**
     * @return A human-readable name describing the current state of the pool.
     * The current implementation is name, #requests, #hits, #added, then hit rate.
     */
    @Override
    public String toString() {
        return Msg.format("pool={0}; numRequests={1}; numHits={2}; numAdded={3}; hitRate={4}", //$NON-NLS-1$
                          getName(), getNumRequests(), getNumHits(), getNumAdded(), getCacheHitRate());
    }
    
    protected Logger getLogger() {
        return _LOGGER;
    }
    
    private final Path m_name;
    private long m_numRequests = 0;
    private long m_numHits = 0;
    private long m_numAdded = 0;

    private static final Logger _LOGGER = LoggerFactory.getLogger(Pool.class);
}
