/*
 * Keeps tasks in a priority queue ordered by due time and in a map by id, all guarded by the
 * timer's own monitor. Scheduling computes a due time from now() and enqueues. One background loop
 * waits for the head's due time, runs it outside the lock, then requeues a periodic task or
 * forgets a one-shot one. suspend takes a task out and stores the time left, and resume puts it
 * back that far ahead of the clock.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;

import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.function.Supplier;

/**
 * A timer on the heap, following the clock of a {@link TimeServiceInternal} (the wall clock or a
 * controlled one), or of the time service in force for a module, which may be replaced while the
 * timer runs (the server switched to a controlled clock). Its tasks run one at a time, in order of
 * their due times (tasks due at the same time in the order they were scheduled), on the timer's
 * own daemon thread, which starts with the first task.
 */
public class LocalTimer implements InternalTimer {
    /** How often the timer looks at a clock that may be moved by someone else, in milliseconds. */
    private static final long POLL_MS = 10;

    private final String path;
    private final Supplier<TimeServiceInternal> timeService;
    /** Whether the time service may be replaced, which the timer then sees only by looking often. */
    private final boolean replaceable;
    private final PriorityQueue<Task> queue = new PriorityQueue<Task>();
    private final Map<String, Task> tasks = new HashMap<String, Task>();
    private long counter;
    /**
     * Stamped on every enqueue, so among tasks due at the same time the one queued first runs
     * first, requeued periodic tasks included.
     */
    private long sequence;
    /**
     * Started by the first enqueue and cleared only when the loop is interrupted, so a later
     * enqueue then starts a new thread.
     */
    private Thread thread;

    private final class Task implements InternalTimerTask, Comparable<Task> {
        private final String id;
        private final ModuleRunnable runnable;
        private final long firstDelay;
        private final long interval;
        private long due;
        private long seq;
        /** While suspended: the time that was left until due. */
        private long remaining = -1;

        Task(String id, ModuleRunnable runnable, long firstDelay, long interval, long due) {
            this.id = id;
            this.runnable = runnable;
            this.firstDelay = firstDelay;
            this.interval = interval;
            this.due = due;
        }

        public String getId() {
            return id;
        }

        public long getInterval() {
            return interval;
        }

        public long getFirstDelay() {
            return firstDelay;
        }

        public void run() {
            try {
                // Failures are logged and swallowed, so one failing run neither kills the timer
                // thread nor stops a periodic task.
                runnable.run();
            } catch (EvalException e) {
                Msg.warn("Timer {0} task {1} failed: {2}", path, id, e.getMessage());
                Msg.debug(e);
            } catch (RuntimeException e) {
                Msg.warn("Timer {0} task {1} failed: {2}", path, id, e);
                Msg.debug(e);
            }
        }

        public int compareTo(Task o) {
            if (due != o.due) {
                return due < o.due ? -1 : 1;
            }
            return Long.compare(seq, o.seq);
        }

        @Override
        public String toString() {
            return "Task[" + id + ", due " + due + ", interval " + interval + "]";
        }
    }

    public LocalTimer(String path, TimeServiceInternal timeService) {
        this(path, () -> timeService, false);
    }

    /** A timer following the time service timeService gives at each look at the clock. */
    public LocalTimer(String path, Supplier<TimeServiceInternal> timeService) {
        this(path, timeService, true);
    }

    private LocalTimer(String path, Supplier<TimeServiceInternal> timeService, boolean replaceable) {
        this.path = path;
        this.timeService = timeService;
        this.replaceable = replaceable;
    }

    public String getPath() {
        return path;
    }

    private long now() {
        return timeService.get().getTargetTime();
    }

    private synchronized String add(ModuleRunnable runnable, long delay, long interval, long due) {
        assert runnable != null;
        assert delay >= 0 && interval >= 0;
        // Ids join the timer path and a running counter, e.g. a timer "t" gives "t.0", then "t.1".
        Task t = new Task(path + "." + (counter++), runnable, delay, interval, due);
        tasks.put(t.id, t);
        enqueue(t);
        return t.id;
    }

