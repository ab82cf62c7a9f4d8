/*
 * Two lists of deployment objects, one of event flow deployments and one of parameter settings
 * groups, created empty and never null. The getters return the live lists, so callers fill them by
 * adding to the returned lists.
 */
package com.tibco.ep.streambase.configuration.sbengine;

import java.util.ArrayList;
import java.util.List;

/**
 * The configuration objects that make up the deployment of an engine (what an sbdeploy file
 * held), gathered to be written out as one document.
 */
class SBDeployObjects
{
    private final List<EventFlowDeployment> eventFlowDeployments = new ArrayList<>();
    private final List<ParameterSettingsGroup> parameterSettingsGroups = new ArrayList<>();

    List<EventFlowDeployment> getEventFlowDeployments()
    {
        return eventFlowDeployments;
    }

    List<ParameterSettingsGroup> getParameterSettingsGroups()
    {
        return parameterSettingsGroups;
    }
}
