/*
 * Loads the list of configurations an engine applies by default and answers whether a given
 * configuration is in it. The constructor reads the listing once into a set; isEmpty and hasConfig
 * only query that set and never read the file again.
 */
package com.tibco.ep.dtm.configuration.hocon.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

/**
 * The configurations that are applied by default to one engine, as listed in the engine data
 * area (file {@value #FILE_NAME}, one configuration a line: {@code type:name:version}; blank lines
 * and lines starting with '#' are ignored).
 */
public class DefaultEngineAffinityInfo
{
    /** Name of the listing in the engine data area. */
    public static final String FILE_NAME = "default-engine-affinity.txt";

    /**
     * Holds each listed line after trimming, in the type:name:version form that hasConfig builds.
     */
    private final Set<String> configs = new HashSet<>();

    /**
     * Reads the listing of an engine.
     *
     * @param engineDataArea the engine data area folder
     * @throws IOException if the listing exists but cannot be read
     */
    public DefaultEngineAffinityInfo(Path engineDataArea) throws IOException
    {
        BasicUtils.assertNotNull("engineDataArea", engineDataArea);
        Path file = engineDataArea.resolve(FILE_NAME);
        // A missing listing, or a path that is not a regular file, leaves the set empty without an
        // error.
        if (Files.isRegularFile(file))
        {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8))
            {
                // Trimming lets lines be indented; duplicate lines collapse into one entry in the
                // set.
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#"))
                {
                    configs.add(line);
                }
            }
        }
    }

    /** @return true if no configuration is listed */
    public boolean isEmpty()
    {
        return configs.isEmpty();
    }

    /**
     * @param name    configuration name
     * @param type    configuration type
     * @param version configuration version
     * @return true if this configuration is listed
     */
    public boolean hasConfig(String name, String type, String version)
    {
        // The key puts type first although the parameters start with name: hasConfig("app",
        // "myType", "1.0") looks up myType:app:1.0, and the match is exact and case-sensitive.
        return configs.contains(type + ":" + name + ":" + version);
    }
}
