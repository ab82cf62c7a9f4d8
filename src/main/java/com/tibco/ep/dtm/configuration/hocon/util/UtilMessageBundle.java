/*
 * Holds the message texts the hocon util classes report, as string constants; texts with {n}
 * placeholders are filled by MessageFormat.format, and the rest are used as they are.
 */
package com.tibco.ep.dtm.configuration.hocon.util;

/**
 * Message texts of this package (English), one constant per message. Texts with
 * arguments are {@link java.text.MessageFormat} patterns.
 */
public final class UtilMessageBundle
{
    /**
     * Each {n} is filled by position, so a caller passes as many arguments as the text has
     * placeholders, in the same order; MessageFormat leaves a placeholder with no matching
     * argument in the text as a literal {n}.
     */
    public static final String CONFIG_UTILS_CONTEXT_TEXT = "Config utils context text: {0}";
    public static final String CONFIG_UTILS_EMPTY_KEY = "Config utils empty key";
    public static final String CONFIG_UTILS_FILE_INCLUDE_NOT_SUPPORTED = "Config utils file include not supported: {0}";
    public static final String CONFIG_UTILS_INCLUDE_DESC = "Config utils include: {0}";
    public static final String CONFIG_UTILS_INCLUDE_NOT_SUPPORTED = "Config utils include not supported: {0}";
    public static final String CONFIG_UTILS_NO_KEYS = "Config utils no keys";
    public static final String CONFIG_UTILS_RESOURCE_INCLUDE_NOT_SUPPORTED = "Config utils resource include not supported: {0}";
    public static final String CONFIG_UTILS_URL_INCLUDE_NOT_SUPPORTED = "Config utils url include not supported: {0}";
    public static final String SUBST_READER_INCOMPLETE_EXPRESSION = "Subst reader incomplete expression: {0}, {1}, {2}, {3}, {4}";
    public static final String SUBST_READER_INVALID_EXPRESSION = "Subst reader invalid expression: {0}, {1}, {2}, {3}, {4}, {5}";
    public static final String SUBST_READER_INVALID_NEWLINE = "Subst reader invalid newline: {0}";
    public static final String SUBST_READER_INVALID_VARIABLE = "Subst reader invalid variable: {0}";
    public static final String SUBST_READER_PATTERN_COMPILE_ERROR = "Subst reader pattern compile error";
    public static final String SUBST_READER_UNKNOWN_VARIABLE = "Subst reader unknown variable: {0}, {1}, {2}";
    public static final String SUBST_READER_UNSUPPORTED_OPERATION = "Subst reader unsupported operation: {0}";

    /**
     * Private, so the class is never instantiated and only its constants are used.
     */
    private UtilMessageBundle()
    {
    }
}
