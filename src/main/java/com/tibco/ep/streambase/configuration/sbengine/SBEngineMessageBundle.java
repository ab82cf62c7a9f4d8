package com.tibco.ep.streambase.configuration.sbengine;

/**
 * Message texts of this package (English), one constant per message. Texts with
 * arguments are {@link java.text.MessageFormat} patterns.
 */
public final class SBEngineMessageBundle
{
    public static final String CUSTOM_FUNCTION_BAD_TYPE = "Custom function bad type: {0}, {1}";
    public static final String CUSTOM_FUNCTION_NO_CLASS = "Custom function no class: {0}";
    public static final String PARAMETER_SETTINGS_INCLUDE_CYCLE = "Parameter settings include cycle: {0}, {1}";
    public static final String PARAMETER_SETTINGS_UNKNOWN_INCLUDE = "Parameter settings unknown include: {0}, {1}";
    public static final String SB_ENGINE_DUPLICATE_FUNCTION_ALIAS = "Sb engine duplicate function alias: {0}, {1}";
    public static final String XML_UTIL_GENERATED_HEADER_1 = "Xml util generated header 1";
    public static final String XML_UTIL_GENERATED_HEADER_2 = "Xml util generated header 2";
    public static final String XML_UTIL_GENERATED_HEADER_3 = "Xml util generated header 3: {0}, {1}, {2}, {3}";

    private SBEngineMessageBundle()
    {
    }
}
