/*
 * Holds an engine's JMS adapter settings, which consist of the single mandatory path to the JMS
 * configuration file. Runtime validation refuses the settings unless that path names an existing
 * regular file.
 */
package com.tibco.ep.streambase.configuration.adapter;

import com.lanbeto.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.hocon.parser.StartupOnlyProcessedConfiguration;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;

/**
 * The JMS adapter settings of an engine (at most one per engine): the JMS configuration file the
 * JMS adapters read.
 */
public final class JMSAdapter extends StartupOnlyProcessedConfiguration
{
    /** Path of the JMS configuration file. */
    @Mandatory
    public String configurationFile;

    /** @throws ConfigurationException if the configuration file does not exist */
    void runtimeValidate() throws ConfigurationException
    {
        // False for a missing path and also for a directory. A relative path resolves against the
        // working directory of the process running the validation.
        if (!Files.isRegularFile(Paths.get(configurationFile)))
        {
            throw new ConfigurationException(MessageFormat.format(
                "JMS adapter configuration file \"{0}\" does not exist", configurationFile));
        }
    }
}
