/*
 * Keeps idle NIO selectors on a stack so a caller can borrow one with get(), register a channel,
 * select on it, and hand it back with release(). release() empties the selector of keys before
 * pooling it, so the next borrower starts with no registrations. The free stack and the closed
 * flag are guarded by the SelectorCache monitor: get() and close() are synchronized, and release()
 * locks the same object. After close(), pooled selectors are closed, and each later release()
 * closes its selector instead of pooling it.
 */
package com.melnodor.sb.sbd.net;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;

/**
 * A pool of NIO selectors, so that a thread that needs to wait on one channel (a threaded read
 * or a write that would block) borrows a selector instead of opening a new one each time.
 */
public class SelectorCache {
    /**
     * Idle selectors that have no keys left. push and poll both work at the head, so the selector
     * released most recently is reused first.
     */
    private final Deque<Selector> free = new ArrayDeque<Selector>();
    /**
     * Set only by close() and never reset. release() reads it under the cache's lock.
     */
    private boolean closed = false;

    /**
     * A pooled selector. release() cancels its keys and hands it back to the pool.
     */
    public class Selector {
        private final java.nio.channels.Selector selector;

        private Selector() throws IOException {
            selector = java.nio.channels.Selector.open();
        }

        public SelectionKey register(SelectableChannel channel, int ops) throws ClosedChannelException {
            return register(channel, ops, null);
        }

        /**
         * Registers the channel, or changes the interest set of its key. A key cancelled but not yet
         * removed by a select makes the selector wake up and the registration is tried again.
         */
        public SelectionKey register(SelectableChannel channel, int ops, Object attachment) throws ClosedChannelException {
            // A CancelledKeyException here comes from an earlier key of this channel that was
            // cancelled but not yet dropped by a select. Waking the selector lets a blocked select
            // remove that key, and the 1 ms sleep gives it time to do so before the next try.
            for (int attempt = 0;; attempt++) {
                try {
                    return channel.register(selector, ops, attachment);
                } catch (CancelledKeyException e) {
                    // Tries 0 to 2000 sleep and retry; try 2001, the 2002nd, rethrows the
                    // exception instead. The loop therefore spends about two seconds in sleeps at
                    // most.
                    if (attempt > 2000) {
                        throw e;
                    }
                    selector.wakeup();
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt status before giving up, so the caller can still
                        // see the interrupt.
                        Thread.currentThread().interrupt();
                        throw e;
                    }
                }
            }
        }

        public int select(long timeout) throws IOException {
            return selector.select(timeout);
        }

        public Set<SelectionKey> selectedKeys() {
            return selector.selectedKeys();
        }

        public int totalKeys() {
            return selector.keys().size();
        }

        public void cancel(SelectionKey key) {
            key.cancel();
        }

        public java.nio.channels.Selector wakeup() {
            return selector.wakeup();
        }

        /**
         * Cancels this selector's keys, removes them with a non-blocking select and returns the
         * selector to the pool (or closes it when the pool is closed).
         */
        public void release() {
            try {
                for (SelectionKey k : selector.keys()) {
                    k.cancel();
                }
                // a thread still blocked in select on this selector returns at once
                selector.wakeup();
                // Cancelled keys leave the key set only during a selection. selectNow removes them
                // without blocking, so a pooled selector really has no keys.
                selector.selectNow();
                // Discards whatever selectNow reported, so a later borrower never sees stale
                // selected keys.
                selector.selectedKeys().clear();
            } catch (IOException | java.nio.channels.ClosedSelectorException e) {
                // A selector that cannot be emptied is closed and never pooled.
                closeQuietly();
                return;
            }
            // This check runs under the same lock that close() holds, so no selector is pushed
            // after close() has emptied the stack.
            synchronized (SelectorCache.this) {
                if (!closed) {
                    free.push(this);
                    return;
                }
            }
            closeQuietly();
        }

        private void closeQuietly() {
            try {
                selector.close();
            } catch (IOException e) {
                // nothing more to do
            }
        }
    }

    /**
     * @return a free selector from the pool, or a new one
     */
    public synchronized Selector get() throws IOException {
        // poll returns null on an empty stack, and then a fresh selector is opened. An IOException
        // from opening it reaches the caller.
        Selector s = free.poll();
        return s != null ? s : new Selector();
    }

    /**
     * Closes the pooled selectors; selectors still borrowed are closed when released.
     */
    public synchronized void close() {
        closed = true;
        for (Selector s : free) {
            s.closeQuietly();
        }
        free.clear();
    }
}
