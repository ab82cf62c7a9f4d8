/*
 * Supplies the Java engine component with a StreamBase engine configuration notifier:
 * createConfigurationNotifier stores a new one in a field that getConfigurationNotifier then
 * returns.
 */
package com.tibco.ep.streambase.configuration.sbengine;

import com.tibco.ep.dtm.configuration.javaengine.JavaEngineComponentNotifier;

public class SBEngineComponentNotifier extends JavaEngineComponentNotifier {
    private StreamBaseEngineConfigurationNotifier streamBaseEngineConfigurationNotifier;

    @Override
    protected void createConfigurationNotifier() {
        streamBaseEngineConfigurationNotifier = new StreamBaseEngineConfigurationNotifier();
    }

    @Override
    protected StreamBaseEngineConfigurationNotifier getConfigurationNotifier() {
        // Returns null until createConfigurationNotifier has run.
        return streamBaseEngineConfigurationNotifier;
    }
}
