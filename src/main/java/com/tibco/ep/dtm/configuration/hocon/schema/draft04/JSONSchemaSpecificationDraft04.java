/*
 * Defines the Draft 04 schema specification: static tables say which keywords hold sub-schemas,
 * which validator checks each value type and which navigator walks each type, and the shared
 * INSTANCE hands them out through getters. The static blocks run in textual order and must all
 * finish before INSTANCE is built, because its constructor passes the meta-schema id and
 * translation table to the superclass. Accessors read enum, format and the deprecated marker from
 * a schema object, and createSchema wraps a config value in a SchemaDraft04. Schema authors can
 * replace problem messages through errorMessage.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft04;

import com.tibco.ep.dtm.configuration.hocon.schema.JSONSchemaSpecification;
import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.Schema.Type;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaMessageBundle;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaReference;
import com.tibco.ep.dtm.configuration.hocon.schema.TypeNavigator;
import com.tibco.ep.dtm.configuration.hocon.schema.TypeValidator;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem.ProblemType;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.dtm.logging.InternalErrorException;
import com.typesafe.config.ConfigList;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Draft 04 of JSON Schema ({@code http://json-schema.org/draft-04/schema#}), with the
 * {@value #PROP_MERGE} keyword, the {@code integerWithUnitSuffix} type, and the
 * {@value #PROP_ERROR_MESSAGE} keyword that replaces the message of a problem found against the
 * schema ({@code {0}} is the path of the value, {@code {1}} the value).
 */
public class JSONSchemaSpecificationDraft04 extends JSONSchemaSpecification
{
    /**
     * Keyword names as they appear in schema objects; handlers and validators look values up by
     * these exact strings, so changing one changes which schema key is read.
     */
    public static final String PROP_ADDITIONAL_ITEMS = "additionalItems";
    public static final String PROP_ADDITIONAL_PROPERTIES = "additionalProperties";
    public static final String PROP_ALL_OF = "allOf";
    public static final String PROP_ANY_OF = "anyOf";
    public static final String PROP_DEPENDENCIES = "dependencies";
    public static final String PROP_ENUM = "enum";
    public static final String PROP_ERROR_MESSAGE = "errorMessage";
    public static final String PROP_EXCLUSIVE_MAXIMUM = "exclusiveMaximum";
    public static final String PROP_EXCLUSIVE_MINIMUM = "exclusiveMinimum";
    public static final String PROP_FORMAT = "format";
    public static final String PROP_ITEMS = "items";
    public static final String PROP_MAX_ITEMS = "maxItems";
    public static final String PROP_MAX_LENGTH = "maxLength";
    public static final String PROP_MAX_PROPERTIES = "maxProperties";
    public static final String PROP_MAXIMUM = "maximum";
    public static final String PROP_MERGE = "$merge";
    public static final String PROP_MIN_ITEMS = "minItems";
    public static final String PROP_MIN_LENGTH = "minLength";
    public static final String PROP_MIN_PROPERTIES = "minProperties";
    public static final String PROP_MINIMUM = "minimum";
    public static final String PROP_MULTIPLE_OF = "multipleOf";
    public static final String PROP_NOT = "not";
    public static final String PROP_ONE_OF = "oneOf";
    public static final String PROP_PATTERN = "pattern";
    public static final String PROP_PATTERN_PROPERTIES = "patternProperties";
    public static final String PROP_PROPERTIES = "properties";
    public static final String PROP_REQUIRED = "required";
    public static final String PROP_UNIQUE_ITEMS = "uniqueItems";

    /** JSONSchemaSpecification Draft 04 reference ID */
    public static final SchemaReference META_SCHEMA_ID;

    /** A singleton instance. */
    public static final JSONSchemaSpecificationDraft04 INSTANCE;

    /**
     * Maps the Draft 04 meta-schema id to a schema resource on the classpath; it is declared above
     * the static blocks so the map already exists when the last block fills it.
     */
    private static final Map<SchemaReference, SchemaReference> TRANSLATION_TABLE = new HashMap<>();

