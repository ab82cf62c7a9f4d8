/*
 * A standard MBean interface; by JMX naming, its getters appear as read-only attributes such as
 * TotalMemory and GCCount.
 */
package com.melnodor.sb.runtime;

/**
 * The JMX view of the server's memory and garbage collection figures.
 */
public interface StreamBaseJMXProfileMBean {
    long getTotalMemory();

    long getFreeMemory();

    long getMaxMemory();

    long getGCCount();

    long getGCTimeMillis();
}
