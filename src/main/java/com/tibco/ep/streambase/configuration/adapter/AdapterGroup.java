/*
 * Holds the configured adapters keyed by adapter type and rejects a configuration whose types
 * clash with another active one of the same kind. Activation and replacement share a single check:
 * it scans every Version object, keeps only active versions of this package's kind that are not
 * being replaced, and compares their adapter keys with this configuration's keys. The first shared
 * type throws a ConfigurationException naming both versions.
 */
package com.tibco.ep.streambase.configuration.adapter;

import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.switchconfig.Config;
import com.lanbeto.platform.switchconfig.ConfigurationException;
import com.lanbeto.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;
import com.tibco.ep.dtm.configuration.hocon.parser.StartupOnlyProcessedConfiguration;

import java.text.MessageFormat;
import java.util.Set;

/**
 * Processed configuration holding adapters keyed by adapter type
 */
public final class AdapterGroup extends StartupOnlyProcessedConfiguration {

    public Map<PropertyBagAdapter> adapters;

    /**
     * Passes a null deactivating version, so no version is exempted by group id and every active
     * version of this kind is compared.
     */
    void runtimeValidateActivate(Version activating) throws ConfigurationException {
        runtimeValidateReplace(null, activating);
    }

    void runtimeValidateReplace(Version deactivating, Version activating) throws ConfigurationException {
        assert adapters != null : "unexpected null adapters value";

        Set<String> thisConfigAdapterTypes = adapters.keySet();
        // Scans every Version managed object. For example, if this configuration has types {"jms"}
        // and an active version of the same kind has {"jms", "kafka"}, the scan throws on "jms".
        // The activating argument is read only to build the error text.
        for (Version version : ManagedObject.extent(Version.class)) {
            // - make sure we only examine versions from the same subsystem
            // - ignore versions that are not active
            // - ignore the version being deactivated by this replace
            if (!version.groupKindId.equals(AdapterGroup.class.getPackage().getName()) ||
                !version.state.equals(Version.State.Active) ||
                (deactivating != null && version.groupId.equals(deactivating.groupId)))
                continue;

            for (Config config : version.getConfigs()) {
                // Versions can carry other Config types, and an AdapterGroup with null adapters is
                // skipped rather than dereferenced.
                if(AdapterGroup.class.isInstance(config) && ((AdapterGroup)config).adapters != null) {
                    for(String existingAdapterType : ((AdapterGroup)config).adapters.keySet()) {
                        if(thisConfigAdapterTypes.contains(existingAdapterType)) {
                            throw new ConfigurationException(MessageFormat.format("configuration ({0}, {1}, {2}) contains an adapter with adapter type \"{3}\", " +
                                                "which already exists with the same type in (" +
                                                "{4}, {5}, {6})", activating.groupId, activating.groupKindId, activating.versionId, existingAdapterType,
                                                version.groupId, version.groupKindId, version.versionId));
                        }
                    }
                }
            }
        }
    }
}
