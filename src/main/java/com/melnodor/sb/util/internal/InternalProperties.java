/*
 * Fixed settings computed once, when each nested class is initialized, from system properties,
 * environment variables and JVM facts. Changing a property after first use has no effect. The
 * nested class named System hides java.lang.System inside this file, which is why the calls are
 * fully qualified. StreamBase derives every install directory from HOME unless a property
 * overrides that directory.
 */
package com.melnodor.sb.util.internal;

import java.io.File;

import com.melnodor.sb.util.Util;

/**
 * Settings read once from system properties and the environment, for the server's internals.
 */
public final class InternalProperties {

    private InternalProperties() {
    }

    /** Facts of the JVM and the machine, and JVM-level switches of the Java operator runtime. */
    public static final class System {
        private System() {
        }

        public static final String JAVA_HOME = java.lang.System.getProperty("java.home");

        /**
         * The "" default keeps this non-null.
         */
        public static final String CLASS_PATH = java.lang.System.getProperty("java.class.path", "");

        /**
         * For example, "Windows Server" gives true; a missing os.name gives "" and so false.
         */
        public static final boolean IS_WINDOWS =
            java.lang.System.getProperty("os.name", "").toLowerCase().startsWith("windows");

        /** Network buffers are direct (off-heap) byte buffers. */
        public static final boolean DIRECT_BYTEBUFFERS = Util.getBooleanSystemProperty("streambase.net.direct-bytebuffers", false);

        /** Java operators send every output tuple asynchronously (through the output queue). */
        public static final boolean JAVA_SEND_ALL_ASYNC = Util.getBooleanSystemProperty("streambase.java-operator.send-all-async", false);

        /** Java operators send asynchronously when a synchronous send could deadlock. */
        public static final boolean JAVA_AVOID_DEADLOCK = Util.getBooleanSystemProperty("streambase.java-operator.avoid-deadlock", true);

        /** A warning logged by a Java operator also shows the stack trace. */
        public static final boolean JAVA_OPERATOR_STACKTRACE_ON_WARN =
            Util.getBooleanSystemProperty("streambase.java-operator.stacktrace-on-warn", false);
    }

    /** The installation's directories and server-wide switches. */
    public static final class StreamBase {
        private StreamBase() {
        }

        /** The installation directory: streambase.home, else $STREAMBASE_HOME, else the working directory. */
        public static final String HOME = home();

        /**
         * Joined with the platform separator; for example, HOME "/opt/x" gives "/opt/x/lib" on
         * Unix.
         */
        public static final String LIB_DIR = HOME + File.separator + "lib";

        /**
         * Each library directory can be overridden by its own property; otherwise it sits under
         * LIB_DIR, for example "/opt/x/lib/adapters".
         */
        public static final String ADAPTER_LIB_DIR = Util.getSystemProperty("streambase.adapter-lib-dir", LIB_DIR + File.separator + "adapters");

        public static final String OPERATOR_LIB_DIR = Util.getSystemProperty("streambase.operator-lib-dir", LIB_DIR + File.separator + "operators");

        public static final String LOG4J_LIB_DIR = Util.getSystemProperty("streambase.logging-lib-dir", LIB_DIR + File.separator + "logging");

        /**
         * The log directory defaults to HOME/logs, beside lib rather than under it.
         */
        public static final String LOG = Util.getSystemProperty("streambase.log-dir", HOME + File.separator + "logs");

        /** Queues flush at once instead of batching (lower latency, lower throughput). */
        public static final boolean LOW_LATENCY_MODE = Util.getBooleanSystemProperty("streambase.low-latency-mode", false);

        /** Errors from Java code in expressions are logged with their stack trace. */
        public static final boolean PRINT_JAVA_STACK_TRACES = Util.getBooleanSystemProperty("streambase.print-java-stack-traces", false);

        private static String home() {
            String h = Util.getSystemProperty("streambase.home");
            // A value that Util.isEmpty rejects counts as unset, so lookup falls through to the
            // next source. The working directory is last, so HOME is non-null when the JVM sets
            // user.dir.
            if (Util.isEmpty(h))
                h = java.lang.System.getenv("STREAMBASE_HOME");
            if (Util.isEmpty(h))
                h = java.lang.System.getProperty("user.dir");
            return h;
        }
    }
}
