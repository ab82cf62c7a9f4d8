package com.melnodor.sb.codegen;

import com.melnodor.sb.runtime.CompilerProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * Caches values under a key built from all key parts. Whether a cache is on is decided once, at
 * construction, from its name. When it is off, every lookup calls the supplier and nothing is
 * stored.
 */
public class ArtifactCache<V> {
    public static final String CACHE_ALL = "*";
	private static final String WRAPPED = "Wrapped";

    // For caches that need to exist for the JVM lifetime
    private static final List<ArtifactCache<?>> STATIC_CACHE_LIST = Collections.synchronizedList(new ArrayList<>());
    // Whether or not we have already logged whether this cache is enabled
    private static final ConcurrentMap<String, Boolean> STATIC_CACHE_LOG_INDICATOR = new ConcurrentHashMap<>();
	
	private final ConcurrentMap<ArtifactKey, V> map = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger(0);
    private final String name;
    private final boolean enabled;
    private final Logger logger;
    private int logFrequency;
	
	private ArtifactCache(String name, Logger logger) {
        this.name = name;
        this.logger = logger;
		logFrequency(50);
        
        String enabledCacheStr = CompilerProperties.getInstance().CODEGEN.ARTIFACT_CACHE;
        // The property is split on commas only, with no trimming. For example, "A,B" enables
        // caches A and B, "*,!IClass" enables every cache except IClass, and in "A, B" the second
        // entry is " B".
        Set<String> enabledCaches = new HashSet<>(Arrays.asList(enabledCacheStr.split(",")));
        if (enabledCaches.contains(CACHE_ALL)) {
            // Accept "*" unless the explicit disabling of this cache "!(name)" is found
            enabled = !enabledCaches.contains("!" + name);
        } else {
            enabled = enabledCaches.contains(name);
        }
        
        // Log whether the cache is enabled once per cache
        if (STATIC_CACHE_LOG_INDICATOR.putIfAbsent(name, true) == null) {
            logger.debug("Cache {}: {}", name, enabled ? "enabled" : "disabled");
        }
	}
	
	public static <T> ArtifactCache<T> make(String name, Logger logger) {
		return new ArtifactCache<>(name, logger);
	}
    
    /**
     * Use only for creating caches that need to outlive the end of a compilation run.
     * @return the newly created, named cache.
     */
	public static <T> ArtifactCache<T> makeStatic(String name, Logger logger) {
	    ArtifactCache<T> cache = make(name, logger);
	    STATIC_CACHE_LIST.add(cache);
	    return cache;
	}

    /** 
     * Clears all caches created by <code>makeStatic(String, Logger)</code>.
     */
	public static void clearStaticCaches() {
		// Clears the entries and the call counts. Name, logger and enabled state stay as they
		// were.
		STATIC_CACHE_LIST.forEach(cache -> {
			cache.counter.set(0);
			cache.map.clear();
		});
	}

	public String getName() {
	    return name;
	}

    public boolean isEnabled() {
        return enabled;
    }

	public ArtifactCache<V> logFrequency(int logFrequency) {
		this.logFrequency = logFrequency;
		return this;
	}
	
	/**
	 * @see ArtifactCache#getOrCompute(Supplier, Object...)
	 */
    public V getOrComputeWithLocking(final Supplier<V> supplier, Object ... keyParts) {
		assert(keyParts.length > 0);
		
		if (!enabled) {
            return supplier.get();
		}
		
		// The supplier runs inside computeIfAbsent, so concurrent callers with the same key wait
		// and it runs at most once per key. A null result stores nothing. The supplier must not
		// modify this map.
		V result = map.computeIfAbsent(new ArtifactKey(keyParts), k -> supplier.get());
		log();
		
		return result;
    }
    
    public <E extends Exception> V getOrComputeWithException(SupplierWithException<V, E> supplier, Class<E> exceptionClass, Object ... keyParts) throws E {
        try {
            return getOrCompute(() -> {
                try {
                    return supplier.get();
                } catch (Exception e) {
                    if (exceptionClass.isInstance(e)) {
						// The marker message plus the cause type is what the outer catch uses to
						// tell this wrapper apart from other runtime exceptions.
						throw new RuntimeException(WRAPPED, e);
                    }
                    
                    // Rethrow unchecked exceptions back up the stack
                    if (e instanceof RuntimeException) {
                        throw (RuntimeException)e;
                    } else {
                        throw new IllegalStateException("Should not receive this checked exception: ", e);
                    }
                }
            }, keyParts);
        } catch (RuntimeException e) {
            // Special handling if our wrapper exception has the caught exception type as a cause
			if (WRAPPED.equals(e.getMessage()) && e.getCause() != null && exceptionClass.isInstance(e.getCause())) {
                @SuppressWarnings("unchecked")
                E exc = (E)e.getCause();
                throw exc;
            } else {
                throw e;
            }
        }
    }

	public V getOrCompute(Supplier<V> supplier, Object ... keyParts) {
		assert(keyParts.length > 0);
		
		if (!enabled) {
			return supplier.get();
		}

		// Null results are not cached
		ArtifactKey key = new ArtifactKey(keyParts);
		V result = map.get(key);
		// Two threads can both miss and both run the supplier. putIfAbsent keeps the first stored
		// value, and the later thread returns that value, so every caller gets the same instance.
		if (result == null) {
			result = supplier.get();
			if (result != null) {
				V previous = map.putIfAbsent(key, result);
				if (previous != null) {
					result = previous;
				}
			}
		}

		log();
		
		return result;
	}

	private void log() {
        // logFrequency must be non-zero, or the modulo throws. With the default 50, stats are
        // logged on calls 50, 100, and so on.
        if (counter.incrementAndGet() % logFrequency == 0) {
    		logger.debug("Cache {}: Calls/Unique = {}/{}", name, counter.get(), map.size());
        }
	}
	
    public interface SupplierWithException<T, E extends Exception> {
        T get() throws E;
    }
}
