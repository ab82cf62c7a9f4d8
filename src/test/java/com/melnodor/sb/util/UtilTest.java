/*
 * Checks Util's string and identifier quoting, how Path splits and validates dotted names, typed
 * system-property reads with defaults, and how BlockingQueue behaves once closed.
 */
package com.melnodor.sb.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.melnodor.sb.StreamBaseException;

class UtilTest {

    @Test
    void quoteAndExoticIdentifiersRoundTrip() {
        String odd = "a \"b\"\\c\nd";
        // quote must escape the quote, backslash and newline so that unquote returns the exact
        // input.
        assertEquals(odd, Util.unquote(Util.quote(odd)));
        assertEquals("#\"my field\"", Util.wrapExoticIdentifier("my field"));
        assertEquals("my field", Util.unwrapExoticIdentifier("#\"my field\""));
        assertEquals("plain", Util.unwrapExoticIdentifier("plain"));
        // The invalid ! becomes an underscore and the leading digit gets an underscore prefix, so
        // "9lives!" becomes "_9lives_".
        assertEquals("_9lives_", Util.forceValidIdentifier("9lives!"));
        assertTrue(Util.isValidIdentifier("_x1"));
        assertFalse(Util.isValidIdentifier("1x"));
    }

    @Test
    void pathsSplitAtDotsButNotInsideQuotedNames() throws Exception {
        // The two arguments are joined with a dot, but the dot inside #"a.b" is not a separator,
        // giving three components.
        Path p = new Path("default", "mod.#\"a.b\"");
        assertEquals(Arrays.asList("default", "mod", "#\"a.b\""), p.getComponents());
        assertEquals("default", p.getFirstComponent());
        assertEquals(new Path("mod.#\"a.b\""), p.getAllButFirstComponent());
        assertEquals("default.mod.x", new Path("default.mod").child("x").toString());
        new Path("a.b").validate();
        // An empty component between two dots fails validate.
        assertThrows(StreamBaseException.class, () -> new Path("a..b").validate());
    }

    @Test
    void systemPropertiesFallBackOnBadValues() {
        System.setProperty("core-util.test.int", "12x");
        System.setProperty("core-util.test.bool", "");
        try {
            // "12x" is not an int, so the default 7 comes back; an empty boolean property counts
            // as true rather than falling back to false.
            assertEquals(7, Util.getIntSystemProperty("core-util.test.int", 7));
            assertTrue(Util.getBooleanSystemProperty("core-util.test.bool", false));
            assertEquals(3L, Util.getLongSystemProperty("core-util.test.missing", 3L));
        } finally {
            System.clearProperty("core-util.test.int");
            System.clearProperty("core-util.test.bool");
        }
    }

    @Test
    void closedQueueRefusesPushesButDrainsWhatItHolds() throws Exception {
        BlockingQueue<String> q = new BlockingQueue<String>();
        q.push("b");
        // pushFirst puts "a" ahead of "b". After close, push returns false, but pops still hand
        // out held items and then return null once empty.
        q.pushFirst("a");
        q.close();
        assertFalse(q.push("c"));
        assertEquals("a", q.pop());
        assertEquals("b", q.pop(10));
        assertEquals(null, q.pop());
    }
}
