/*
 * Holds the English texts of messages about schemas, validation problems and sample configurations
 * as string constants. Each text is either a java.text.MessageFormat pattern or plain words with
 * no placeholders. The number inside the braces picks the argument, not where the placeholder sits
 * in the sentence, so callers always pass arguments in index order. Most validation texts start
 * with "{0}" in double quotes, which names the value that the problem concerns.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

/**
 * Message texts of this package (English), one constant per message. Texts with
 * arguments are {@link java.text.MessageFormat} patterns.
 */
public final class SchemaMessageBundle
{
    /**
     * MessageFormat treats a single quote as an escape, so any text added here that needs a
     * literal apostrophe must double it. None of the present texts contains one.
     */
    public static final String ARRAY_VALIDATOR_CONTAINS_NONE = "\"{0}\": no element matches the schema given by \"contains\"";
    public static final String ARRAY_VALIDATOR_NOT_UNIQUE = "\"{0}\": the element {1} appears more than once";
    /**
     * Argument 1 is the actual count and argument 2 the limit. For example, "items", 5 and 3 give:
     * "items" has 5 elements, at most 3 are allowed.
     */
    public static final String ARRAY_VALIDATOR_TOO_LONG = "\"{0}\" has {1} elements, at most {2} are allowed";
    public static final String ARRAY_VALIDATOR_TOO_MANY_ITEMS = "\"{0}\" allows only {1} elements";
    public static final String ARRAY_VALIDATOR_TOO_SHORT = "\"{0}\" has {1} elements, at least {2} are required";
    public static final String MERGE_HANDLER_INVALID = "schema {0}: \"$merge\" must be an object with the objects \"source\" and \"with\"";
    public static final String NO_TYPE_VALIDATOR_ANYOF_OPERATOR_INVALID = "\"{0}\" matches none of the schemas allowed for it";
    /**
     * Argument 1 follows "deprecated " directly, so whatever text the caller passes is appended to
     * the sentence as it is.
     */
    public static final String NO_TYPE_VALIDATOR_DEPRECATED_PROPERTY = "\"{0}\" is deprecated {1}";
    public static final String NO_TYPE_VALIDATOR_ENUM_INVALID = "\"{0}\" has the value {1}, it must be one of {2}";
    public static final String NO_TYPE_VALIDATOR_NOT_OPERATOR_INVALID = "\"{0}\" matches a schema it must not match";
    public static final String NO_TYPE_VALIDATOR_ONEOF_OPERATOR_INVALID_NONE = "\"{0}\" matches none of the {1} schemas, it must match exactly one";
    /**
     * This text names argument 2 before argument 1: argument 1 is the number of schemas and
     * argument 2 the number matched. So "x", 3 and 2 read: "x" matches 2 of the 3 schemas. The
     * NONE text takes the same first two arguments.
     */
    public static final String NO_TYPE_VALIDATOR_ONEOF_OPERATOR_INVALID_TOO_MANY = "\"{0}\" matches {2} of the {1} schemas, it must match exactly one";
    public static final String NUMBER_VALIDATOR_NOT_ABOVE = "\"{0}\" is {1}, it must be greater than {2}";
    public static final String NUMBER_VALIDATOR_NOT_BELOW = "\"{0}\" is {1}, it must be less than {2}";
    public static final String NUMBER_VALIDATOR_NOT_MULTIPLE = "\"{0}\" is {1}, it must be a multiple of {2}";
    public static final String NUMBER_VALIDATOR_TOO_LARGE = "\"{0}\" is {1}, the maximum is {2}";
    public static final String NUMBER_VALIDATOR_TOO_SMALL = "\"{0}\" is {1}, the minimum is {2}";
    public static final String OBJECT_VALIDATOR_PROPERTY_NAME_INVALID = "\"{0}\": the name \"{1}\" is not allowed";
    public static final String OBJECT_VALIDATOR_PROPERTY_NOT_ALLOWED = "\"{0}\" has the property \"{1}\", which is not allowed";
    public static final String OBJECT_VALIDATOR_REQUIRED_PROPERTY_MISSING = "\"{0}\" lacks the required property \"{1}\"";
    public static final String OBJECT_VALIDATOR_TOO_FEW_PROPERTIES = "\"{0}\" has {1} properties, at least {2} are required";
    public static final String OBJECT_VALIDATOR_TOO_MANY_PROPERTIES = "\"{0}\" has {1} properties, at most {2} are allowed";
    public static final String SAMPLE_GENERATE_DEFAULT_CONFIG_DESC = "default values of {0}";
    public static final String SAMPLE_GENERATE_ERROR = "cannot generate a sample configuration";
    public static final String SAMPLE_GENERATE_SAMPLE_CONFIG_DESC = "sample values of {0}";
    public static final String SCHEMA_DESCRIPTION = "schema {0}";
    public static final String SCHEMA_DESCRIPTION_LINE = "schema {0} line {1}";
    /**
     * Of the four description forms, this one carries both an id and a line. Argument 1 is the id
     * and argument 2 the line, so callers of the plain line form must shift the line number from
     * index 1 to index 2 here.
     */
    public static final String SCHEMA_DESCRIPTION_LINE_WITH_ID = "schema {0} ({1} line {2})";
    public static final String SCHEMA_DESCRIPTION_WITH_ID = "schema {0} ({1})";
    public static final String SCHEMA_LOADER_FRAGMENT_NOT_FOUND = "there is no \"{0}\" in schema {1}";
    public static final String SCHEMA_LOADER_LOAD_ERROR = "cannot load schema {0}: {1}";
    public static final String SCHEMA_LOADER_REFERENCE_CYCLE = "the schema reference {0} refers back to itself";
    public static final String SCHEMA_LOADER_SCHEMA_NOT_FOUND = "schema {0} not found";
    public static final String SCHEMA_MALFORMED_SCHEMA_ID_KEY = "the schema property \"{0}\" is malformed";
    public static final String SCHEMA_REFERENCE_INTERNAL_INIT_ERROR = "internal error: a built-in schema reference is malformed";
    public static final String SCHEMA_REGISTRY_CONFIG_HEADER_TEMPLATE_ALL = "Sample {0} configuration for {1}, all properties";
    public static final String SCHEMA_REGISTRY_CONFIG_HEADER_TEMPLATE_REQUIRED_ONLY = "Sample {0} configuration for {1}, required properties only";
    public static final String SCHEMA_REGISTRY_DESC_WITH_CATEGORY = "category \"{0}\"";
    public static final String SCHEMA_REGISTRY_DESC_WITH_CONFIG_CLASS_NAME = "configuration class \"{0}\"";
    public static final String SCHEMA_REGISTRY_DESC_WITH_CONFIG_TYPE = "configuration type \"{0}\"";
    public static final String SCHEMA_REGISTRY_DESC_WITH_LABEL = "label \"{0}\"";
    public static final String SCHEMA_REGISTRY_DESC_WITH_PROPERTY = "property \"{0}\"";
    public static final String STRING_VALIDATOR_PATTERN_MISMATCH = "\"{0}\" is \"{1}\", which does not match the pattern {2}";
    public static final String STRING_VALIDATOR_TOO_LONG = "\"{0}\" is \"{1}\", which is longer than {2} characters";
    public static final String STRING_VALIDATOR_TOO_SHORT = "\"{0}\" is \"{1}\", which is shorter than {2} characters";
    public static final String UNIT_SUFFIX_VALIDATOR_INVALID = "\"{0}\" is \"{1}\", which is not a whole number with an optional size or time unit";
    public static final String VALIDATOR_EXTERNAL_SCHEMA_DESC = "schema registry";
    public static final String VALIDATOR_NO_CONFIGURATION_OBJECTS = "\"{0}\" holds no configuration object";
    public static final String VALIDATOR_NO_VALUE_ALLOWED = "\"{0}\" is not allowed";
    public static final String VALUE_DESCRIPTOR_FACTORY_BIG_DECIMAL_CONVERT_ERROR = "\"{0}\": cannot read {1} as a number";
    public static final String VALUE_DESCRIPTOR_FACTORY_BOOLEAN_DESC = "a boolean";
    /**
     * This text is the same as VALUE_DESCRIPTOR_FACTORY_OBJECT_DESC, but it is a separate
     * constant, so changing one leaves the other as it is.
     */
    public static final String VALUE_DESCRIPTOR_FACTORY_CONFIG_OBJECT_DESC = "an object";
    public static final String VALUE_DESCRIPTOR_FACTORY_CONFIG_OBJECT_LIST_DESC = "a list of objects";
    public static final String VALUE_DESCRIPTOR_FACTORY_INTEGER_DESC = "an integer";
    public static final String VALUE_DESCRIPTOR_FACTORY_LIST_DESC = "a list";
    public static final String VALUE_DESCRIPTOR_FACTORY_LIST_MEMBER_DESC = "element {0}";
    /**
     * The word null here is literal text, not a placeholder.
     */
    public static final String VALUE_DESCRIPTOR_FACTORY_NULL_DESC = "null";
    public static final String VALUE_DESCRIPTOR_FACTORY_NUMBER_DESC = "a number";
    public static final String VALUE_DESCRIPTOR_FACTORY_OBJECT_DESC = "an object";
    public static final String VALUE_DESCRIPTOR_FACTORY_OR = "or";
    public static final String VALUE_DESCRIPTOR_FACTORY_STRING_DESC = "a string";
    public static final String VALUE_DESCRIPTOR_FACTORY_UNKNOWN_DESC = "a value of unknown type";
    public static final String VALUE_DESCRIPTOR_FACTORY_VALUE_EMPTY_STRING = "\"{0}\" must not be empty";
    public static final String VALUE_DESCRIPTOR_FACTORY_WRONG_COMPLEX_TYPE = "\"{0}\" is {1}, it must be {2}";
    /**
     * Argument 2 appears before argument 1. Argument 2 is the part of the value named after the
     * colon, argument 1 what that part is, and argument 3 what it must be.
     */
    public static final String VALUE_DESCRIPTOR_FACTORY_WRONG_LIST_MEMBER_TYPE = "\"{0}\": {2} is {1}, it must be {3}";
    /**
     * Takes four arguments. Arguments 1 and 2 together describe what the value is, and argument 3
     * what it must be.
     */
    public static final String VALUE_DESCRIPTOR_FACTORY_WRONG_SIMPLE_TYPE = "\"{0}\" is the {1} {2}, it must be {3}";

    /**
     * The private constructor stops instances being made; the class only holds constants.
     */
    private SchemaMessageBundle()
    {
    }
}
