/*
 * Takes one snapshot of every thread's stack from Thread.getAllStackTraces and flattens it into
 * text lines.
 */
package com.melnodor.sb.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The stacks of all the JVM's threads, as text lines (for the "stack trace" admin command). */
public final class GetStackTrace {

    private GetStackTrace() {
    }

    /** Per thread: a line "name" (id, state), then one line per frame. */
    public static List<String> get() {
        List<String> ret = new ArrayList<String>();
        // Threads come in the map's iteration order, which is not sorted.
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            // For example, "main" id=1 RUNNABLE, with " daemon" added for daemon threads.
            ret.add("\"" + t.getName() + "\" id=" + t.getId() + " " + t.getState() + (t.isDaemon() ? " daemon" : ""));
            for (StackTraceElement f : e.getValue())
                ret.add("    at " + f);
        }
        return ret;
    }
}
