// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform.component;

/**
 * Lifecycle hooks of an engine component. The node calls them in this order at start:
 * preConfigurationInitialize, (configuration is loaded), postConfigurationInitialize,
 * preApplicationConfigurationInitialize, (application configuration), postApplicationConfigurationInitialize;
 * and at stop: preApplicationConfigurationTerminate, postApplicationConfigurationTerminate,
 * preConfigurationTerminate, postConfigurationTerminate.
 */
public abstract class Notifier {

    protected Notifier() {
    }

    protected void preConfigurationInitialize() throws ComponentException {
    }

    protected void postConfigurationInitialize() throws ComponentException {
    }

    protected void preApplicationConfigurationInitialize() throws ComponentException {
    }

    protected void postApplicationConfigurationInitialize() throws ComponentException {
    }

    protected void preApplicationConfigurationTerminate() {
    }

    protected void postApplicationConfigurationTerminate() {
    }

    protected void preConfigurationTerminate() {
    }

    protected void postConfigurationTerminate() {
    }
}
