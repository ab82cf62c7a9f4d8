/*
 * Checks that StreamBaseURI parses the sb and sbs schemes into host, port, container, credentials
 * and parameters, and fills in defaults for the parts left out. It also checks that a URIException
 * is thrown for malformed strings and for parameters the caller does not allow.
 */
package com.melnodor.sb.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class StreamBaseURITest {

    @Test
    void parsesHostPortContainerCredentialsAndParameters() throws Exception {
        // Credentials come before the @ and the container follows the slash. Each ;key=value after
        // the container becomes a parameter.
        StreamBaseURI u = new StreamBaseURI("sb://admin:pw@myhost:10123/c1;sb_stream=a.b;buffer-size=10");
        assertEquals("myhost", u.getHost());
        assertEquals(10123, u.getPort());
        assertEquals("c1", u.getContainer());
        assertEquals("admin", u.getUser());
        assertEquals("pw", u.getPassword());
        assertEquals("a.b", u.getParam("sb_stream"));
        assertFalse(u.isSSL());
        // safeString must leave the password out, so the URI can be shown or logged without it.
        assertFalse(u.safeString().contains("pw"));

        // With no port or container given, the port falls back to DEFAULT_PORT and the effective
        // container to "default". The sbs scheme alone turns SSL on.
        StreamBaseURI d = new StreamBaseURI("sbs://otherhost");
        assertTrue(d.isSSL());
        assertEquals(StreamBaseURI.DEFAULT_PORT, d.getPort());
        assertEquals("default", d.getEffectiveContainer());
        // The text from toString must parse back into an equal URI.
        assertEquals(d, new StreamBaseURI(d.toString()));
    }

    @Test
    void refusesMalformedURIs() {
        assertThrows(URIException.class, () -> new StreamBaseURI("http://host"));
        assertThrows(URIException.class, () -> new StreamBaseURI("sb://host:port"));
        // 70000 is above 65535, the largest TCP port, so it is refused just like the non-numeric
        // port above.
        assertThrows(URIException.class, () -> new StreamBaseURI("sb://host:70000"));
        // A parameter without an equals sign and a value is refused.
        assertThrows(URIException.class, () -> new StreamBaseURI("sb://host;novalue"));
        // parameters are limited to the standard ones and those the caller names
        assertThrows(URIException.class, () -> new StreamBaseURI("sb://host;x=1", Collections.singleton("y")));
    }
}
