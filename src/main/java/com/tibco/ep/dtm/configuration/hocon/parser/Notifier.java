/*
 * Registers a configuration listener for one configuration type name when it is constructed.
 */
package com.tibco.ep.dtm.configuration.hocon.parser;

import com.lanbeto.platform.switchconfig.ConfigurationListener;

/**
 * Base of the HOCON configuration notifiers: a configuration listener registered, on
 * construction, for the configurations of one type (by convention the package name of the
 * configuration classes).
 */
public abstract class Notifier extends ConfigurationListener
{
    /**
     * @param configurationTypeName the configuration type this notifier is told about
     */
    protected Notifier(String configurationTypeName)
    {
        super(configurationTypeName);
    }
}
