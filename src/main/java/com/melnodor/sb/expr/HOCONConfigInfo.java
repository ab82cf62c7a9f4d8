/*
 * Holds the HOCON configurations that set up expressions on a node. The constructor replaces each
 * null list with an empty one, so callers can iterate every list getter without a null check. Only
 * the engine configuration may be null.
 */
package com.melnodor.sb.expr;

import com.typesafe.config.Config;

import java.util.Collections;
import java.util.List;

/**
 * The HOCON configurations that set up expressions on a node: the engine configuration
 * (StreamBaseEngine or LDMEngine; null when there is none), custom function groups, EventFlow
 * deployments, JDBC data sources and parameter settings.
 */
public class HOCONConfigInfo {

    /**
     * The single engine configuration; this field may be null, while the list fields never are.
     */
    private final Config streamBaseEngine;
    private final List<Config> customFunctionGroups;
    private final List<Config> eventFlowDeployments;
    private final List<Config> jdbcDataSources;
    private final List<Config> parameterSettingsGroups;

    public HOCONConfigInfo(Config streamBaseEngine, List<Config> customFunctionGroups, List<Config> eventFlowDeployments,
            List<Config> jdbcDataSources, List<Config> parameterSettingsGroups) {
        this.streamBaseEngine = streamBaseEngine;
        this.customFunctionGroups = orEmpty(customFunctionGroups);
        this.eventFlowDeployments = orEmpty(eventFlowDeployments);
        this.jdbcDataSources = orEmpty(jdbcDataSources);
        this.parameterSettingsGroups = orEmpty(parameterSettingsGroups);
    }

    /**
     * A non-null list is kept as passed rather than copied, so later changes the caller makes to
     * it show through the getters.
     */
    private static List<Config> orEmpty(List<Config> l) {
        return l == null ? Collections.<Config>emptyList() : l;
    }

    public Config getStreamBaseEngine() {
        return streamBaseEngine;
    }

    public List<Config> getCustomFunctionGroups() {
        return customFunctionGroups;
    }

    public List<Config> getEventFlowDeployments() {
        return eventFlowDeployments;
    }

    public List<Config> getJDBCDataSources() {
        return jdbcDataSources;
    }

    public List<Config> getParameterSettingsGroups() {
        return parameterSettingsGroups;
    }
}
