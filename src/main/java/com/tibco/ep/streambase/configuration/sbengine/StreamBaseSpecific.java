package com.tibco.ep.streambase.configuration.sbengine;

import com.lanbeto.platform.annotation.Managed;

import com.tibco.ep.dtm.configuration.hocon.parser.Map;

/**
 * The StreamBase settings of an engine ({@code streamBase} of {@link StreamBaseEngine}).
 */
@Managed
public class StreamBaseSpecific
{
    /** What the engine does with application archives built by another release. */
    public enum RecompileBehavior
    {
        /** Recompile them. */
        RECOMPILE,
        /** Refuse them. */
        FAIL
    }

    /** Plug-in functions by language: {@code java = { alias = {...} }}. */
    PluginFunctions pluginFunctions;

    /** Constant values that replace those of the modules, by constant name. */
    Map<String> constantsOverwrite;

    /** Accept captures that are not bound. */
    Boolean ignoreUnboundCaptures;

    /** How now() gets the time: "system" or "timeService". */
    String nowImplementation;

    /** Operator parameters, by name. */
    Map<String> operatorParameters;

    /** The time service of the engine. */
    TimeService timeService;

    /** What to do with archives that need recompiling. */
    RecompileBehavior recompileBehavior;

    /** Time to wait for artifacts from the artifact service. */
    Long artifactWaitTimeoutMilliseconds;

    /** The plug-in functions of one engine. */
    @Managed
    static class PluginFunctions
    {
        /** Java plug-in functions by alias. */
        Map<PluginFunction> java;
    }

    /** The time service of one engine. */
    @Managed
    static class TimeService
    {
        /** "system" or "controlled". */
        String type;

        /** The initial time of a controlled time service. */
        String targetTime;
    }
}
