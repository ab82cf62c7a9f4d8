package com.tibco.ep.streambase.configuration.sbengine;

/**
 * A container of an EventFlow deployment: the module it runs and its parameter values.
 */
public class Container
{
    /** The top-level module of the container. */
    String moduleName;

    /** Parameter values of the container (and included parameter settings). */
    ParameterSettings containerParameterSettings;
}
