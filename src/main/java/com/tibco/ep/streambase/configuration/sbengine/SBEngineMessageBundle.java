/*
 * Message texts of this package, held as string constants and filled in with MessageFormat.format.
 * In each text, {0}, {1} and the rest are replaced by the arguments in call order.
 * StreamBaseEngine, for example, passes the activating version as {0} and the clashing alias as
 * {1}.
 */
package com.tibco.ep.streambase.configuration.sbengine;

/**
 * Message texts of this package (English), one constant per message. Texts with
 * arguments are {@link java.text.MessageFormat} patterns.
 */
public final class SBEngineMessageBundle
{
    /**
     * These patterns are read by MessageFormat, so a single quote added to any text would have to
     * be doubled to print.
     */
    public static final String CUSTOM_FUNCTION_BAD_TYPE = "custom function {0} has type {1}, it must be simple or aggregate";
    public static final String CUSTOM_FUNCTION_NO_CLASS = "custom function {0} names no class";
    public static final String PARAMETER_SETTINGS_INCLUDE_CYCLE = "{0}: parameter settings {1} include themselves";
    public static final String PARAMETER_SETTINGS_UNKNOWN_INCLUDE = "{0}: there are no parameter settings named {1}";
    public static final String SB_ENGINE_DUPLICATE_FUNCTION_ALIAS = "{0}: plug-in function alias {1} is also a custom function";
    public static final String XML_UTIL_GENERATED_HEADER_1 = "Xml util generated header 1";
    public static final String XML_UTIL_GENERATED_HEADER_2 = "Xml util generated header 2";
    public static final String XML_UTIL_GENERATED_HEADER_3 = "Xml util generated header 3: {0}, {1}, {2}, {3}";

    /**
     * The private constructor means the class is only a holder of constants and is never
     * instantiated.
     */
    private SBEngineMessageBundle()
    {
    }
}
