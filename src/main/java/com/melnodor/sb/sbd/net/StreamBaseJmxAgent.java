/*
 * Holds one shared handle to the JVM's platform MBean server, created when the class is
 * initialised. Callers reach it through getDefault().getMBeanServer(), and the private constructor
 * prevents any other instance.
 */
package com.melnodor.sb.sbd.net;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;

/**
 * Where sbd registers its management beans: the JVM's platform MBean server.
 */
public class StreamBaseJmxAgent {
    private static final StreamBaseJmxAgent DEFAULT = new StreamBaseJmxAgent(ManagementFactory.getPlatformMBeanServer());

    private final MBeanServer mbeanServer;

    private StreamBaseJmxAgent(MBeanServer mbeanServer) {
        this.mbeanServer = mbeanServer;
    }

    public static StreamBaseJmxAgent getDefault() {
        return DEFAULT;
    }

    public MBeanServer getMBeanServer() {
        return mbeanServer;
    }
}
