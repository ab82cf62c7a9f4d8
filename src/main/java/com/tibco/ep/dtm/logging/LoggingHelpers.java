/*
 * Static helpers that turn an exception and its cause chain into readable text and write it to a
 * given logger, plus a fixed logger for audit records. debug and warn both build their text with
 * throwableToString, including the causes. The full stack trace is attached only when the logger
 * has debug enabled.
 */
package com.tibco.ep.dtm.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers to log exceptions and audit records.
 */
public final class LoggingHelpers
{
    private static final Logger AUDIT_LOGGER = LoggerFactory.getLogger(LoggingCategories.DTM.Audit.toString());

    private LoggingHelpers()
    {
    }

    /**
     * Logs an exception at debug level, with its stack trace, if debug is on.
     */
    public static void debug(Logger logger, Throwable t)
    {
        // Checked first so that the message text is not built when debug output would be dropped.
        if (logger.isDebugEnabled())
        {
            logger.debug(throwableToString(t, true, null), t);
        }
    }

    /**
     * Logs an exception's messages at warning level (the stack trace only at debug level).
     */
    public static void warn(Logger logger, Throwable t)
    {
        if (logger.isDebugEnabled())
        {
            logger.warn(throwableToString(t, true, null), t);
        }
        else
        {
            logger.warn(throwableToString(t, true, null));
        }
    }

    /**
     * Writes an audit record (security-relevant actions such as logins and administration commands).
     */
    public static void audit(String message)
    {
        AUDIT_LOGGER.info(message);
    }

    /**
     * Renders an exception's message for a user.
     *
     * @param t the exception
     * @param includeCauses if true, the messages of the causes follow, each on its own line
     * @param prefix text put before each cause's message; null for "Caused by: "
     * @return the message text (the exception class name when it has no message)
     */
    public static String throwableToString(Throwable t, boolean includeCauses, String prefix)
    {
        if (t == null)
        {
            return "";
        }
        StringBuilder sb = new StringBuilder(message(t));
        if (includeCauses)
        {
            String p = prefix == null ? "Caused by: " : prefix;
            Throwable seen = t;
            // Walks the cause chain, stopping at its end or at an exception that is its own cause.
            // For example, an IOException "disk full" caused by an IllegalStateException without a
            // message gives "disk full", a line separator, then "Caused by:
            // java.lang.IllegalStateException".
            for (Throwable c = t.getCause(); c != null && c != seen; seen = c, c = c.getCause())
            {
                sb.append(System.lineSeparator()).append(p).append(message(c));
            }
        }
        return sb.toString();
    }

    private static String message(Throwable t)
    {
        String m = t.getLocalizedMessage();
        // Falls back to the class name when the message is null or empty, so no line of the output
        // is ever blank.
        return m == null || m.isEmpty() ? t.getClass().getName() : m;
    }
}
