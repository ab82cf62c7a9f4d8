package com.tibco.ep.streambase.configuration.sbengine;

import com.lanbeto.platform.annotation.Managed;

/**
 * A container of an EventFlow deployment: the module it runs and its parameter values.
 */
@Managed
public class Container
{
    /** The top-level module of the container. */
    String moduleName;

    /** Parameter values of the container (and included parameter settings). */
    ParameterSettings containerParameterSettings;
}
