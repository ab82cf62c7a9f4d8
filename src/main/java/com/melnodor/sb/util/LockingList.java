/*
 * Collects distinct lock objects, then lockAndRun takes them all in identity-hash order, runs the
 * task while holding them and releases them in reverse. The taking is recursive: each run level
 * holds one item and calls the next level inside it. Release order therefore follows from
 * try/finally and synchronized blocks unwinding, and the Lockee callbacks bracket each item's own
 * lock and release.
 */
package com.melnodor.sb.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.Lock;

/**
 * A set of locks taken together to run a task. Each item is a {@link Lock} or any object, whose
 * monitor is used. The items are always taken in one global order (by identity hash), so two
 * LockingLists over the same objects cannot deadlock each other. Lockees get told before they are
 * locked and after they are released.
 */
public class LockingList {

    /** A lock that wants to act before it is taken and after it is released. */
    public interface Lockee {
        void beforeLock();

        void afterLock();
    }

    private final List<Object> items = new ArrayList<Object>();

    public void add(Object o) {
        // Nulls are ignored and an item already present by identity is not added again, so no
        // monitor or Lock is taken twice in one run. Objects that are equal but not identical are
        // both kept.
        if (o != null && !containsIdentical(o))
            items.add(o);
    }

    public void addAll(Collection<?> c) {
        for (Object o : c)
            add(o);
    }

    private boolean containsIdentical(Object o) {
        for (Object i : items)
            if (i == o)
                return true;
        return false;
    }

    /** Takes every lock, runs the task, then releases them in reverse order. */
    public void lockAndRun(Runnable task) {
        List<Object> ordered = new ArrayList<Object>(items);
        // Example: items with identity hashes 7 and 3 are taken hash-3 item first, whatever order
        // they were added in.
        ordered.sort(Comparator.comparingInt(System::identityHashCode));
        run(ordered, 0, task);
    }

    private static void run(List<Object> ordered, int i, Runnable task) {
        if (i == ordered.size()) {
            task.run();
            return;
        }
        Object o = ordered.get(i);
        // beforeLock runs before the lock is taken, and the finally below calls afterLock even
        // when taking the lock or running the task throws.
        if (o instanceof Lockee)
            ((Lockee) o).beforeLock();
        try {
            // A Lock is taken with lock(), never through its monitor.
            if (o instanceof Lock) {
                Lock l = (Lock) o;
                l.lock();
                try {
                    run(ordered, i + 1, task);
                } finally {
                    l.unlock();
                }
            } else {
                synchronized (o) {
                    run(ordered, i + 1, task);
                }
            }
        } finally {
            if (o instanceof Lockee)
                ((Lockee) o).afterLock();
        }
    }
}
