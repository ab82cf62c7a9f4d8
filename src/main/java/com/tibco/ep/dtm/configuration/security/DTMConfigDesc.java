/*
 * Wraps a configuration Version and maps its fields to the names the security classes use: name is
 * groupId, type is groupKindId and version is versionId.
 */
package com.tibco.ep.dtm.configuration.security;

import com.lanbeto.platform.switchconfig.Config;
import com.lanbeto.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;

import java.text.MessageFormat;

/**
 * The name, type, version and objects of a configuration version under audit, as the security
 * configuration classes read them.
 */
final class DTMConfigDesc
{
    private final Version version;

    DTMConfigDesc(Version version)
    {
        // The version is checked once here, so the getters can read it without null tests.
        this.version = BasicUtils.assertNotNull("version", version);
    }

    String getName()
    {
        return version.groupId;
    }

    String getType()
    {
        return version.groupKindId;
    }

    String getVersion()
    {
        return version.versionId;
    }

    Config[] getConfigs()
    {
        return version.getConfigs();
    }

    @Override
    public String toString()
    {
        // For example, groupId "sec", versionId "1.0" and groupKindId "t" give: configuration
        // "sec" version "1.0" of type "t".
        return MessageFormat.format("configuration \"{0}\" version \"{1}\" of type \"{2}\"",
            getName(), getVersion(), getType());
    }
}
