/*
 * Runs JavaThreadStats on the test thread itself: it registers the thread, burns CPU, reads the
 * single entry and unregisters.
 */
package com.melnodor.sb.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.sb.runtime.plaf.JavaThreadStats;

import org.junit.jupiter.api.Test;

/**
 * ThreadStats as its main uses it: a registered thread reports the CPU time it burns and leaves
 * the entries when it unregisters.
 */
class ThreadStatsTest {

    @Test
    void registeredThreadReportsCpuTimeUntilUnregistered() {
        ThreadStats stats = new JavaThreadStats();
        stats.registerThread("Main");
        // A 200 ms busy loop. The check below asks only for 100 ms of user plus system time, which
        // leaves room for time the thread spends descheduled.
        long end = System.nanoTime() + 200_000_000L;
        while (System.nanoTime() < end) {
            // burn CPU time
        }
        ThreadStats.Entry e = stats.getEntries().iterator().next();
        assertEquals("Main", e.getName());
        assertEquals(Thread.currentThread().getId(), e.gettid());
        assertTrue(e.getUserTimeNS() + e.getSystemTimeNS() >= 100_000_000L, e.toString());
        // unregisterThread returns the calling thread's entry, the same one read above.
        assertEquals(e, stats.unregisterThread());
        assertEquals(0, stats.numThreads());
    }
}
