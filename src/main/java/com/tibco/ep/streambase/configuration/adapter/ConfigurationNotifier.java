/*
 * Audits adapter configuration on activation and on replacement, calling the base notifier first.
 * Each audit runs the adapter-type clash check on the incoming AdapterGroup, then the engine
 * cardinality check for JMSAdapter, then the JMSAdapter's own validation. The first failing step
 * throws and the remaining checks are skipped.
 */
package com.tibco.ep.streambase.configuration.adapter;

import com.lanbeto.platform.switchconfig.ConfigurationException;
import com.lanbeto.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.parser.EngineAffinityConfiguration;
import com.tibco.ep.dtm.configuration.hocon.parser.StartupOnlyProcessedConfigurationNotifier;

public class ConfigurationNotifier extends StartupOnlyProcessedConfigurationNotifier {
    public ConfigurationNotifier() {
        super(ConfigurationNotifier.class.getPackage().getName());
    }

    @Override
    public void auditActivate(Version activating) throws ConfigurationException {
        super.auditActivate(activating);

        AdapterGroup adapterGroup = getInstanceFromVersion(activating, AdapterGroup.class);
        if(adapterGroup != null) {
            adapterGroup.runtimeValidateActivate(activating);
        }

        // No deactivating version exists here, so null is passed where auditReplace passes the
        // version being replaced.
        EngineAffinityConfiguration.checkEngineCardinality(JMSAdapter.class, null, 1, activating, null);
        JMSAdapter JMSAdapter = getInstanceFromVersion(activating, JMSAdapter.class);
        if(JMSAdapter != null) {
            JMSAdapter.runtimeValidate();
        }

    }

    @Override
    public void auditReplace(Version deactivating, Version activating) throws ConfigurationException {
        super.auditReplace(deactivating, activating);

        // Despite its name, this group is read from the activating version. The deactivating
        // version is passed on so that its group's adapter types are not counted as clashes.
        AdapterGroup oldAdapterGroup = getInstanceFromVersion(activating, AdapterGroup.class);
        if(oldAdapterGroup != null) {
            oldAdapterGroup.runtimeValidateReplace(deactivating, activating);
        }

        EngineAffinityConfiguration.checkEngineCardinality(JMSAdapter.class, null, 1, activating, deactivating);
        JMSAdapter JMSAdapter = getInstanceFromVersion(activating, JMSAdapter.class);
        if(JMSAdapter != null) {
            JMSAdapter.runtimeValidate();
        }

    }
}
