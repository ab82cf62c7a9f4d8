/*
 * Holds the Java engine package's message texts as constants, filled by MessageFormat where they
 * carry {n} placeholders.
 */
package com.tibco.ep.dtm.configuration.javaengine;

/**
 * Message texts of this package (English), one constant per message. Texts with
 * arguments are {@link java.text.MessageFormat} patterns.
 */
public final class JavaEngineMessageBundle
{
    public static final String JAVA_ENGINE_CHANGE_FORBIDDEN_WITH_DEPLOY_TOOL = "Java engine change forbidden with deploy tool";
    public static final String JAVA_ENGINE_CONFIG_NOTIFIER_KDS_UPDATE_ERROR = "Java engine config notifier kds update error: {0}";
    public static final String JAVA_ENGINE_EXT_CLASS_PATH_ERROR = "Java engine ext class path error: {0}";
    /**
     * Has two placeholders, so callers pass two arguments in this order; the other texts with
     * arguments take one.
     */
    public static final String JAVA_ENGINE_EXT_NATIVE_LIB_PATH_ERROR = "Java engine ext native lib path error: {0}, {1}";
    public static final String JAVA_ENGINE_FILE_NOT_FOUND = "Java engine file not found: {0}";

    private JavaEngineMessageBundle()
    {
    }
}
