// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform.swbuiltin;

/** State of the engine this JVM runs. */
public final class EngineServices {
    private static volatile boolean s_stopping;

    private EngineServices() {
    }

    /** @return true once the engine has begun to stop */
    public static boolean isStopping() {
        return s_stopping;
    }

    /** Marks the engine as stopping (called by the node's stop). */
    public static void setStopping(boolean stopping) {
        s_stopping = stopping;
    }
}