    /**
     * Tells which keywords hold sub-schemas and in what shape: SCHEMA is one schema, SCHEMA_LIST
     * an array of them, SCHEMA_ASSOC an object whose members are named schemas. The map is static
     * and not final, so a subclass can add to it and every instance sees the change.
     */
    protected static Map<String, ApplicatorPropertyInfo> APPLICATOR_PROP_INFO = new HashMap<>();

    static
    {
        APPLICATOR_PROP_INFO.put(PROP_ADDITIONAL_ITEMS, new ApplicatorPropertyInfo(PROP_ADDITIONAL_ITEMS, ApplicatorPropertySchemaValue.SCHEMA));
        APPLICATOR_PROP_INFO.put(PROP_ADDITIONAL_PROPERTIES, new ApplicatorPropertyInfo(PROP_ADDITIONAL_PROPERTIES, ApplicatorPropertySchemaValue.SCHEMA));
        APPLICATOR_PROP_INFO.put(PROP_ALL_OF, new ApplicatorPropertyInfo(PROP_ALL_OF, ApplicatorPropertySchemaValue.SCHEMA_LIST));
        APPLICATOR_PROP_INFO.put(PROP_ANY_OF, new ApplicatorPropertyInfo(PROP_ANY_OF, ApplicatorPropertySchemaValue.SCHEMA_LIST));
        APPLICATOR_PROP_INFO.put(PROP_DEPENDENCIES, new ApplicatorPropertyInfo(PROP_DEPENDENCIES, ApplicatorPropertySchemaValue.SCHEMA_ASSOC));
        APPLICATOR_PROP_INFO.put(CORE_PROP_DEFINITIONS, new ApplicatorPropertyInfo(CORE_PROP_DEFINITIONS, ApplicatorPropertySchemaValue.SCHEMA_ASSOC));
        // items takes either shape: one schema for every element, or a list of schemas applied by
        // position.
        APPLICATOR_PROP_INFO.put(PROP_ITEMS, new ApplicatorPropertyInfo(PROP_ITEMS, ApplicatorPropertySchemaValue.SCHEMA, ApplicatorPropertySchemaValue.SCHEMA_LIST));
        APPLICATOR_PROP_INFO.put(PROP_NOT, new ApplicatorPropertyInfo(PROP_NOT, ApplicatorPropertySchemaValue.SCHEMA));
        APPLICATOR_PROP_INFO.put(PROP_ONE_OF, new ApplicatorPropertyInfo(PROP_ONE_OF, ApplicatorPropertySchemaValue.SCHEMA_LIST));
        APPLICATOR_PROP_INFO.put(PROP_PATTERN_PROPERTIES, new ApplicatorPropertyInfo(PROP_PATTERN_PROPERTIES, ApplicatorPropertySchemaValue.SCHEMA_ASSOC));
        APPLICATOR_PROP_INFO.put(PROP_PROPERTIES, new ApplicatorPropertyInfo(PROP_PROPERTIES, ApplicatorPropertySchemaValue.SCHEMA_ASSOC));
    }

    protected static Map<Type, TypeValidator> TYPE_VALIDATORS = new HashMap<>();

    static
    {
        // The three numeric validators share this one helper, so range checks behave the same for
        // number, integer and integerWithUnitSuffix.
        CommonNumberTypeValidatorDraft04 common = new CommonNumberTypeValidatorDraft04();
        TYPE_VALIDATORS.put(Type.ARRAY, new ArrayTypeValidatorDraft04());
        TYPE_VALIDATORS.put(Type.BOOLEAN, new BooleanTypeValidatorDraft04());
        TYPE_VALIDATORS.put(Type.INTEGER, new IntegerTypeValidatorDraft04(common));
        TYPE_VALIDATORS.put(Type.INTEGER_WITH_UNIT_SUFFIX, new IntegerWithUnitSuffixTypeValidatorDraft04(common));
        TYPE_VALIDATORS.put(Type.NULL, new NullTypeValidatorDraft04());
        TYPE_VALIDATORS.put(Type.NUMBER, new NumberTypeValidatorDraft04(common));
        TYPE_VALIDATORS.put(Type.OBJECT, new ObjectTypeValidatorDraft04());
        TYPE_VALIDATORS.put(Type.STRING, new StringTypeValidatorDraft04());
    }

