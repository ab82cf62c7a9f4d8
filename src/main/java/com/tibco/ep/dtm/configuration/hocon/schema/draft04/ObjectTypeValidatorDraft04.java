/*
 * Checks an object value against its schema's object keywords: it reads them through
 * ObjectPropertiesHandlerDraft04, reports missing required names, validates each member against
 * its named, pattern or additional-properties schema by calling back into the Validator, then
 * applies dependencies and the property-count limits. Problems are appended to the caller's list
 * and checking goes on after each, so one object can yield many. getPropertiesHandler and
 * validatePropertyName are protected hooks that a later draft can override.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft04;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaMessageBundle;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem.ProblemType;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblemList;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.typesafe.config.ConfigList;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.text.MessageFormat;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Validates objects: required, properties, patternProperties, additionalProperties,
 * dependencies, minProperties, maxProperties.
 */
public class ObjectTypeValidatorDraft04 extends TypedValidatorDraft04
{
    protected ObjectTypeValidatorDraft04()
    {
    }

    @Override
    protected Schema.Type getType()
    {
        return Schema.Type.OBJECT;
    }

    @Override
    public boolean isValidInstance(ConfigValue configValue)
    {
        return configValue.valueType() == ConfigValueType.OBJECT;
    }

    /** @return the handler of the object keywords of this specification */
    protected ObjectPropertiesHandlerDraft04 getPropertiesHandler(Validator validator)
    {
        // A new handler per call, so the schema's keywords are read again each time an object is
        // validated.
        return new ObjectPropertiesHandlerDraft04(validator.getSchemaLoader());
    }

    @Override
    protected void validateType(Schema schema, Validator validator, String valueOwnerDesc, ConfigValue configValue,
                                ValidationProblemList problems)
    {
        ConfigObject object = (ConfigObject) configValue;
        ObjectPropertiesHandlerDraft04.PropertiesResult result = getPropertiesHandler(validator).handleProperty(schema);
        // Each missing name gives one problem against the whole object, e.g. required [a, b] on
        // {a: 1} reports only b.
        for (String required : result.getRequiredProperties())
        {
            if (!object.containsKey(required))
            {
                addError(schema, ProblemType.RequiredPropertyMissing, valueOwnerDesc, configValue,
                    MessageFormat.format(SchemaMessageBundle.OBJECT_VALIDATOR_REQUIRED_PROPERTY_MISSING,
                        valueOwnerDesc, required), problems);
            }
        }
        for (Map.Entry<String, ConfigValue> ent : object.entrySet())
        {
            String key = ent.getKey();
            String path = childPath(valueOwnerDesc, key);
            boolean matched = false;
            // A member can match its named schema and several patterns at once and is validated
            // against each one it matches.
            Schema propertySchema = result.getPropertiesSchemas().get(key);
            if (propertySchema != null)
            {
                matched = true;
                validator.validate(path, ent.getValue(), propertySchema, problems);
            }
            for (Map.Entry<String, Schema> pat : result.getPatternPropertiesSchemas().entrySet())
            {
                Pattern p = result.getCompiledPatterns().get(pat.getKey());
                // find matches anywhere in the name, so pattern a accepts both a and bad unless
                // anchored with ^ and $.
                if (p.matcher(key).find())
                {
                    matched = true;
                    validator.validate(path, ent.getValue(), pat.getValue(), problems);
                }
            }
            // Only members that no named or pattern schema matched reach here; a schema for
            // additional properties wins over the boolean, and with no schema and no false the
            // member passes unchecked.
            if (!matched)
            {
                if (result.getAdditionalPropertiesSchema() != null)
                {
                    validator.validate(path, ent.getValue(), result.getAdditionalPropertiesSchema(), problems);
                }
                else if (!result.isAdditionalPropertiesAllowed())
                {
                    addError(schema, ProblemType.AdditionalPropertiesInvalid, path, ent.getValue(),
                        MessageFormat.format(SchemaMessageBundle.OBJECT_VALIDATOR_PROPERTY_NOT_ALLOWED,
                            valueOwnerDesc, key), problems);
                }
            }
            // Called for every member, matched or not; empty in this class.
            validatePropertyName(schema, validator, path, key, ent.getValue(), problems);
        }
        ConfigValue dependencies = schema.asConfigObject().get(JSONSchemaSpecificationDraft04.PROP_DEPENDENCIES);
        // A dependencies value that is not an object is ignored.
        if (dependencies instanceof ConfigObject)
        {
            // a present property needs the names listed for it, or its value must match the schema given
            for (Map.Entry<String, ConfigValue> dep : ((ConfigObject) dependencies).entrySet())
            {
                if (!object.containsKey(dep.getKey()))
                {
                    continue;
                }
                if (dep.getValue() instanceof ConfigList)
                {
                    // Entries are compared by their text form, e.g. dependencies {card: [billing]}
                    // on {card: 1} reports billing missing.
                    for (Object required : ((ConfigList) dep.getValue()).unwrapped())
                    {
                        if (!object.containsKey(String.valueOf(required)))
                        {
                            addError(schema, ProblemType.RequiredPropertyMissing, valueOwnerDesc, configValue,
                                MessageFormat.format(SchemaMessageBundle.OBJECT_VALIDATOR_REQUIRED_PROPERTY_MISSING,
                                    valueOwnerDesc, required), problems);
                        }
                    }
                }
                else
                {
                    // A schema dependency is checked against the whole object at the object's own
                    // path, not the member's.
                    validator.validate(valueOwnerDesc, configValue, PropertyHandlerDraft04.subSchema(schema,
                        dep.getValue(), JSONSchemaSpecificationDraft04.PROP_DEPENDENCIES, dep.getKey()), problems);
                }
            }
        }
        // -1 means the limit is absent; e.g. minProperties 2 on {a: 1} reports size 1 against 2.
        if (result.getMinProperties() != -1 && object.size() < result.getMinProperties())
        {
            addError(schema, ProblemType.ObjectTooFewProperties, valueOwnerDesc, configValue,
                MessageFormat.format(SchemaMessageBundle.OBJECT_VALIDATOR_TOO_FEW_PROPERTIES, valueOwnerDesc,
                    object.size(), result.getMinProperties()), problems);
        }
        if (result.getMaxProperties() != -1 && object.size() > result.getMaxProperties())
        {
            addError(schema, ProblemType.ObjectTooManyProperties, valueOwnerDesc, configValue,
                MessageFormat.format(SchemaMessageBundle.OBJECT_VALIDATOR_TOO_MANY_PROPERTIES, valueOwnerDesc,
                    object.size(), result.getMaxProperties()), problems);
        }
    }

    /** Checks the name of a property; nothing to check before Draft 06. */
    protected void validatePropertyName(Schema schema, Validator validator, String path, String key,
                                        ConfigValue value, ValidationProblemList problems)
    {
    }
}
