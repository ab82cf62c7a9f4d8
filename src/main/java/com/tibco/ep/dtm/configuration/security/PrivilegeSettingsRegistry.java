/*
 * Keeps a single shared registry of PrivilegeSettings references. It adapts the base registry to
 * DTMConfigDesc by passing the configuration's name and type wherever the base methods take them
 * separately.
 */
package com.tibco.ep.dtm.configuration.security;

import com.tibco.ep.dtm.configuration.hocon.parser.ConfigurationObjectReferenceRegistry;

/**
 * The active named {@link PrivilegeSettings} of the node and the objects that include them.
 */
final class PrivilegeSettingsRegistry extends ConfigurationObjectReferenceRegistry
{
    /**
     * Created when the class loads; the private constructor keeps it the only instance.
     */
    private static final PrivilegeSettingsRegistry INSTANCE = new PrivilegeSettingsRegistry();

    static PrivilegeSettingsRegistry getInstance()
    {
        return INSTANCE;
    }

    private PrivilegeSettingsRegistry()
    {
        // Tells the base class which configuration object type it tracks.
        super(PrivilegeSettings.class);
    }

    /**
     * Records that an object of a configuration under audit refers to a named privilege settings.
     *
     * @param referencingConfigKey the key of the referring object
     * @param referencingConfig    its configuration
     * @param referencedObjectName the privilege settings name
     */
    void addReferenceFrom(String referencingConfigKey, DTMConfigDesc referencingConfig, String referencedObjectName)
    {
        // Passes the descriptor's name and type in place of the descriptor itself.
        addReferenceFrom(referencingConfigKey, referencingConfig.getName(), referencingConfig.getType(),
            referencedObjectName);
    }

    /**
     * @param referencedObjectName the privilege settings name
     * @param ignoreConfig         a configuration whose references are not listed
     * @return the keys of the other objects referring to it, or null if there are none
     */
    String getReferencesTo(String referencedObjectName, DTMConfigDesc ignoreConfig)
    {
        // Unpacks the descriptor the same way; ignoreConfig must not be null, because its getters
        // are called.
        return getReferencesTo(referencedObjectName, ignoreConfig.getName(), ignoreConfig.getType());
    }
}
