/*
 * Collects the object keywords of one schema into a PropertiesResult read by the object validator.
 * handleProperty wraps each property, pattern-property and schema-valued additionalProperties
 * value as a sub-schema, compiles each pattern once, and records required names, size limits and
 * sample name templates. Values of the wrong kind are skipped, leaving the defaults in place. A
 * new result is built on every call and nothing is cached.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft04;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaLoader;
import com.typesafe.config.ConfigList;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Reads the object keywords of a schema: properties, patternProperties, additionalProperties,
 * required, minProperties, maxProperties, and the sample-name templates used to generate samples
 * ({@value #PROP_SAMPLE_ADDITIONAL_PROPERTIES_TEMPLATE}, {@value #PROP_SAMPLE_PATTERN_PROPERTIES_TEMPLATES}).
 */
public class ObjectPropertiesHandlerDraft04 extends PropertyHandlerDraft04
{
    /**
     * A string template for sample additional-property names, and an object mapping pattern text
     * to a template for names matching that pattern.
     */
    public static final String PROP_SAMPLE_ADDITIONAL_PROPERTIES_TEMPLATE = "sampleAdditionalPropertiesTemplate";
    public static final String PROP_SAMPLE_PATTERN_PROPERTIES_TEMPLATES = "samplePatternPropertiesTemplates";

    /** The object keywords of one schema. */
    public static class PropertiesResult
    {
        /**
         * A TreeMap, so callers see names in sorted order rather than schema order.
         */
        private final Map<String, Schema> propertiesSchemas = new TreeMap<>();
        /**
         * Keeps schema order; every key here also has an entry in compiledPatterns, which the
         * object validator relies on when it looks a pattern up.
         */
        private final Map<String, Schema> patternPropertiesSchemas = new LinkedHashMap<>();
        private final Map<String, Pattern> compiledPatterns = new HashMap<>();
        private final Map<String, String> samplePatternPropertiesTemplates = new HashMap<>();
        /**
         * Non-string entries are dropped and duplicate names are kept.
         */
        private final List<String> requiredProperties = new ArrayList<>();
        private Schema additionalPropertiesSchema;
        /**
         * Stays true unless additionalProperties is the boolean false; a schema value leaves it
         * true and sets additionalPropertiesSchema instead.
         */
        private boolean additionalPropertiesAllowed = true;
        private String sampleAdditionalPropertiesTemplate;
        /**
         * -1 marks an absent limit; handleProperty always overwrites both.
         */
        private long minProperties = -1;
        private long maxProperties = -1;

        /** @return the schemas of the named properties, by name */
        public Map<String, Schema> getPropertiesSchemas()
        {
            // Returns the result's own map, not a copy, as every getter here does, so a caller who
            // changes one changes what later readers of this result see.
            return propertiesSchemas;
        }

        /** @return the schemas of the properties matched by patterns, by pattern */
        public Map<String, Schema> getPatternPropertiesSchemas()
        {
            return patternPropertiesSchemas;
        }

        /** @return the compiled patterns, by pattern text */
        public Map<String, Pattern> getCompiledPatterns()
        {
            return compiledPatterns;
        }

        /** @return the sample property name templates, by pattern text */
        public Map<String, String> getSamplePatternPropertiesTemplates()
        {
            return samplePatternPropertiesTemplates;
        }

        public List<String> getRequiredProperties()
        {
            return requiredProperties;
        }

        /** @return the schema of the other properties; null if any is allowed or none is */
        public Schema getAdditionalPropertiesSchema()
        {
            return additionalPropertiesSchema;
        }

        /** @return false if the schema says {@code additionalProperties: false} */
        public boolean isAdditionalPropertiesAllowed()
        {
            return additionalPropertiesAllowed;
        }

        public String getSampleAdditionalPropertiesTemplate()
        {
            return sampleAdditionalPropertiesTemplate;
        }

        /** @return the minimum number of properties, -1 if not given */
        public long getMinProperties()
        {
            return minProperties;
        }

        /** @return the maximum number of properties, -1 if not given */
        public long getMaxProperties()
        {
            return maxProperties;
        }
    }

    public ObjectPropertiesHandlerDraft04(SchemaLoader schemaLoader)
    {
        super(schemaLoader);
    }

