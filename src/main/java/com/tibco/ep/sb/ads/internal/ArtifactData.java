/*
 * Managed record that passes a configured artifact to the node that stores it. It copies the
 * artifact's identity and configuration identity out of a ConfiguredArtifact and adds the path of
 * a temporary file holding the data. All fields are final, set once in the constructor.
 */
package com.tibco.ep.sb.ads.internal;

import com.lanbeto.platform.annotation.Managed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Hands a configured artifact to the node that stores it: its identity and configuration, and the
 * temporary file on that node holding its data.
 */
@Managed
class ArtifactData
{
    final String m_type;
    final String m_name;
    final String m_version;
    final String m_configurationType;
    final String m_configurationName;
    final String m_configurationVersion;
    /**
     * A path on the file system of the node that reads it, not of the node that built the record.
     */
    final String m_tempFilePath;

    ArtifactData(ConfiguredArtifact configuredArtifact, String tempFilePath)
    {
        m_type = configuredArtifact.getArtifactType();
        m_name = configuredArtifact.getArtifactName();
        m_version = configuredArtifact.getArtifactVersion();
        m_configurationType = configuredArtifact.getConfigurationType();
        m_configurationName = configuredArtifact.getConfigurationName();
        m_configurationVersion = configuredArtifact.getConfigurationVersion();
        m_tempFilePath = tempFilePath;
    }

    /**
     * @return the data in the temporary file
     * @throws IOException if it cannot be read
     */
    byte[] getBytes() throws IOException
    {
        // Reads the whole file into memory on each call, so a file that is missing or already
        // moved makes the call fail with IOException.
        return Files.readAllBytes(Paths.get(m_tempFilePath));
    }
}
