/*
 * Converts between CreatorInfo and the engine control settings file. parseKDSFile reads the file
 * into a CreatorInfo, starting from the same defaults the class declares. create validates a
 * CreatorInfo and writes it back out. Because list entries are written with indexes counting up
 * from 0, and read until the first missing index, a file written by create reads back with the
 * same lists. The instance keeps a reference to its CreatorInfo and reads it only when create
 * runs, so any change to the info before that call is written.
 */
package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Writes the engine control settings file (KDS) of a Java engine: JVM scheduling, shutdown timer,
 * JVM arguments, system properties and external library and class paths. The file is in
 * properties format: {@code jvmSchedulerPolicy}, {@code jvmSchedulerPriority},
 * {@code shutdownTimerSeconds}, and numbered ({@code jvmArg.0}, ...) or named
 * ({@code systemProperty.NAME}) entries.
 */
public class JavaEngineConfigCreator
{
    /**
     * Scalar keys are used as they stand; the names ending in a dot are prefixes, completed by a
     * list index or a property name.
     */
    static final String KDS_FILE_NAME = "engine.kds";
    static final String SCHEDULER_POLICY = "jvmSchedulerPolicy";
    static final String SCHEDULER_PRIORITY = "jvmSchedulerPriority";
    static final String SHUTDOWN_TIMER = "shutdownTimerSeconds";
    static final String JVM_ARG = "jvmArg.";
    static final String SYSTEM_PROPERTY = "systemProperty.";
    static final String NATIVE_LIBRARY_PATH = "externalNativeLibraryPath.";
    static final String CLASS_PATH = "externalClassPath.";

    /** The settings of the file. */
    public static class CreatorInfo
    {
        /**
         * These defaults match the fallbacks parseKDSFile uses for missing keys, so a file without
         * these keys reads back as a fresh CreatorInfo.
         */
        public String jvmSchedulerPolicy = "SCHED_OTHER";
        public int jvmSchedulerPriority = 0;
        public int shutdownTimerSeconds = 60;
        public List<String> jvmArgs = new ArrayList<>();
        public Map<String, String> systemProperties = new LinkedHashMap<>();
        public List<String> externalNativeLibraryPath = new ArrayList<>();
        public List<String> externalClassPath = new ArrayList<>();
    }

    private final CreatorInfo m_info;

    protected JavaEngineConfigCreator(CreatorInfo info)
    {
        m_info = info;
    }

    /**
     * @return the KDS file in an engine's data area
     */
    public static Path getKDSFilePath(Path engineDataArea)
    {
        return engineDataArea.resolve(KDS_FILE_NAME);
    }

