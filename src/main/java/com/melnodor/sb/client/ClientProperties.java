/*
 * Holds tuning values read once from system properties when the class is initialised. Changing a
 * property later has no effect on an already loaded class. Integer.getInteger and Long.getLong
 * fall back to the default when a value does not parse as a number. Boolean.parseBoolean gives
 * false for any value other than "true" in any case.
 */
package com.melnodor.sb.client;

/**
 * System properties read by the client library and by the server's network layer.
 */
public class ClientProperties {
    /** Disable Nagle's algorithm on client and server sockets (streambase.tcp-nodelay, default true). */
    public static final boolean TCP_NODELAY = Boolean.parseBoolean(System.getProperty("streambase.tcp-nodelay", "true"));

    /** Default size of the client's enqueue buffer in tuples per stream when buffering is on. */
    public static final int DEFAULT_BUFFER_SIZE = Integer.getInteger("streambase.client.buffer-size", 100);

    /** Flush interval of the client's enqueue buffer in milliseconds. */
    public static final long DEFAULT_FLUSH_INTERVAL = Long.getLong("streambase.client.flush-interval", 250);

    /** Connect timeout of the client socket in milliseconds. */
    public static final int CONNECT_TIMEOUT = Integer.getInteger("streambase.client.connect-timeout", 30000);

    /**
     * Holds only constants, so it is never instantiated.
     */
    private ClientProperties() {
    }

    /**
     * Logging switches, read at initialisation of this nested class like the outer constants.
     */
    public static class Logging {
        /**
         * Level at which operators' parameters are dumped when they start
         * (streambase.log.dump-operator-parameters): 0 off, 1 error, 2 warn, 3 notice.
         */
        public static final int DUMP_OPERATOR_PARAMETERS_LOG_LEVEL = Integer.getInteger("streambase.log.dump-operator-parameters", 0);

        private Logging() {
        }
    }
}
