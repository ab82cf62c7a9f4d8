/*
 * Holder for what AppArchiveManager has read from an archive.
 */
package com.tibco.ep.dtm.nodeinstall;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.util.Collections;
import java.util.List;

/**
 * What an application archive holds: its configurations, and among them its application
 * definition (empty when it has none).
 */
class AppArchiveInfo
{
    private final List<Config> m_configurations;
    private final Config m_appDefinition;

    AppArchiveInfo(List<Config> configurations, Config appDefinition)
    {
        // This is a read-only view, not a copy, so the list passed in must not be changed
        // afterwards.
        m_configurations = Collections.unmodifiableList(configurations);
        // An archive without an application definition gets an empty config, so callers never
        // receive null and its path lookups simply find nothing.
        m_appDefinition = appDefinition == null ? ConfigFactory.empty() : appDefinition;
    }

    List<Config> getConfigurations()
    {
        return m_configurations;
    }

    Config getAppDefinition()
    {
        return m_appDefinition;
    }
}