    /** Keyed by type; the null key navigates schemas that give no type. */
    protected static Map<Type, TypeNavigator> TYPE_NAVIGATORS = new HashMap<>();

    static
    {
        // Every scalar type shares one navigator; only arrays and objects, which hold child
        // values, get their own.
        TypeNavigator scalar = new ScalarTypeNavigatorDraft04();
        TYPE_NAVIGATORS.put(null, new BaseTypeNavigatorDraft04());
        TYPE_NAVIGATORS.put(Type.ARRAY, new ArrayTypeNavigatorDraft04());
        TYPE_NAVIGATORS.put(Type.OBJECT, new ObjectTypeNavigatorDraft04());
        TYPE_NAVIGATORS.put(Type.BOOLEAN, scalar);
        TYPE_NAVIGATORS.put(Type.INTEGER, scalar);
        TYPE_NAVIGATORS.put(Type.INTEGER_WITH_UNIT_SUFFIX, scalar);
        TYPE_NAVIGATORS.put(Type.NULL, scalar);
        TYPE_NAVIGATORS.put(Type.NUMBER, scalar);
        TYPE_NAVIGATORS.put(Type.STRING, scalar);
    }

    static
    {
        // META_SCHEMA_ID is final, so it is assigned inside the try and the catch must throw; the
        // SchemaReference constructor declares ValidationException even for this fixed text.
        try
        {
            META_SCHEMA_ID = new SchemaReference("http://json-schema.org/draft-04/schema#");
            TRANSLATION_TABLE.put(META_SCHEMA_ID,
                new SchemaReference("classpath:/com/tibco/ep/dtm/configuration/hocon/schema/draft04/MetaSchema.schema"));
        }
        catch (ValidationException ve)
        {
            throw new InternalErrorException(SchemaMessageBundle.SCHEMA_REFERENCE_INTERNAL_INIT_ERROR, ve);
        }
        // Built last because the constructor reads META_SCHEMA_ID and TRANSLATION_TABLE; moving
        // this line above the try would hand null to the superclass.
        INSTANCE = new JSONSchemaSpecificationDraft04();
    }

    public JSONSchemaSpecificationDraft04()
    {
        super(new SchemaReference[] { META_SCHEMA_ID }, TRANSLATION_TABLE);
    }

    /**
     * For subclasses that accept other meta-schema ids and supply their own translations while
     * reusing this keyword handling.
     */
    protected JSONSchemaSpecificationDraft04(SchemaReference[] metaSchemaIDs,
                                             Map<SchemaReference, SchemaReference> metaSchemaTranslations)
    {
        super(metaSchemaIDs, metaSchemaTranslations);
    }

    /**
     * Returns the enum array in order with equal elements collapsed, e.g. [a, b, a] gives {a, b};
     * null when enum is missing or not an array, so callers can tell no constraint from an empty
     * enum.
     */
    @Override
    public Set<ConfigValue> getSchemaEnumeratedValues(ConfigObject schemaConfigObject)
    {
        BasicUtils.assertNotNull("schemaConfigObject", schemaConfigObject);
        ConfigValue v = schemaConfigObject.get(PROP_ENUM);
        if (v == null || v.valueType() != ConfigValueType.LIST)
        {
            return null;
        }
        return new LinkedHashSet<>((ConfigList) v);
    }

    /**
     * A true flag gives an empty, non-null indicator; false or absence gives null; any other
     * value, such as a string, comes back as its String.valueOf text, so callers test for null
     * rather than emptiness.
     */
    @Override
    public String getSchemaDeprecatedIndicator(ConfigObject schemaConfigObject)
    {
        ConfigValue v = schemaConfigObject.get(METADATA_PROP_DEPRECATED);
        if (v == null)
        {
            return null;
        }
        if (v.valueType() == ConfigValueType.BOOLEAN)
        {
            return (Boolean) v.unwrapped() ? "" : null;
        }
        return String.valueOf(v.unwrapped());
    }

