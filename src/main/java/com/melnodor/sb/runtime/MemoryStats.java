/*
 * Snapshots the JVM's heap figures from Runtime and each garbage collector's accumulated time and
 * count into volatile fields. The constructor takes a first snapshot, and the task from
 * createCalculateMemoryTask takes a new one whenever a scheduler runs it. The getters only read
 * the last snapshot, so their values can be one run behind the JVM. Each field is written
 * separately, so a reader during a run may see total memory from one snapshot and free memory from
 * the previous one.
 */
package com.melnodor.sb.runtime;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The JVM's memory figures and garbage collector counts, recalculated by a periodic task
 * ({@link #createCalculateMemoryTask()}) so that readers (statistics, queue sizing) need not ask
 * the JVM each time.
 */
public class MemoryStats {
    /**
     * Volatile, so values written by the thread running calculate are visible to reader threads
     * without locking.
     */
    private volatile long totalMemory;
    private volatile long freeMemory;
    private volatile long maxMemory;
    /**
     * Starts as an empty list rather than null, and calculate replaces it whole instead of
     * changing it in place.
     */
    private volatile List<SystemModule.GCStats> gcStats = Collections.emptyList();

    public MemoryStats() {
        // calculate is final, so this call cannot run a subclass override before that subclass is
        // constructed.
        calculate();
    }

    /** Reads the current figures from the JVM. */
    public final void calculate() {
        Runtime rt = Runtime.getRuntime();
        totalMemory = rt.totalMemory();
        freeMemory = rt.freeMemory();
        maxMemory = rt.maxMemory();
        List<SystemModule.GCStats> gcs = new ArrayList<SystemModule.GCStats>();
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            // The collector MXBeans report -1 when a time or count is unavailable; Math.max turns
            // that into 0.
            gcs.add(new SystemModule.GCStats(gc.getName(), Math.max(0L, gc.getCollectionTime()),
                Math.max(0L, gc.getCollectionCount())));
        }
        // The list is published only after it is fully built, so readers always get a complete,
        // unmodifiable list.
        gcStats = Collections.unmodifiableList(gcs);
    }

    /** @return a task that recalculates the figures when run */
    public ModuleRunnable createCalculateMemoryTask() {
        return new ModuleRunnable() {
            public void run() {
                calculate();
            }
        };
    }

    /** @return the memory the JVM holds, in bytes */
    public long getTotalMemory() {
        return totalMemory;
    }

    /** @return the free part of the memory the JVM holds, in bytes */
    public long getFreeMemory() {
        return freeMemory;
    }

    /** @return the most memory the JVM will try to use, in bytes */
    public long getMaxMemory() {
        return maxMemory;
    }

    /** @return the time and count of collections of each garbage collector */
    public Collection<SystemModule.GCStats> getGCStats() {
        return gcStats;
    }
}
