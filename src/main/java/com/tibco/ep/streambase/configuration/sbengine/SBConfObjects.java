/*
 * Gathers the configuration objects that together make up an engine's server settings, so they can
 * be written out as one document. It holds the engine configurations, at most one client API
 * listener, and ordered maps of non-JMS adapters, JMS adapters, JDBC data sources and custom
 * functions. The getters hand out the live collections, and callers fill them directly.
 */
package com.tibco.ep.streambase.configuration.sbengine;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.javaengine.JavaEngine;
import com.tibco.ep.streambase.configuration.adapter.AdapterGroup;
import com.tibco.ep.streambase.configuration.adapter.JMSAdapter;
import com.tibco.ep.streambase.configuration.jdbcdatasource.JDBCDataSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The configuration objects that make up the server settings of an engine (what an sbconf file
 * held), gathered to be written out as one document.
 */
class SBConfObjects
{
    /**
     * These are insertion-ordered collections, so anything written from them follows the order in
     * which the entries were added.
     */
    private final List<JavaEngine> engineConfigs = new ArrayList<>();
    /**
     * The only single-valued slot. It stays null until setClientAPIListener is called, and a
     * second call replaces the first value.
     */
    private Configuration clientAPIListener;
    private final Map<String, AdapterGroup> nonJMSAdapters = new LinkedHashMap<>();
    private final Map<String, JMSAdapter> jmsAdapters = new LinkedHashMap<>();
    private final Map<String, JDBCDataSource> jdbcDataSources = new LinkedHashMap<>();
    private final Map<String, CustomFunction> customFunctions = new LinkedHashMap<>();

    List<JavaEngine> getEngineConfigs()
    {
        // Returns the list itself, not a copy, so callers add to it directly.
        return engineConfigs;
    }

    Configuration getClientAPIListener()
    {
        return clientAPIListener;
    }

    void setClientAPIListener(Configuration clientAPIListener)
    {
        this.clientAPIListener = clientAPIListener;
    }

    Map<String, AdapterGroup> getNonJMSAdapters()
    {
        // Every map getter returns the live map, so a put with an existing name replaces the
        // earlier entry under that name.
        return nonJMSAdapters;
    }

    Map<String, JMSAdapter> getJMSAdapters()
    {
        return jmsAdapters;
    }

    Map<String, JDBCDataSource> getJDBCDataSources()
    {
        return jdbcDataSources;
    }

    Map<String, CustomFunction> getCustomFunctions()
    {
        return customFunctions;
    }
}
