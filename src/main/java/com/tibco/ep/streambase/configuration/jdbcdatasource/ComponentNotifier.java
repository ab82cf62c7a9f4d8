/*
 * Ties a ConfigurationNotifier to the component's life: it is created after configuration
 * initialization and deleted as a managed object after configuration termination.
 */
package com.tibco.ep.streambase.configuration.jdbcdatasource;

import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.component.Notifier;

public class ComponentNotifier extends Notifier {
    private ConfigurationNotifier configurationNotifier;

    @Override
    protected void postConfigurationInitialize() {
        configurationNotifier = new ConfigurationNotifier();
    }

    @Override
    protected void postConfigurationTerminate() {
        ManagedObject.delete(configurationNotifier);
    }
}
