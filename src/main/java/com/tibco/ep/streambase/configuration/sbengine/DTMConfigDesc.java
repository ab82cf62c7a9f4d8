/*
 * Names a configuration version in messages. It copies the group id, kind id and version id of a
 * Version once, and toString renders them as "configuration (name, type, version)".
 */
package com.tibco.ep.streambase.configuration.sbengine;

import com.lanbeto.platform.switchconfig.Version;

import java.text.MessageFormat;

/**
 * The name, type and version of a configuration version under audit, for messages.
 */
final class DTMConfigDesc
{
    final String name;
    final String type;
    final String version;

    DTMConfigDesc(Version v)
    {
        this.name = v.groupId;
        this.type = v.groupKindId;
        this.version = v.versionId;
    }

    @Override
    public String toString()
    {
        // For example "configuration (g, k, v)".
        return MessageFormat.format("configuration ({0}, {1}, {2})", name, type, version);
    }
}
