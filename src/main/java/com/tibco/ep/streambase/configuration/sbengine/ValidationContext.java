/*
 * Collects, during one audit, the parameter settings by name and the custom functions by alias.
 * Validation methods such as StreamBaseEngine's alias check look names up in these maps.
 */
package com.tibco.ep.streambase.configuration.sbengine;

import java.util.HashMap;
import java.util.Map;

/**
 * What one audit of a StreamBase engine configuration version has seen: its named parameter
 * settings and the aliases of its custom functions, so that objects of the version may refer to
 * each other before they are active.
 */
final class ValidationContext
{
    final Map<String, ParameterSettings> parameterSettings = new HashMap<>();
    final Map<String, CustomFunction> customFunctions = new HashMap<>();
}
