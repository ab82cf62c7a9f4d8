/*
 * Single shared instance that validates and normalises a level name, remembers it per logger, and
 * pushes it to both logging back ends. The SLF4J simple binding receives it as a system property,
 * and the matching Log4j logger has its level set directly. For the root logger, the default-level
 * property and the Log4j root logger are used instead of named ones.
 */
package com.tibco.ep.dtm.logging;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Controls the log levels of the engine's loggers, and names the engine's logging files.
 * Levels set here apply to the SLF4J simple binding (for loggers created afterwards) and to
 * Log4j 1.x loggers.
 */
public final class LoggingManager
{
    private static final LoggingManager MANAGER = new LoggingManager();
    private static final String SIMPLE_LOGGER_PREFIX = "org.slf4j.simpleLogger.log.";
    private static final String[] LEVELS = {"TRACE", "DEBUG", "INFO", "WARN", "ERROR", "OFF"};

    /**
     * Levels last set, keyed by logger name, with the root kept under "ROOT"; a concurrent map
     * lets threads set and read levels at the same time.
     */
    private final Map<String, String> m_levels = new ConcurrentHashMap<>();

    private LoggingManager()
    {
    }

    public static LoggingManager getManager()
    {
        return MANAGER;
    }

    /**
     * Sets the level of a logger.
     *
     * @param scope reserved for a scope of the change (null: this engine)
     * @param loggerName logger name ("ROOT" or "" for the root logger)
     * @param level TRACE, DEBUG, INFO, WARN (or WARNING), ERROR or OFF, in any case
     * @throws IllegalArgumentException for an unknown level
     */
    public void setLogLevel(Object scope, String loggerName, String level)
    {
        // Normalises the input, so " warning " becomes "WARN"; a null level becomes empty and is
        // rejected below as unknown.
        String l = level == null ? "" : level.trim().toUpperCase(Locale.ROOT);
        if ("WARNING".equals(l))
        {
            l = "WARN";
        }
        boolean known = false;
        for (String s : LEVELS)
        {
            known |= s.equals(l);
        }
        if (!known)
        {
            throw new IllegalArgumentException("unknown log level " + level);
        }
        // A null name, an empty name or "root" in any case all select the root logger, whose level
        // is stored under "ROOT"; getLogLevel finds the root's level only by that exact key.
        boolean root = loggerName == null || loggerName.isEmpty() || "ROOT".equalsIgnoreCase(loggerName);
        m_levels.put(root ? "ROOT" : loggerName, l);
        if (root)
        {
            System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", l.toLowerCase(Locale.ROOT));
            org.apache.log4j.Logger.getRootLogger().setLevel(org.apache.log4j.Level.toLevel(l));
        }
        else
        {
            System.setProperty(SIMPLE_LOGGER_PREFIX + loggerName, l.toLowerCase(Locale.ROOT));
            org.apache.log4j.Logger.getLogger(loggerName).setLevel(org.apache.log4j.Level.toLevel(l));
        }
    }

    /**
     * @return the level last set for a logger, or null
     */
    public String getLogLevel(String loggerName)
    {
        return m_levels.get(loggerName);
    }

    /**
     * Makes an engine name usable as a file or directory name: every character other than a
     * letter, digit, '.', '-' or '_' becomes '_'. For example "app::engine 1" gives "app__engine_1".
     */
    public static String sanitizeEngineName(String engineName)
    {
        // A null engine name throws NullPointerException.
        return engineName.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
