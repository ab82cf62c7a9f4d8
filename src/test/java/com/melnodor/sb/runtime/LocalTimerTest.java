package com.melnodor.sb.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.sb.runtime.dtm.DtmTimer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * A timer following a controlled clock fires its tasks in the order of their due times, only
 * once the clock reaches them, repeats periodic tasks, and keeps suspended and cancelled tasks
 * from firing.
 */
public class LocalTimerTest {
    private static final long START = 1_000_000L;

    private static ModuleRunnable record(final List<String> out, final String name) {
        return () -> out.add(name);
    }

    private static void waitFor(List<String> out, int n) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (out.size() < n && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        Thread.sleep(50); // let anything that should not fire have its chance
    }

    @Test
    public void tasksFireInDueOrderByTheControlledClock() throws Exception {
        ControllableTimeService clock = new ControllableTimeService(START);
        InternalTimer timer = clock.createTimer("test");
        List<String> fired = Collections.synchronizedList(new ArrayList<String>());

        timer.scheduleOnce(record(fired, "c"), 30);
        timer.scheduleOnce(record(fired, "a"), 10);
        timer.scheduleOnceAt(record(fired, "b"), START + 20);
        timer.scheduleOnce(record(fired, "a2"), 10);
        Thread.sleep(60);
        assertTrue(fired.isEmpty(), "nothing fires before the clock moves: " + fired);

        clock.advanceBy(20, TimeUnit.MILLISECONDS);
        waitFor(fired, 3);
        assertEquals(List.of("a", "a2", "b"), new ArrayList<>(fired));

        clock.advanceBy(15, TimeUnit.MILLISECONDS);
        waitFor(fired, 4);
        assertEquals(List.of("a", "a2", "b", "c"), new ArrayList<>(fired));
        timer.cancelAll();
    }

    @Test
    public void periodicTaskRepeatsAndSuspendedOrCancelledTasksDoNotFire() throws Exception {
        ControllableTimeService clock = new ControllableTimeService(START);
        LocalTimer timer = (LocalTimer) clock.createTimer("periodic");
        List<String> fired = Collections.synchronizedList(new ArrayList<String>());

        timer.schedule(record(fired, "tick"), 10, 10);
        String suspended = timer.scheduleOnce(record(fired, "suspended"), 5);
        String cancelled = timer.scheduleOnce(record(fired, "cancelled"), 5);
        timer.suspend(suspended);
        timer.cancelTimer(cancelled);

        clock.advanceBy(35, TimeUnit.MILLISECONDS);
        waitFor(fired, 3);
        assertEquals(List.of("tick", "tick", "tick"), new ArrayList<>(fired));

        // the suspended task keeps the 5 ms it had left, so it is due with the fourth tick,
        // which was scheduled first
        timer.resume(suspended);
        clock.advanceBy(5, TimeUnit.MILLISECONDS);
        waitFor(fired, 5);
        assertEquals(List.of("tick", "tick", "tick", "tick", "suspended"), new ArrayList<>(fired));
        assertEquals(1, timer.size());
        timer.cancelAll();
        assertEquals(0, timer.size());
    }

    @Test
    public void periodicTaskSuspendedWhileRunningStopsUntilResumed() throws Exception {
        ControllableTimeService clock = new ControllableTimeService(START);
        LocalTimer timer = (LocalTimer) clock.createTimer("self-suspending");
        List<String> fired = Collections.synchronizedList(new ArrayList<String>());
        String[] id = new String[1];

        id[0] = timer.schedule(() -> {
            fired.add("tick");
            if (fired.size() == 1) {
                timer.suspend(id[0]);
            }
        }, 10, 10);
        clock.advanceBy(10, TimeUnit.MILLISECONDS);
        waitFor(fired, 1);
        clock.advanceBy(25, TimeUnit.MILLISECONDS);
        waitFor(fired, 1);
        assertEquals(List.of("tick"), new ArrayList<>(fired));

        // it kept the 10 ms that were left until its next run
        timer.resume(id[0]);
        clock.advanceBy(10, TimeUnit.MILLISECONDS);
        waitFor(fired, 2);
        assertEquals(List.of("tick", "tick"), new ArrayList<>(fired));
        timer.cancelAll();
    }

    /** A task of the timer in transactional memory due in 30 days waits, and one due in 10 ms fires. */
    @Test
    public void managedTimerTaskDueInThirtyDaysWaits() throws Exception {
        DtmTimer timer = new DtmTimer("far", "");
        List<String> fired = Collections.synchronizedList(new ArrayList<String>());
        timer.scheduleOnce(record(fired, "far"), TimeUnit.DAYS.toMillis(30));
        timer.scheduleOnceAt(record(fired, "far at"), System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30));
        timer.scheduleOnce(record(fired, "near"), 10);
        waitFor(fired, 1);
        assertEquals(List.of("near"), new ArrayList<>(fired));
        timer.cancelAll();
    }
}
