/*
 * Holds MessageFormat patterns for node installation errors. Callers fill the numbered
 * placeholders with MessageFormat.format; for example, JavaEngineConfigCreator passes the setting
 * name and then the rejected value to KDS_BAD_VALUE. MessageFormat treats a single quote as a
 * quoting character, so an apostrophe added to any pattern must be written twice or it disappears
 * along with the text after it.
 */
package com.tibco.ep.dtm.nodeinstall;

/**
 * Message formats of the node installation commands ({@link java.text.MessageFormat} patterns).
 */
final class NodeInstallMessageBundle
{
    /**
     * Takes no arguments; formatting it returns the text unchanged.
     */
    static final String BASE_COMMAND_INDEX_OUT_OF_RANGE = "argument index is past the end of the arguments";
    static final String BASE_COMMAND_UNKNOWN_ARGUMENT = "unknown argument {0}";
    static final String BASE_COMMAND_MISSING_VALUE = "argument {0} needs a value";
    static final String BASE_COMMAND_EMPTY_LIST = "argument {0} needs at least one value";
    static final String BASE_COMMAND_MISSING_APPLICATION = "the -application argument is required";
    static final String BASE_COMMAND_FILE_NOT_FOUND = "file {0} does not exist";
    static final String BOOTSTRAP_COMMAND_INVALID_PROPERTY = "{0} is not a bootstrap property";
    static final String BOOTSTRAP_COMMAND_INVALID_WILDCARD = "path {0} has a wildcard that cannot be resolved";
    /**
     * Takes four arguments, in order: a leading subject, the property name, its location, and the
     * value type.
     */
    static final String BOOTSTRAP_COMMAND_BAD_VALUE_TYPE = "{0}: property {1} at {2} has a value of type {3}, which is not allowed";
    static final String KDS_BAD_VALUE = "engine control setting {0} has a bad value: {1}";

    private NodeInstallMessageBundle()
    {
    }
}
