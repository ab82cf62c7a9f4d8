// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.tibco.ep.dtm.tunable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Tunables of the engines of this node, by engine name ("application::NAME"). */
public final class EngineAPI {
    private static final Map<String, Number> TUNABLES = new ConcurrentHashMap<>();

    private EngineAPI() {
    }

    public static void setMinimumDispatchThreads(String engine, int n) {
        TUNABLES.put(engine + "/minimumDispatchThreads", n);
    }

    public static void setMaximumDispatchThreads(String engine, int n) {
        TUNABLES.put(engine + "/maximumDispatchThreads", n);
    }

    public static void setTimerResolutionMilliseconds(String engine, long ms) {
        TUNABLES.put(engine + "/timerResolutionMilliseconds", ms);
    }

    public static void setTimerParallelism(String engine, long n) {
        TUNABLES.put(engine + "/timerParallelism", n);
    }

    /** @return a tunable's value, or null when never set */
    public static Number get(String engine, String tunable) {
        return TUNABLES.get(engine + "/" + tunable);
    }
}
