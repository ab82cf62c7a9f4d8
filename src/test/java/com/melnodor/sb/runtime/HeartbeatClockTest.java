/*
 * Tests HeartbeatClock with period 10 and slack 5, recording each beat time it emits. beforeData
 * drives beats from data time, and onClock drives them from the module's clock, which must be past
 * a beat plus the slack. Both methods advance one shared record of the last beat sent.
 */
package com.melnodor.sb.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Heartbeats fall on the multiples of the period: data time triggers the ones it passes (never
 * twice, never backwards), the module's clock triggers them only after the slack.
 */
public class HeartbeatClockTest {
    private final List<Long> beats = new ArrayList<Long>();
    /**
     * Period 10, slack 5; each beat time is appended to beats.
     */
    private final HeartbeatClock clock = new HeartbeatClock(10, 5, beats::add);

    @Test
    public void dataTimeSendsTheBeatsItPassesInOrder() throws Exception {
        clock.beforeData(3);          // first time: only the phase
        assertEquals(List.of(), beats);
        // From 3 to 25, the multiples 10 and 20 are passed and sent in order.
        clock.beforeData(25);
        assertEquals(List.of(10L, 20L), beats);
        clock.beforeData(20);         // late data: no beat goes backwards or repeats
        clock.beforeData(30);
        assertEquals(List.of(10L, 20L, 30L), beats);
    }

    @Test
    public void theClockWaitsForTheSlack() throws Exception {
        // 12 sets the phase and has passed 10; the following onClock calls decide when 20 and
        // later beats are due.
        clock.beforeData(12);
        clock.onClock(24);            // 20 is due at 25 (20 + slack 5)
        assertEquals(List.of(), beats);
        clock.onClock(25);
        assertEquals(List.of(20L), beats);
        clock.onClock(47);            // 30 is due (35 passed); 40 is due only at 45 ... passed too
        assertEquals(List.of(20L, 30L, 40L), beats);
        clock.beforeData(41);         // already sent
        assertEquals(List.of(20L, 30L, 40L), beats);
    }
}
