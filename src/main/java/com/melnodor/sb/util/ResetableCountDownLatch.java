package com.melnodor.sb.util;

import java.util.concurrent.TimeUnit;

/**
 * A count-down latch that can be set to a new count. On reset the threads waiting may be released
 * (as if the count had reached zero) or kept waiting for the new count.
 */
public class ResetableCountDownLatch {

    public enum ResetBehavior {
        /** Threads waiting at the reset return from await. */
        ReleaseBlockedThreads,
        /** Threads waiting at the reset wait for the new count to reach zero. */
        KeepBlockedThreads
    }

    private int count;
    /** Raised by each release, so waiters can tell that they were released. */
    private long generation;

    public ResetableCountDownLatch(int count) {
        if (count < 0)
            throw new IllegalArgumentException("count < 0");
        this.count = count;
    }

    public synchronized void countDown() {
        if (count > 0 && --count == 0) {
            ++generation;
            notifyAll();
        }
    }

    public synchronized long getCount() {
        return count;
    }

    public synchronized void reset(int newCount, ResetBehavior behavior) {
        if (behavior == ResetBehavior.ReleaseBlockedThreads || newCount == 0) {
            ++generation;
            notifyAll();
        }
        count = newCount;
    }

    public synchronized void await() throws InterruptedException {
        long g = generation;
        while (count > 0 && g == generation)
            wait();
    }

    /** Waits at most the timeout; returns whether the latch was released. */
    public synchronized boolean await(long timeout, TimeUnit unit) throws InterruptedException {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        long g = generation;
        while (count > 0 && g == generation) {
            long left = deadline - System.nanoTime();
            if (left <= 0)
                return false;
            TimeUnit.NANOSECONDS.timedWait(this, left);
        }
        return true;
    }
}
