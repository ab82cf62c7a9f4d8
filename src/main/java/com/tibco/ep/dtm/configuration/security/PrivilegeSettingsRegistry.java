package com.tibco.ep.dtm.configuration.security;

import com.tibco.ep.dtm.configuration.hocon.parser.ConfigurationObjectReferenceRegistry;

/**
 * The active named {@link PrivilegeSettings} of the node and the objects that include them.
 */
final class PrivilegeSettingsRegistry extends ConfigurationObjectReferenceRegistry
{
    private static final PrivilegeSettingsRegistry INSTANCE = new PrivilegeSettingsRegistry();

    static PrivilegeSettingsRegistry getInstance()
    {
        return INSTANCE;
    }

    private PrivilegeSettingsRegistry()
    {
        super(PrivilegeSettings.class);
    }
}
