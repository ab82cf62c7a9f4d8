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

    /** Calls the start hook before configuration loading. */
    public static void beforeConfiguration(Notifier n) throws ComponentException {
        n.preConfigurationInitialize();
    }

    /** Calls the start hooks after configuration loading. */
    public static void afterConfiguration(Notifier n) throws ComponentException {
        n.postConfigurationInitialize();
        n.preApplicationConfigurationInitialize();
        n.postApplicationConfigurationInitialize();
    }

    /** Calls the stop hooks of a component, in order. */
    public static void terminate(Notifier n) {
        n.preApplicationConfigurationTerminate();
        n.postApplicationConfigurationTerminate();
        n.preConfigurationTerminate();
        n.postConfigurationTerminate();
    }
}
