package com.tibco.ep.streambase.configuration.sbengine;

import com.lanbeto.platform.annotation.Managed;

import com.tibco.ep.dtm.configuration.hocon.parser.Map;

/**
 * Module parameter values, by parameter name, with the names of other parameter settings whose
 * values are included first.
 */
@Managed
public class ParameterSettings
{
    /** Names of included parameter settings. */
    String[] includes;

    /** Parameter values by name. */
    Map<String> parameters;
}
