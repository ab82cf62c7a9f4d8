/*
 * Guards an ArrayDeque with the queue's own monitor. Every push, pop and close runs synchronized
 * on this object; pushes and close call notifyAll, and pops wait in a loop until an element
 * arrives or the queue closes. Both callbacks run inside that lock, so whatever they do holds up
 * every other queue operation.
 */
package com.melnodor.sb.util;

import java.util.ArrayDeque;

/**
 * An unbounded FIFO queue that consumers wait on, and that can be closed: after close, pushes are
 * refused and pops return null once the queue is empty. Subclasses can watch each element that
 * goes in or out (pushCallback, popCallback).
 */
public class BlockingQueue<T> {

    private final ArrayDeque<T> items = new ArrayDeque<T>();
    private boolean closed;

    /** Adds at the end; false (nothing added) when closed. */
    public boolean push(T value) throws InterruptedException {
        synchronized (this) {
            if (closed)
                return false;
            items.addLast(pushCallback(value));
            // Wakes every waiter; those that lose the race find the queue empty again and go back
            // to waiting.
            notifyAll();
            return true;
        }
    }

    /** Adds at the front (to be popped next); false when closed. */
    public boolean pushFirst(T value) throws InterruptedException {
        synchronized (this) {
            if (closed)
                return false;
            items.addFirst(pushCallback(value));
            notifyAll();
            return true;
        }
    }

    /** Waits for an element; null when the queue is closed and empty. */
    public synchronized T pop() throws InterruptedException {
        // The loop rechecks after every wake-up, because another consumer may have taken the
        // element first.
        while (items.isEmpty() && !closed)
            wait();
        // After close the deque may still hold elements, and these are popped before null is
        // returned; popCallback also receives that null.
        return popCallback(items.pollFirst());
    }

    /** Waits at most timeoutMillis (0: not at all) for an element; null on timeout or when closed and empty. */
    public synchronized T pop(long timeoutMillis) throws InterruptedException {
        // A timeout of 0 or less puts the deadline at or before now, so the loop exits without
        // waiting.
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (items.isEmpty() && !closed) {
            // The remaining time is recomputed on each pass, so wake-ups that find nothing do not
            // extend the total wait.
            long left = deadline - System.currentTimeMillis();
            if (left <= 0)
                break;
            wait(left);
        }
        return popCallback(items.pollFirst());
    }

    /** Refuses further pushes and wakes the waiting consumers. */
    public synchronized void close() {
        // Elements already queued can still be popped.
        closed = true;
        notifyAll();
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    public synchronized int size() {
        return items.size();
    }

    /** Called (under the queue's lock) with each element pushed; returns the element to store. */
    protected T pushCallback(T value) {
        return value;
    }

    /** Called (under the queue's lock) with each element popped (null when none); returns what pop returns. */
    protected T popCallback(T value) {
        return value;
    }
}