    /**
     * Reads a KDS file.
     *
     * @throws IOException if it cannot be read or has a bad number
     */
    public static CreatorInfo parseKDSFile(Path kdsFile) throws IOException
    {
        if (!Files.exists(kdsFile))
        {
            // A missing file is not an error; the caller gets a fresh CreatorInfo holding only the
            // defaults.
            return new CreatorInfo(); // an engine not configured yet has the defaults
        }
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(kdsFile))
        {
            p.load(in);
        }
        CreatorInfo info = new CreatorInfo();
        try
        {
            info.jvmSchedulerPolicy = p.getProperty(SCHEDULER_POLICY, info.jvmSchedulerPolicy);
            // Missing keys fall back to "0" and "60". Text such as "abc" makes parseInt throw, and
            // that failure is rethrown below as IOException.
            info.jvmSchedulerPriority = Integer.parseInt(p.getProperty(SCHEDULER_PRIORITY, "0"));
            info.shutdownTimerSeconds = Integer.parseInt(p.getProperty(SHUTDOWN_TIMER, "60"));
        }
        catch (NumberFormatException e)
        {
            throw new IOException("bad number in " + kdsFile + ": " + e.getMessage(), e);
        }
        info.jvmArgs.addAll(list(p, JVM_ARG));
        info.externalNativeLibraryPath.addAll(list(p, NATIVE_LIBRARY_PATH));
        info.externalClassPath.addAll(list(p, CLASS_PATH));
        // Properties keeps no order, so the names are sorted first. systemProperties therefore
        // ends up in alphabetical key order: systemProperty.b and systemProperty.a load as a, then
        // b.
        for (String name : new java.util.TreeSet<>(p.stringPropertyNames()))
        {
            if (name.startsWith(SYSTEM_PROPERTY))
            {
                // Only the part after the prefix becomes the key, so systemProperty.user.home is
                // stored as user.home.
                info.systemProperties.put(name.substring(SYSTEM_PROPERTY.length()), p.getProperty(name));
            }
        }
        return info;
    }

    private static List<String> list(Properties p, String prefix)
    {
        List<String> ret = new ArrayList<>();
        // Reading stops at the first missing index. With jvmArg.0, jvmArg.1 and jvmArg.3 present,
        // only two arguments are returned and jvmArg.3 is ignored.
        for (int i = 0; p.getProperty(prefix + i) != null; i++)
        {
            ret.add(p.getProperty(prefix + i));
        }
        return ret;
    }

    /**
     * Checks the settings and writes the file.
     *
     * @throws ValidationException if a setting is out of range
     * @throws IOException if the file cannot be written
     */
    public void create(Path kdsFile) throws IOException, ValidationException
    {
        // The policy is compared in upper case (Locale.ROOT), so "sched_fifo" passes and is
        // written as SCHED_FIFO. A null policy becomes "" and fails the check, and the message
        // then shows the original value.
        String policy = m_info.jvmSchedulerPolicy == null ? "" : m_info.jvmSchedulerPolicy.toUpperCase(Locale.ROOT);
        if (!policy.equals("SCHED_OTHER") && !policy.equals("SCHED_FIFO") && !policy.equals("SCHED_RR"))
        {
            throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.KDS_BAD_VALUE, SCHEDULER_POLICY,
                m_info.jvmSchedulerPolicy));
        }
        // Only a negative timer is rejected; zero is accepted and written as 0.
        if (m_info.shutdownTimerSeconds < 0)
        {
            throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.KDS_BAD_VALUE, SHUTDOWN_TIMER,
                m_info.shutdownTimerSeconds));
        }
        Properties p = new Properties();
        p.setProperty(SCHEDULER_POLICY, policy);
        p.setProperty(SCHEDULER_PRIORITY, Integer.toString(m_info.jvmSchedulerPriority));
        p.setProperty(SHUTDOWN_TIMER, Integer.toString(m_info.shutdownTimerSeconds));
        // Indexes start at 0 with no gaps, which is the layout list needs to read the entries
        // back.
        for (int i = 0; i < m_info.jvmArgs.size(); i++)
        {
            p.setProperty(JVM_ARG + i, m_info.jvmArgs.get(i));
        }
        for (Map.Entry<String, String> e : m_info.systemProperties.entrySet())
        {
            p.setProperty(SYSTEM_PROPERTY + e.getKey(), e.getValue());
        }
        for (int i = 0; i < m_info.externalNativeLibraryPath.size(); i++)
        {
            p.setProperty(NATIVE_LIBRARY_PATH + i, m_info.externalNativeLibraryPath.get(i));
        }
        for (int i = 0; i < m_info.externalClassPath.size(); i++)
        {
            p.setProperty(CLASS_PATH + i, m_info.externalClassPath.get(i));
        }
        // newOutputStream with no options creates the file or truncates an existing one, so the
        // old settings are replaced entirely. The target directory must already exist.
        try (OutputStream out = Files.newOutputStream(kdsFile))
        {
            // Properties.store writes the comment line and a timestamp line ahead of the keys, and
            // escapes special characters.
            p.store(out, "engine control settings");
        }
    }
}
