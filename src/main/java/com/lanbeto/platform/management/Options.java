/*
 * Reads name=value command-line arguments into discovery and direct-connection settings, keeping
 * the defaults for any that are not given. Names match case-insensitively and values are kept as
 * typed. The last occurrence of a name wins. Arguments without '=' or with unknown names are
 * skipped for the caller to handle. The getters return the stored values, except the millisecond
 * timeout, which Connection uses as its connect limit.
 */
package com.lanbeto.platform.management;

import java.util.List;

import com.tibco.ep.dtm.runtime.RuntimeConstants;

/**
 * Command-line options of an administration tool that reaches nodes: by service name through
 * discovery ({@code servicename=}, {@code discoveryhosts=}, {@code discoveryport=},
 * {@code timeout=} seconds), or directly ({@code hostname=}, {@code adminport=}).
 */
class Options
{
    static final int DEFAULT_DISCOVERY_TIMEOUT_SECONDS = 1;

    private String m_serviceName;
    private String m_hostName = "localhost";
    /**
     * Stays 0 when no adminport= argument is given.
     */
    private int m_adminPort;
    /**
     * A system property overrides the library's default port, and a discoveryport= argument
     * overrides both.
     */
    private int m_discoveryPort = Integer.getInteger("com.tibco.ep.dtm.discovery.port", RuntimeConstants.DEFAULT_DISCOVERY_PORT);
    private String m_discoveryHosts = "";
    private long m_discoveryTimeoutSeconds = DEFAULT_DISCOVERY_TIMEOUT_SECONDS;

    /**
     * @param args name=value arguments; other arguments are left to the caller
     * @throws IllegalArgumentException for a bad number
     */
    Options(List<String> args)
    {
        for (String a : args)
        {
            int eq = a.indexOf('=');
            if (eq < 0)
            {
                continue;
            }
            // Locale.ROOT makes "ServiceName" match "servicename" whatever the default locale is.
            String name = a.substring(0, eq).toLowerCase(java.util.Locale.ROOT);
            // The value is everything after the first '=', so "servicename=a=b" gives "a=b".
            String value = a.substring(eq + 1);
            switch (name)
            {
                case "servicename":
                    m_serviceName = value;
                    break;
                case "hostname":
                    m_hostName = value;
                    break;
                case "adminport":
                    // A non-number such as "abc" throws NumberFormatException, which is an
                    // IllegalArgumentException.
                    m_adminPort = Integer.parseInt(value);
                    break;
                case "discoveryport":
                    m_discoveryPort = Integer.parseInt(value);
                    break;
                case "discoveryhosts":
                    m_discoveryHosts = value;
                    break;
                case "timeout":
                    m_discoveryTimeoutSeconds = Long.parseLong(value);
                    break;
                default:
                    break;
            }
        }
    }

    String getServiceName()
    {
        return m_serviceName;
    }

    String getHostName()
    {
        return m_hostName;
    }

    int getAdminPort()
    {
        return m_adminPort;
    }

    int getDiscoveryPort()
    {
        return m_discoveryPort;
    }

    /**
     * @return comma-separated hosts to ask, "" for broadcast
     */
    String getDiscoveryHosts()
    {
        return m_discoveryHosts;
    }

    long getDiscoveryTimeoutSeconds()
    {
        return m_discoveryTimeoutSeconds;
    }

    long getDiscoveryTimeoutMilliseconds()
    {
        // timeout=3 gives 3000. The product is computed in long.
        return m_discoveryTimeoutSeconds * 1000;
    }
}
