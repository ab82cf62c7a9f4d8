package com.tibco.ep.streambase.configuration.sbengine;

/**
 * A custom function declared in the StreamBase settings of an engine
 * ({@code streamBase.pluginFunctions.java}).
 */
public class PluginFunction extends CustomFunction
{
}
