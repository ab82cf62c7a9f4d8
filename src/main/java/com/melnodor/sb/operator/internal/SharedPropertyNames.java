package com.melnodor.sb.operator.internal;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameter names that the server-to-server adapters accept both as adapter properties and, in
 * another spelling, as parameters of a container connection URI.
 */
public abstract class SharedPropertyNames {
    private final Map<String, String> alternateNames = new LinkedHashMap<String, String>();

    protected SharedPropertyNames(String... uriNameThenPropertyName) {
        for (int i = 0; i + 1 < uriNameThenPropertyName.length; i += 2) {
            alternateNames.put(uriNameThenPropertyName[i], uriNameThenPropertyName[i + 1]);
        }
    }

    /** @return the URI parameter names */
    public Collection<String> getAlternateNames() {
        return Collections.unmodifiableSet(alternateNames.keySet());
    }

    /** @return the adapter property name for each URI parameter name */
    public Map<String, String> getAlternateNameMap() {
        return Collections.unmodifiableMap(alternateNames);
    }

    /** The input adapter: subscribes to a stream of an upstream server. */
    public static class SBD2SBDInput extends SharedPropertyNames {
        public SBD2SBDInput() {
            super("reconnect-interval", "ReconnectInterval",
                  "enable-reconnect", "EnableReconnect",
                  "log-level", "LogLevel");
        }
    }

    /** The output adapter: enqueues to a stream of a downstream server. */
    public static class SBD2SBDOutput extends SharedPropertyNames {
        public SBD2SBDOutput() {
            super("reconnect-interval", "ReconnectInterval",
                  "enable-reconnect", "EnableReconnect",
                  "buffer-size", "BufferSize",
                  "flush-interval", "FlushInterval",
                  "log-level", "LogLevel");
        }
    }
}
