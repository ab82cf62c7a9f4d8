/*
 * Adds a second audit to the engine-affinity audits. Each activate, replace or deactivate audit
 * first runs the parent's checks and then asks StartupOnlyProcessedConfiguration whether the
 * version may be processed now. Any ConfigurationException from either step rejects the change.
 */
package com.tibco.ep.dtm.configuration.hocon.parser;

import com.lanbeto.platform.switchconfig.ConfigurationException;
import com.lanbeto.platform.switchconfig.Version;

/**
 * Notifier for configurations derived from {@link StartupOnlyProcessedConfiguration}: on top of the
 * engine affinity checks, every audit refuses a version whose objects have affinity with an engine
 * that currently blocks configuration processing
 * ({@link StartupOnlyProcessedConfiguration#allowCurrentEngineStartupConfigurationProcessing(boolean)}).
 */
public class StartupOnlyProcessedConfigurationNotifier extends EngineAffinityConfigurationNotifier
{
    public StartupOnlyProcessedConfigurationNotifier(String configurationTypeName)
    {
        super(configurationTypeName);
    }

    @Override
    public void auditActivate(Version version) throws ConfigurationException
    {
        // The affinity audit runs first, so its failures are reported before the processing check
        // runs.
        super.auditActivate(version);
        StartupOnlyProcessedConfiguration.checkConfigurationProcessingAllowed(version);
    }

    @Override
    public void auditReplace(Version deactivating, Version activating) throws ConfigurationException
    {
        super.auditReplace(deactivating, activating);
        // A replace affects both the outgoing and the incoming version, so each must pass. The
        // deactivating version is checked first.
        StartupOnlyProcessedConfiguration.checkConfigurationProcessingAllowed(deactivating);
        StartupOnlyProcessedConfiguration.checkConfigurationProcessingAllowed(activating);
    }

    @Override
    public void auditDeactivate(Version version) throws ConfigurationException
    {
        // Removing a version is refused under the same rule as activating one.
        super.auditDeactivate(version);
        StartupOnlyProcessedConfiguration.checkConfigurationProcessingAllowed(version);
    }
}
