/*
 * Tracks, per thread, which other worker it is waiting for, so a blocking wait can be refused when
 * it would close a cycle. Callers ask isDeadlockElseWait or isDeadlockElseAwait before blocking.
 * Each method checks the waits-for chain, records the target for the duration of a bounded wait,
 * and clears it afterwards. A true result means the caller must not wait and has to handle the
 * deadlock itself.
 */
package com.melnodor.sb.runtime;

/**
 * The unit that may hold locks across a blocking call: one per thread running module work. It
 * tells table cursors and queues between parallel regions which of them belong to the same
 * worker, so a worker never waits on itself.
 */
public final class DeadlockNode {
    /**
     * Each thread gets its node on first use, named after the thread at that moment.
     */
    private static final ThreadLocal<DeadlockNode> CURRENT = new ThreadLocal<DeadlockNode>() {
        @Override
        protected DeadlockNode initialValue() {
            return new DeadlockNode(Thread.currentThread().getName());
        }
    };

    private final String name;
    /** The node this one is waiting for, or null. */
    private volatile DeadlockNode waitingFor;

    private DeadlockNode(String name) {
        this.name = name;
    }

    /** @return the node of the calling thread */
    public static DeadlockNode getCurrentNode() {
        return CURRENT.get();
    }

    /** @return whether waiting for target would close a cycle of nodes waiting for each other */
    private boolean wouldDeadlock(DeadlockNode target) {
        // Follows target's waitingFor links looking for this node. For example, if A waits for B
        // and B then asks to wait for A, the walk from A reaches B, which is this node, so the
        // answer is true. The cap of 1000 hops ends a walk around a cycle that does not include
        // this node.
        int hops = 0;
        for (DeadlockNode n = target; n != null && hops < 1000; n = n.waitingFor, hops++) {
            if (n == this) {
                return true;
            }
        }
        return false;
    }

    /**
     * Waits (on lock, which the caller holds) up to delayMs for target to make progress, unless
     * target is, directly or through others, waiting for this node.
     * @return true when waiting would deadlock (nothing was waited for), false after waiting
     */
    public boolean isDeadlockElseWait(DeadlockNode target, Object lock, long delayMs) {
        if (wouldDeadlock(target)) {
            return true;
        }
        // Set before blocking and cleared in finally, so other threads see this wait only while it
        // lasts.
        waitingFor = target;
        try {
            // At least 1 ms, because wait(0) would block until notified. The caller must hold
            // lock's monitor, or wait throws IllegalMonitorStateException.
            lock.wait(Math.max(1L, delayMs));
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the call returns false as if the wait had ended.
            Thread.currentThread().interrupt();
        } finally {
            waitingFor = null;
        }
        return false;
    }

    /** Like {@link #isDeadlockElseWait}, waiting on a latch instead of a monitor. */
    public boolean isDeadlockElseAwait(DeadlockNode target, com.melnodor.sb.util.ResetableCountDownLatch latch, long delayMs) {
        if (wouldDeadlock(target)) {
            return true;
        }
        waitingFor = target;
        try {
            // The same 1 ms minimum applies. The result of await is ignored, so a timeout and a
            // release look the same to the caller.
            latch.await(Math.max(1L, delayMs), java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            waitingFor = null;
        }
        return false;
    }

    @Override
    public String toString() {
        return "DeadlockNode[" + name + "]";
    }
}
