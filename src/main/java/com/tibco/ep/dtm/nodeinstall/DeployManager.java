/*
 * Builds a DeployInfo from the file-system parameters and derives the node's state path from the
 * node directory. When a deploy file is named, it is read as UTF-8 through a SubstitutingReader,
 * so the substitution properties are applied to the text before ConfigUtils parses it as HOCON.
 * When no deploy file is named, the result is a DeployInfo over an empty Config, so a successful
 * call never returns null.
 */
package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.tibco.ep.dtm.configuration.hocon.util.SubstitutingReader;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Reads the node deploy configuration, with the substitution variables, and names the node's
 * state directory.
 */
class DeployManager
{
    private final AppFileSystemParams m_params;

    DeployManager(AppFileSystemParams params)
    {
        m_params = params;
    }

    /**
     * @throws ConfigException if the configuration is not valid HOCON
     * @throws IOException if it cannot be read
     */
    DeployInfo initAndLoadConfigs() throws ConfigException, IOException
    {
        Path file = m_params.getNodeDeployFile();
        if (file == null)
        {
            return new DeployInfo(ConfigFactory.empty());
        }
        // Try-with-resources closes both readers even when parsing throws. The file's path text
        // goes to the SubstitutingReader along with the properties.
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8);
            SubstitutingReader sr = new SubstitutingReader(r, m_params.getSubstitutionProperties(), file.toString()))
        {
            return new DeployInfo(ConfigUtils.parseReader(sr));
        }
    }

    /**
     * @return the node's state directory ({@code <node directory>/state}), or null when no node
     * directory is given
     */
    Path getStatePath()
    {
        Path dir = m_params.getNodeDirectory();
        // Example: node directory /opt/n1 gives /opt/n1/state.
        return dir == null ? null : dir.resolve("state");
    }
}
