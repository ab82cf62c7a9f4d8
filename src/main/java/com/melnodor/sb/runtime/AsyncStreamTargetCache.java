/*
 * Lazily creates at most one stream target per output port and shares it among threads. A
 * lock-free read serves the common case, and a synchronized recheck guards the first creation.
 */
package com.melnodor.sb.runtime;

import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Supplier;

/**
 * The stream targets of an operator's output ports used by its own threads (which send
 * asynchronously through queues), made once per port and shared by all those threads.
 */
public class AsyncStreamTargetCache {
    /**
     * One slot per port, all null until first asked for. A port outside 0..ports-1 throws
     * IndexOutOfBoundsException.
     */
    private final AtomicReferenceArray<StreamTarget> targets;

    public AsyncStreamTargetCache(int ports) {
        targets = new AtomicReferenceArray<StreamTarget>(ports);
    }

    /** @return the port's target, made with maker the first time it is asked for */
    public StreamTarget getOrCreate(int port, Supplier<StreamTarget> maker) {
        // Fast path: once a port's target is set, later calls never take the lock.
        StreamTarget t = targets.get(port);
        if (t == null) {
            synchronized (this) {
                // The slot is read again under the lock, so two threads racing on an empty slot
                // run maker only once. If maker returns null, the slot stays empty and the next
                // call runs maker again.
                t = targets.get(port);
                if (t == null) {
                    t = maker.get();
                    targets.set(port, t);
                }
            }
        }
        return t;
    }
}