    private void enqueue(Task t) {
        t.seq = sequence++;
        queue.add(t);
        if (thread == null) {
            thread = new Thread(this::loop, "timer-" + path);
            thread.setDaemon(true);
            thread.start();
        }
        // Wakes the loop so it re-checks the head, since a new task may be due before the one
        // being waited on.
        notifyAll();
    }

    public String scheduleOnceAt(ModuleRunnable runnable, long msecAtTimestamp) {
        // A time already past is clamped to a delay of 0, so the task runs on the loop's next
        // pass.
        long delay = Math.max(0L, msecAtTimestamp - now());
        return add(runnable, delay, 0L, now() + delay);
    }

    public String scheduleOnce(ModuleRunnable runnable, long delay) {
        return add(runnable, Math.max(0L, delay), 0L, now() + Math.max(0L, delay));
    }

    public String schedule(ModuleRunnable runnable, long delay, long interval) {
        // A negative delay or interval counts as 0, and an interval of 0 makes the task one-shot.
        return add(runnable, Math.max(0L, delay), Math.max(0L, interval), now() + Math.max(0L, delay));
    }

    public synchronized void suspend(String identifier) {
        Task t = tasks.get(identifier);
        if (t != null && t.remaining < 0) {
            if (queue.remove(t)) {
                // For a queued task, this is the time until it is due, e.g. due 10500 at now 10200
                // gives 300.
                t.remaining = Math.max(0L, t.due - now());
            } else if (t.interval > 0) {
                t.remaining = Math.max(0L, t.due + t.interval - now());
            }
        }
    }

    public synchronized void resume(String identifier) {
        Task t = tasks.get(identifier);
        if (t != null && t.remaining >= 0) {
            // The saved time left is counted from the moment of resuming, so time spent suspended
            // is not counted.
            t.due = now() + t.remaining;
            t.remaining = -1;
            enqueue(t);
        }
    }

    public synchronized void cancelTimer(String identifier) {
        Task t = tasks.remove(identifier);
        if (t != null) {
            // A task being run finishes this run, and the check after the run finds it gone from
            // the map and does not requeue it.
            queue.remove(t);
        }
    }

    public synchronized void cancelAll() {
        tasks.clear();
        queue.clear();
        notifyAll();
    }

    /** @return the number of tasks scheduled (running or suspended) */
    public synchronized int size() {
        return tasks.size();
    }

    private void loop() {
        while (true) {
            Task next;
            synchronized (this) {
                try {
                    while (true) {
                        next = queue.peek();
                        if (next == null) {
                            wait();
                            continue;
                        }
                        // Waiting happens in timed slices. With a fixed wall clock the loop waits
                        // the whole remaining time, since only notifyAll can bring an earlier
                        // task. Otherwise it waits at most POLL_MS, so a task 250 ms away is
                        // re-checked about every 10 ms.
                        long wait = next.due - now();
                        if (wait <= 0) {
                            // Taken out of the queue before it runs, which is how suspend tells a
                            // running task from a waiting one.
                            queue.poll();
                            break;
                        }
                        // A controlled clock may jump at any moment, and a replaceable service may
                        // become one, so it is looked at often.
                        wait(!replaceable && timeService.get() instanceof WallClockTimeService ? wait
                                : Math.min(wait, POLL_MS));
                    }
                } catch (InterruptedException e) {
                    thread = null;
                    return;
                }
            }
            // Runs without holding the lock, so a task may schedule, suspend or cancel on this
            // timer without deadlocking.
            next.run();
            synchronized (this) {
                // A task suspended and resumed while it ran is already back in the queue.
                if (tasks.get(next.id) == next && next.remaining < 0 && !queue.contains(next)) {
                    if (next.interval > 0) {
                        // The next due time is counted from the previous due time, not from when
                        // the run ended, e.g. due 1000 with interval 500 next runs at 1500 even if
                        // the run took 200 ms.
                        next.due += next.interval;
                        enqueue(next);
                    } else {
                        tasks.remove(next.id);
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        return "LocalTimer[" + path + "]";
    }
}
