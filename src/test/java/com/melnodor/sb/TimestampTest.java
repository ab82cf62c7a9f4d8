/*
 * Tests how Timestamp parses text, round-trips through its text and long forms, and does
 * arithmetic. Each value has a type, absolute or interval, and that type decides which parse
 * results, operations and exceptions apply. The expected millisecond counts are traced from the
 * literals in each test.
 */
package com.melnodor.sb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class TimestampTest {

    @Test
    void parsesAbsoluteTimesInTheirZone() throws Exception {
        Timestamp utc = Timestamp.fromString("2024-02-29 13:45:10.250+0000");
        assertEquals(1709214310250L, utc.toMsecs());
        // This names the same instant as the first string. It uses a T separator and a +01:00
        // offset, and its two-digit fraction .25 means 250 ms.
        assertEquals(utc, Timestamp.fromString("2024-02-29T14:45:10.25+01:00"));
        // A Z suffix means UTC. With no fraction, the value is 250 ms below the first one.
        assertEquals(utc.toMsecs() - 250, Timestamp.fromString("2024-02-29 13:45:10Z").toMsecs());
        // A date alone, parsed with an explicit GMT zone, gives midnight of that day and an
        // absolute value.
        Timestamp day = Timestamp.fromString("2024-03-01", TimeZone.getTimeZone("GMT"));
        assertEquals(1709251200000L, day.toMsecs());
        assertTrue(day.isAbsolute());
        // A day that only leap years have, given in a year without one, fails with TupleException,
        // and so does text that is not a time.
        assertThrows(TupleException.class, () -> Timestamp.fromString("2023-02-29 00:00:00"));
        assertThrows(TupleException.class, () -> Timestamp.fromString("yesterday"));
    }

    @Test
    void textFormRoundTrips() throws Exception {
        Timestamp t = Timestamp.msecs(Timestamp.ABSOLUTE, 1700000000123L);
        assertEquals(t, Timestamp.fromString(t.toString()));
        // The minus sign applies to the whole interval: 86,400,000 + 7,200,000 + 500 = 93,600,500
        // ms, negated.
        Timestamp i = Timestamp.fromString("-1 day 02:00:00.5");
        assertEquals(-(86400000L + 7200000L + 500L), i.toMsecs());
        assertTrue(i.isInterval());
        assertEquals(i, Timestamp.fromString(i.toString()));
        // A bare number is read as seconds: 1.5 becomes 1500 ms.
        assertEquals(1500, Timestamp.fromString("1.5").toMsecs());
    }

    @Test
    void intervalArithmeticFollowsTheTypes() {
        Timestamp t = Timestamp.msecs(Timestamp.ABSOLUTE, 10_000);
        Timestamp hour = Timestamp.secs(Timestamp.INTERVAL, 3600);
        // Absolute plus interval stays absolute: 10,000 + 3,600,000 = 3,610,000 ms.
        Timestamp later = t.add(hour);
        assertTrue(later.isAbsolute());
        assertEquals(3_610_000, later.toMsecs());
        // Subtracting two absolute times gives an interval, here exactly the hour that was added.
        Timestamp diff = later.subtract(t);
        assertTrue(diff.isInterval());
        assertEquals(hour, diff);
        assertEquals(t, later.subtract(hour));
        assertEquals(1_800_000, hour.divide(2).toMsecs());
        // Dividing by a number keeps an interval (3,600,000 / 2 = 1,800,000). Dividing an interval
        // by an interval gives a plain double: 7200 s / 1800 s = 4.0.
        assertEquals(4.0, hour.multiply(2).divide(Timestamp.secs(Timestamp.INTERVAL, 1800)));
        // Adding two absolute times, subtracting an absolute time from an interval, and
        // multiplying an absolute time are all refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> t.add(later));
        assertThrows(IllegalArgumentException.class, () -> hour.subtract(t));
        assertThrows(IllegalArgumentException.class, () -> t.multiply(2));
    }

    @Test
    void longFormKeepsTypeAndSign() {
        // Both type codes are tried with a negative value, plus one large positive value. The
        // single long from getValue must carry the type and the sign, since the static getType,
        // toMsecs and setValue recover the whole value from it.
        for (Timestamp t : new Timestamp[] { Timestamp.msecs(0, -5), Timestamp.msecs(1, -5), Timestamp.msecs(1, 123456789L) }) {
            long v = t.getValue();
            assertEquals(t.getType(), Timestamp.getType(v));
            assertEquals(t.toMsecs(), Timestamp.toMsecs(v));
            assertEquals(t, Timestamp.setValue(v));
        }
    }
}