    /**
     * Accepts one format or a list of them and always returns a list, e.g. format: [ipv4,
     * hostname] yields both names in order; null only when the keyword is absent.
     */
    @Override
    public List<String> getSchemaStringFormats(ConfigObject schemaConfigObject)
    {
        ConfigValue v = schemaConfigObject.get(PROP_FORMAT);
        if (v == null)
        {
            return null;
        }
        List<String> formats = new ArrayList<>();
        if (v.valueType() == ConfigValueType.LIST)
        {
            for (ConfigValue f : (ConfigList) v)
            {
                formats.add(String.valueOf(f.unwrapped()));
            }
        }
        else
        {
            formats.add(String.valueOf(v.unwrapped()));
        }
        return formats;
    }

    /**
     * @param schemaConfigObject the schema the problem was found against
     * @param problemType        the kind of problem
     * @param valueOwnerDesc     the path of the value
     * @param valueDesc          the value, as text
     * @param defaultMessage     the message to use when the schema gives none
     * @return the schema's {@value #PROP_ERROR_MESSAGE} filled in, or the default message
     */
    public String createErrorMessage(ConfigObject schemaConfigObject, ProblemType problemType, String valueOwnerDesc,
                                     String valueDesc, String defaultMessage)
    {
        ConfigValue v = schemaConfigObject.get(PROP_ERROR_MESSAGE);
        // Deprecation notices and non-string errorMessage values keep the default text.
        if (v == null || v.valueType() != ConfigValueType.STRING || problemType == ProblemType.DeprecatedProperty)
        {
            return defaultMessage;
        }
        // MessageFormat puts the path in {0} and the value in {1}, e.g. the template Value {1} at
        // {0} is bad, with path a.b and value 7, gives Value 7 at a.b is bad; an apostrophe in the
        // template is a quote character and must be doubled.
        return MessageFormat.format((String) v.unwrapped(), valueOwnerDesc, valueDesc);
    }

    /**
     * Picks a type from the config value alone: every number maps to NUMBER, never INTEGER, and
     * the remaining case, a config null, maps to NULL.
     */
    @Override
    protected Type getSchemaInferredType(ConfigValue configValue)
    {
        switch (configValue.valueType())
        {
        case OBJECT:
            return Type.OBJECT;
        case LIST:
            return Type.ARRAY;
        case STRING:
            return Type.STRING;
        case BOOLEAN:
            return Type.BOOLEAN;
        case NUMBER:
            return Type.NUMBER;
        default:
            return Type.NULL;
        }
    }

    /**
     * This and the next two getters return the shared static maps themselves, not copies, so a
     * change made through one affects every instance.
     */
    @Override
    public Map<Type, TypeValidator> getTypeValidators()
    {
        return TYPE_VALIDATORS;
    }

    @Override
    public Map<Type, TypeNavigator> getTypeNavigators()
    {
        return TYPE_NAVIGATORS;
    }

    @Override
    public Map<String, ApplicatorPropertyInfo> getApplicatorPropertyInfo()
    {
        return APPLICATOR_PROP_INFO;
    }

    /**
     * Every schema this specification builds is a SchemaDraft04 bound to this instance.
     */
    @Override
    public Schema createSchema(ConfigValue schemaConfigValue, SchemaReference schemaID)
    {
        BasicUtils.assertNotNull("schemaConfigValue", schemaConfigValue);
        BasicUtils.assertNotNull("schemaID", schemaID);
        return new SchemaDraft04(schemaConfigValue, schemaID);
    }

    /** A document of the JSON Schema Draft 04 specification (identifier property "id"). */
    public class SchemaDraft04 extends Schema
    {
        private SchemaDraft04(ConfigValue schemaConfigValue, SchemaReference schemaID)
        {
            // Private, so only the enclosing specification creates these; the inner, non-static
            // class lets it take the meta-schema id from the enclosing instance.
            super(schemaConfigValue, schemaID, "id", JSONSchemaSpecificationDraft04.this.getPrimaryMetaSchemaID());
        }
    }
}
