/*
 * Turns a message pattern and its arguments into text and sends it to one slf4j logger, with every
 * public level method funnelling into the private log overloads. Those check the level first, so
 * nothing is formatted when the level is off. They then pick the throwable to attach, format the
 * text and call the matching slf4j method. Patterns go to MessageFormat, or to formatSourceCode
 * when MessageFormat rejects them.
 */
package com.melnodor.sb.util;

import java.text.MessageFormat;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Formats messages with MessageFormat (patterns usually come from the callers' message bundles)
 * and logs them through slf4j on the logger "com.melnodor.sb". Levels: error, warn, notice and info
 * (both INFO), debug, debug2 (TRACE). Each level's no-argument form tells whether it is enabled.
 */
public final class Msg {

    private static final Logger LOG = LoggerFactory.getLogger("com.melnodor.sb");

    private Msg() {
    }

    /**
     * Formats the pattern with MessageFormat. Without arguments the pattern is returned as is (so a
     * message holding quotes or braces is not mangled).
     */
    public static String format(String pattern) {
        // A call with only a pattern picks this overload over the varargs one, so quotes and
        // braces reach the log unchanged.
        return pattern;
    }

    public static String format(String pattern, Object... args) {
        String p = pattern;
        if (p == null)
            return null;
        // Null or empty arguments also skip MessageFormat, so a pattern like "it's {x}" is printed
        // exactly as given.
        if (args == null || args.length == 0)
            return p;
        try {
            // Locale.ROOT keeps the host's locale out of number and date formatting. Example: "{0}
            // of {1}" with 3 and 4 gives "3 of 4".
            return new MessageFormat(p, Locale.ROOT).format(args, new StringBuffer(), null).toString();
        } catch (IllegalArgumentException e) {
            // MessageFormat throws IllegalArgumentException for a pattern it cannot parse, such as
            // one with an unmatched brace, and the plain substitution is used instead.
            return formatSourceCode(p, args);
        }
    }

    /**
     * Substitutes {N} by the string form of argument N, with no other rules: quotes and other braces
     * are left as they are (source code holds many of them).
     */
    public static String formatSourceCode(String pattern, Object... args) {
        StringBuilder sb = new StringBuilder(pattern.length() + 16);
        int n = pattern.length();
        for (int i = 0; i < n; ++i) {
            char c = pattern.charAt(i);
            if (c == '{') {
                int close = pattern.indexOf('}', i + 1);
                // A brace is replaced only when a closing brace follows with at least one
                // character between them, all digits, naming an existing argument. Example:
                // "f({0}) {x} {}" with argument "a" gives "f(a) {x} {}", and "{5}" with one
                // argument stays as it is.
                if (close > i + 1) {
                    String idx = pattern.substring(i + 1, close);
                    if (idx.chars().allMatch(Character::isDigit)) {
                        int k = Integer.parseInt(idx);
                        if (args != null && k < args.length) {
                            sb.append(String.valueOf(args[k]));
                            // Jumping to the closing brace drops the whole {N} placeholder, and
                            // the loop increment moves past it.
                            i = close;
                            continue;
                        }
                    }
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private static String text(Object msg, Object... args) {
        if (msg instanceof Throwable)
            return String.valueOf(((Throwable) msg).getMessage());
        // String.valueOf accepts any CharSequence and turns a null message into the text "null".
        return format(String.valueOf(msg), args);
    }

    /** The throwable to log with the message: the last argument, when it is one (as slf4j does). */
    private static Throwable cause(Object[] args) {
        // Example: warn("cannot open {0}", e) formats the text with e's string form as {0}, and
        // also passes e to slf4j so its stack trace is written.
        return args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
            ? (Throwable) args[args.length - 1] : null;
    }

    private enum Level { ERROR, WARN, INFO, DEBUG, TRACE }

    private static boolean enabled(Level l) {
        switch (l) {
        case ERROR: return LOG.isErrorEnabled();
        case WARN: return LOG.isWarnEnabled();
        case INFO: return LOG.isInfoEnabled();
        case DEBUG: return LOG.isDebugEnabled();
        // TRACE is the only level that reaches this default branch.
        default: return LOG.isTraceEnabled();
        }
    }

    private static void log(Level l, Throwable t, String text) {
        switch (l) {
        case ERROR: LOG.error(text, t); break;
        case WARN: LOG.warn(text, t); break;
        case INFO: LOG.info(text, t); break;
        case DEBUG: LOG.debug(text, t); break;
        default: LOG.trace(text, t); break;
        }
    }

    private static void log(Level l, CharSequence msg, Object[] args) {
        if (enabled(l))
            log(l, cause(args), text(msg, args));
    }

    private static void log(Level l, Throwable t) {
        if (enabled(l))
            log(l, t, String.valueOf(t));
    }

    private static void log(Level l, Throwable t, CharSequence msg, Object[] args) {
        if (enabled(l))
            log(l, t, text(msg, args));
    }

    public static boolean error() {
        return enabled(Level.ERROR);
    }

    public static void error(CharSequence msg) {
        // The null argument array means no formatting and no throwable, so the message is logged
        // as it is.
        log(Level.ERROR, msg, null);
    }

    public static void error(CharSequence msg, Object... args) {
        log(Level.ERROR, msg, args);
    }

    public static void error(Throwable t) {
        log(Level.ERROR, t);
    }

    public static void error(Throwable t, CharSequence msg, Object... args) {
        log(Level.ERROR, t, msg, args);
    }

    public static boolean warn() {
        return enabled(Level.WARN);
    }

    public static void warn(CharSequence msg) {
        log(Level.WARN, msg, null);
    }

    public static void warn(CharSequence msg, Object... args) {
        log(Level.WARN, msg, args);
    }

    public static void warn(Throwable t) {
        log(Level.WARN, t);
    }

    public static void warn(Throwable t, CharSequence msg, Object... args) {
        log(Level.WARN, t, msg, args);
    }

    public static boolean notice() {
        // Notices and info both check and log at INFO, so they cannot be switched on or off apart
        // from each other.
        return enabled(Level.INFO);
    }

    /** A notice is an informational message that is always worth showing; it goes out at INFO. */
    public static void notice(CharSequence msg) {
        log(Level.INFO, msg, null);
    }

    public static void notice(CharSequence msg, Object... args) {
        log(Level.INFO, msg, args);
    }

    public static void notice(Throwable t) {
        log(Level.INFO, t);
    }

    public static void notice(Throwable t, CharSequence msg, Object... args) {
        log(Level.INFO, t, msg, args);
    }

    public static boolean info() {
        return enabled(Level.INFO);
    }

    public static void info(CharSequence msg) {
        log(Level.INFO, msg, null);
    }

    public static void info(CharSequence msg, Object... args) {
        log(Level.INFO, msg, args);
    }

    public static void info(Throwable t) {
        log(Level.INFO, t);
    }

    public static void info(Throwable t, CharSequence msg, Object... args) {
        log(Level.INFO, t, msg, args);
    }

    public static boolean debug() {
        return enabled(Level.DEBUG);
    }

    public static void debug(CharSequence msg) {
        log(Level.DEBUG, msg, null);
    }

    public static void debug(CharSequence msg, Object... args) {
        log(Level.DEBUG, msg, args);
    }

    public static void debug(Throwable t) {
        log(Level.DEBUG, t);
    }

    public static void debug(Throwable t, CharSequence msg, Object... args) {
        log(Level.DEBUG, t, msg, args);
    }

    public static boolean debug2() {
        return enabled(Level.TRACE);
    }

    /** The most detailed level (TRACE). */
    public static void debug2(CharSequence msg) {
        log(Level.TRACE, msg, null);
    }

    public static void debug2(CharSequence msg, Object... args) {
        log(Level.TRACE, msg, args);
    }

    public static void debug2(Throwable t) {
        log(Level.TRACE, t);
    }

    public static void debug2(Throwable t, CharSequence msg, Object... args) {
        log(Level.TRACE, t, msg, args);
    }

    /** Logs at DEBUG when debugOnly is set (e.g. while stopping), at WARN otherwise. */
    public static void debugOrWarn(boolean debugOnly, CharSequence msg, Object... args) {
        // Example: debugOrWarn(true, ...) is written only when DEBUG is on, and debugOrWarn(false,
        // ...) whenever WARN is on.
        log(debugOnly ? Level.DEBUG : Level.WARN, msg, args);
    }
}
