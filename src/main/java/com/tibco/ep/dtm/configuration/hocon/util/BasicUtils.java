/*
 * Collects static helpers that share no state: argument checks, HOCON key quoting, sorted map
 * copies, the node substitution variables and the platform code. getDefaultProperties and
 * getDTMOSCodes read the JVM's environment on each call, so their results depend on where they
 * run; the other helpers depend only on their arguments.
 */
package com.tibco.ep.dtm.configuration.hocon.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Small helpers shared by the HOCON parser, the schema validator and the configuration classes.
 */
public final class BasicUtils
{
    /** A HOCON key that needs no quoting: letters, digits, '-' and '_' only. */
    private static final Pattern PLAIN_KEY = Pattern.compile("[A-Za-z0-9_-]+");

    private BasicUtils()
    {
    }

    /**
     * Checks a precondition: the named argument must not be null.
     *
     * @param name  the argument name, for the message
     * @param value the argument
     * @param <T>   the argument type
     * @return the value, for chaining
     * @throws IllegalArgumentException if the value is null
     */
    public static <T> T assertNotNull(String name, T value)
    {
        if (value == null)
        {
            throw new IllegalArgumentException("Argument \"" + name + "\" must not be null");
        }
        return value;
    }

    /**
     * @param s a string, may be null
     * @return true if s is null or has no characters
     */
    public static boolean isEmpty(String s)
    {
        return s == null || s.isEmpty();
    }

    /**
     * Quotes a key for use in a HOCON path when it holds characters other than letters, digits,
     * '-' and '_' (a '.' would otherwise split the path).
     *
     * @param key the key
     * @return the key, quoted and escaped when needed
     */
    public static String quoteKey(String key)
    {
        assertNotNull("key", key);
        // The pattern must match the whole key and needs at least one character, so an empty key
        // comes back as a pair of double quotes.
        if (PLAIN_KEY.matcher(key).matches())
        {
            return key;
        }
        // Backslashes are escaped before double quotes, so the backslash added in front of a quote
        // is not escaped a second time; key a.b comes back wrapped in double quotes.
        return "\"" + key.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * @param map a map
     * @param <V> value type
     * @return a copy of the map iterating in key order, so output built from it is repeatable
     */
    public static <V> Map<String, V> predictableOrder(Map<String, V> map)
    {
        // The TreeMap sorts keys by String.compareTo, so upper-case keys come before lower-case
        // ones, and a null key throws NullPointerException.
        return new TreeMap<>(assertNotNull("map", map));
    }

    /**
     * The substitution variables every configuration may use: the node name, the node's host
     * name and the node install directory, when known.
     *
     * @param nodeName the node name, may be null
     * @return a new, modifiable set of properties
     */
    public static Properties getDefaultProperties(String nodeName)
    {
        Properties p = new Properties();
        // Without a node name, EP_NODE_NAME is left out rather than set to an empty value.
        if (nodeName != null)
        {
            p.setProperty("EP_NODE_NAME", nodeName);
        }
        try
        {
            // If the host name cannot be resolved, EP_HOST_NAME stays unset and the call still
            // succeeds.
            p.setProperty("EP_HOST_NAME", InetAddress.getLocalHost().getHostName());
        }
        catch (UnknownHostException e)
        {
            // no host name variable
        }
        String installDir = System.getProperty("com.tibco.ep.dtm.nodeInstallDirectory");
        if (installDir != null)
        {
            p.setProperty("EP_NODE_DIRECTORY", installDir);
        }
        return p;
    }

    /**
     * The operating-system codes under which per-platform settings (such as native library
     * paths) are given, for the platform this JVM runs on: {@code <os>_<arch>} with os one of
     * linux, macos, windows and arch x86_64 or aarch64.
     *
     * @return the codes, e.g. {"linux_x86_64"}
     */
    public static String[] getDTMOSCodes()
    {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        // The JVM names amd64 and arm64 are mapped to x86_64 and aarch64; any other architecture
        // is kept as reported, in lower case.
        if (arch.equals("amd64"))
        {
            arch = "x86_64";
        }
        else if (arch.equals("arm64"))
        {
            arch = "aarch64";
        }
        String osCode;
        if (os.startsWith("windows"))
        {
            osCode = "windows";
        }
        else if (os.startsWith("mac") || os.contains("darwin"))
        {
            osCode = "macos";
        }
        else
        {
            // Every operating system that is neither Windows nor macOS is treated as linux.
            osCode = "linux";
        }
        // The array always holds one code: Windows with amd64 gives windows_x86_64, and Mac OS X
        // with aarch64 gives macos_aarch64.
        return new String[] { osCode + "_" + arch };
    }
}
