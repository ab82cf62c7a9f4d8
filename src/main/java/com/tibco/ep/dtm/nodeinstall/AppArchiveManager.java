/*
 * Loads every configuration of an application archive in one pass. initAndLoadConfigs reads the
 * substitution variables once, opens the archive as a zip, and parses each ".conf" entry through a
 * SubstitutingReader, keeping all results in entry order. The single config holding the
 * application definition path is also returned separately inside an AppArchiveInfo.
 */
package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.tibco.ep.dtm.configuration.hocon.util.SubstitutingReader;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads an application archive (a zip or jar): every ".conf" entry is a HOCON configuration,
 * read with the substitution variables; the one with an {@code ApplicationDefinition} is the
 * application definition.
 */
class AppArchiveManager
{
    static final String APPLICATION_DEFINITION_PATH = "configuration.ApplicationDefinition";

    private final AppFileSystemParams m_params;

    AppArchiveManager(AppFileSystemParams params)
    {
        m_params = params;
    }

    /**
     * @throws ValidationException if the archive has two application definitions
     * @throws ConfigException if a configuration is not valid HOCON
     * @throws IOException if the archive cannot be read
     */
    AppArchiveInfo initAndLoadConfigs() throws ValidationException, ConfigException, IOException
    {
        Properties substitutions = m_params.getSubstitutionProperties();
        List<Config> configurations = new ArrayList<>();
        Config appDefinition = null;
        // The archive and each entry reader are closed by try-with-resources, also when parsing or
        // validation throws.
        try (ZipFile zip = new ZipFile(m_params.getApplicationFile().toFile()))
        {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); )
            {
                ZipEntry entry = e.nextElement();
                // The suffix test is case-sensitive, so an entry such as "app.CONF" is skipped.
                if (entry.isDirectory() || !entry.getName().endsWith(".conf"))
                {
                    continue;
                }
                // Names the source for SubstitutingReader as the archive path, "!", then the entry
                // name, for example "app.zip!conf/app.conf".
                String desc = m_params.getApplicationFile() + "!" + entry.getName();
                try (Reader r = new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8);
                    SubstitutingReader sr = new SubstitutingReader(r, substitutions, desc))
                {
                    Config c = ConfigUtils.parseReader(sr);
                    configurations.add(c);
                    // The definition config stays in the configurations list as well. A second
                    // definition fails the whole load, so at most one is ever kept.
                    if (c.hasPath(APPLICATION_DEFINITION_PATH))
                    {
                        if (appDefinition != null)
                        {
                            throw new ValidationException("application archive " + m_params.getApplicationFile()
                                + " has more than one application definition");
                        }
                        appDefinition = c;
                    }
                }
            }
        }
        return new AppArchiveInfo(configurations, appDefinition);
    }
}