    /**
     * @param schema a schema
     * @return its object keywords (empty maps when absent)
     */
    public PropertiesResult handleProperty(Schema schema)
    {
        PropertiesResult result = new PropertiesResult();
        ConfigObject o = schema.asConfigObject();
        ConfigValue v = o.get(JSONSchemaSpecificationDraft04.PROP_PROPERTIES);
        if (v != null && v.valueType() == ConfigValueType.OBJECT)
        {
            for (Map.Entry<String, ConfigValue> ent : ((ConfigObject) v).entrySet())
            {
                if (isSchemaValue(ent.getValue()))
                {
                    result.propertiesSchemas.put(ent.getKey(),
                        subSchema(schema, ent.getValue(), JSONSchemaSpecificationDraft04.PROP_PROPERTIES, ent.getKey()));
                }
            }
        }
        // Templates are kept only for patterns that both compile and hold schema values.
        ConfigValue templates = o.get(PROP_SAMPLE_PATTERN_PROPERTIES_TEMPLATES);
        v = o.get(JSONSchemaSpecificationDraft04.PROP_PATTERN_PROPERTIES);
        if (v != null && v.valueType() == ConfigValueType.OBJECT)
        {
            for (Map.Entry<String, ConfigValue> ent : ((ConfigObject) v).entrySet())
            {
                if (!isSchemaValue(ent.getValue()))
                {
                    continue;
                }
                try
                {
                    // Compiled before the schema is stored, so a pattern with a syntax error is
                    // left out of both maps and never applies to any property name.
                    result.compiledPatterns.put(ent.getKey(), Pattern.compile(ent.getKey()));
                }
                catch (PatternSyntaxException e)
                {
                    continue;
                }
                result.patternPropertiesSchemas.put(ent.getKey(),
                    subSchema(schema, ent.getValue(), JSONSchemaSpecificationDraft04.PROP_PATTERN_PROPERTIES, ent.getKey()));
                if (templates != null && templates.valueType() == ConfigValueType.OBJECT)
                {
                    ConfigValue t = ((ConfigObject) templates).get(ent.getKey());
                    if (t != null && t.valueType() == ConfigValueType.STRING)
                    {
                        result.samplePatternPropertiesTemplates.put(ent.getKey(), (String) t.unwrapped());
                    }
                }
            }
        }
        v = o.get(JSONSchemaSpecificationDraft04.PROP_ADDITIONAL_PROPERTIES);
        if (v != null)
        {
            // Other value types leave the defaults: extra properties allowed and no schema for
            // them.
            if (v.valueType() == ConfigValueType.BOOLEAN)
            {
                result.additionalPropertiesAllowed = (Boolean) v.unwrapped();
            }
            else if (v.valueType() == ConfigValueType.OBJECT)
            {
                result.additionalPropertiesSchema =
                    subSchema(schema, v, JSONSchemaSpecificationDraft04.PROP_ADDITIONAL_PROPERTIES);
            }
        }
        v = o.get(PROP_SAMPLE_ADDITIONAL_PROPERTIES_TEMPLATE);
        if (v != null && v.valueType() == ConfigValueType.STRING)
        {
            result.sampleAdditionalPropertiesTemplate = (String) v.unwrapped();
        }
        v = o.get(JSONSchemaSpecificationDraft04.PROP_REQUIRED);
        if (v != null && v.valueType() == ConfigValueType.LIST)
        {
            for (ConfigValue r : (ConfigList) v)
            {
                if (r.valueType() == ConfigValueType.STRING)
                {
                    result.requiredProperties.add((String) r.unwrapped());
                }
            }
        }
        // Set even when absent, in which case longValue stores -1.
        result.minProperties = longValue(o.get(JSONSchemaSpecificationDraft04.PROP_MIN_PROPERTIES));
        result.maxProperties = longValue(o.get(JSONSchemaSpecificationDraft04.PROP_MAX_PROPERTIES));
        return result;
    }

    /** @return the value as a long, or -1 if it is not a number */
    static long longValue(ConfigValue v)
    {
        if (v != null && v.valueType() == ConfigValueType.NUMBER)
        {
            // longValue drops any fraction, e.g. minProperties 2.7 becomes 2.
            return ((Number) v.unwrapped()).longValue();
        }
        return -1;
    }
}
