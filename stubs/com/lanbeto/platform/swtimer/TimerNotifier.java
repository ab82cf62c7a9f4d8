// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform.swtimer;

import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.StandIn;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.annotation.Managed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/** Receives timer expirations; each {@link #timerNotify} runs in its own transaction. */
@Managed
public abstract class TimerNotifier {
    private static final ScheduledExecutorService TIMERS = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "node-timer");
        t.setDaemon(true);
        return t;
    });
    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final Map<String, ScheduledFuture<?>> ACTIVE = new ConcurrentHashMap<>();

    protected TimerNotifier() {
        StandIn.register(this);
    }

    public abstract void timerNotify(String timerId, Object object);

    /** Starts a timer that fires once after the given milliseconds. @return its identifier */
    protected String highResolutionStartOneShot(int milliseconds, Object object) {
        String id = "timer-" + NEXT.getAndIncrement();
        ACTIVE.put(id, TIMERS.schedule(() -> fire(id, object, true), milliseconds, TimeUnit.MILLISECONDS));
        return id;
    }

    /** Starts a timer that fires every given milliseconds. @return its identifier */
    protected String highResolutionStartRecurring(int milliseconds, Object object) {
        String id = "timer-" + NEXT.getAndIncrement();
        long period = Math.max(1, milliseconds);
        ACTIVE.put(id, TIMERS.scheduleAtFixedRate(() -> fire(id, object, false), period, period, TimeUnit.MILLISECONDS));
        return id;
    }

    protected void cancel(String timerId) {
        ScheduledFuture<?> f = ACTIVE.remove(timerId);
        if (f != null) {
            f.cancel(false);
        }
    }

    private void fire(String id, Object object, boolean oneShot) {
        if (oneShot) {
            ACTIVE.remove(id);
        }
        if (ManagedObject.isEmpty(this)) {
            cancel(id);
            return;
        }
        try {
            new Transaction("timer " + id) {
                @Override
                protected void run() {
                    timerNotify(id, object);
                }
            }.execute();
        } catch (RuntimeException e) {
            org.slf4j.LoggerFactory.getLogger(TimerNotifier.class).warn("timer {} failed", id, e);
        }
    }
}
