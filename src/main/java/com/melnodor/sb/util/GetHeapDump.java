/*
 * Gets the HotSpot diagnostic MXBean through the platform MBean server and has it write a heap
 * dump to the named file.
 */
package com.melnodor.sb.util;

import java.io.IOException;
import java.lang.management.ManagementFactory;

import com.sun.management.HotSpotDiagnosticMXBean;

/** Writes a heap dump of this JVM (for the "heap dump" admin command). */
public final class GetHeapDump {

    private GetHeapDump() {
    }

    /** Dumps the live objects to the file (".hprof" is added when the name has no extension). */
    public static void getHeap(String fileName) throws IOException {
        // Any name not ending in .hprof gets it appended, so dump becomes dump.hprof and x.bin
        // becomes x.bin.hprof.
        String f = fileName.endsWith(".hprof") ? fileName : fileName + ".hprof";
        HotSpotDiagnosticMXBean bean = ManagementFactory.newPlatformMXBeanProxy(ManagementFactory.getPlatformMBeanServer(),
            "com.sun.management:type=HotSpotDiagnostic", HotSpotDiagnosticMXBean.class);
        // The true argument limits the dump to objects that are still reachable.
        bean.dumpHeap(f, true);
    }
}
