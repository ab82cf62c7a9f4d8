/*
 * Adapts the system module's memory figures to the JMX bean interface. Every getter calls
 * getMemoryStats() again, so it reports whatever the system module holds at that moment. The GC
 * count and the GC time are each summed over all the collectors listed.
 */
package com.melnodor.sb.runtime;

/**
 * The JMX bean (registered by the system module when JMX profiling is enabled) that publishes the
 * memory and garbage collection figures the system module keeps.
 */
public class StreamBaseJMXProfile implements StreamBaseJMXProfileMBean {
    private final SystemModule systemModule;

    public StreamBaseJMXProfile(SystemModule systemModule) {
        this.systemModule = systemModule;
    }

    public long getTotalMemory() {
        return systemModule.getMemoryStats().getTotalMemory();
    }

    public long getFreeMemory() {
        return systemModule.getMemoryStats().getFreeMemory();
    }

    public long getMaxMemory() {
        return systemModule.getMemoryStats().getMaxMemory();
    }

    public long getGCCount() {
        // For example, two collectors with counts 5 and 12 report 17. The sums are taken over the
        // list fetched on this call, and the two methods fetch it separately.
        long n = 0;
        for (SystemModule.GCStats gc : systemModule.getMemoryStats().getGCStats()) {
            n += gc.gcCount;
        }
        return n;
    }

    public long getGCTimeMillis() {
        long n = 0;
        for (SystemModule.GCStats gc : systemModule.getMemoryStats().getGCStats()) {
            n += gc.gcTimeMS;
        }
        return n;
    }
}
