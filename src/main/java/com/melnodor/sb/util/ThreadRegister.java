package com.melnodor.sb.util;

/** Keeps track of the threads working for a server (for per-thread statistics). */
public interface ThreadRegister {

    /** Registers the calling thread under the name. */
    void registerThread(String name);

    /** Unregisters the calling thread. */
    void unregisterThread();
}
