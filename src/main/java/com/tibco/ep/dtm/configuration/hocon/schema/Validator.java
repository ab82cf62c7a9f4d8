/*
 * Checks a parsed configuration in two layers. The envelope is checked by hand. Then each member
 * of the configuration object is matched to a schema through the SchemaLoader and passed to the
 * per-value validate. That method picks the JSON Schema specification named by the schema's
 * meta-schema and lets it check the value by type. Type validators call back into validate for
 * sub-schemas, so one problem list gathers everything. Problems are collected and never thrown,
 * and the envelope checks keep going after a failure so that all of them are reported together.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem.ProblemType;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem.SeverityLevel;
import com.tibco.ep.dtm.configuration.hocon.schema.draft07.JSONSchemaSpecificationDraft07;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigUtil;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Validates HOCON configurations against the JSON schemas of their configuration classes.
 * <p>
 * A configuration is an envelope {@code name}, {@code version}, {@code type} (strings) and
 * {@code configuration}, an object with one member per configuration class; each member is
 * validated against the schema whose {@code configurationType} is the type and whose
 * {@code configurationClassName} is the member name (see {@link SchemaLoader#findConfigSchema}).
 * Members without a schema are left to the parser. Every problem carries the path of the value
 * and its origin (line).
 */
public class Validator
{
    /** Envelope keys. */
    static final String NAME = "name";
    static final String VERSION = "version";
    static final String TYPE = "type";
    static final String CONFIGURATION = "configuration";

    private final SchemaLoader schemaLoader;
    /**
     * Both getters return this list and the dynamic-scope list themselves, not copies, so callers
     * that follow references change this validator's state through them; nothing in this class
     * adds to or clears either list.
     */
    private final List<SchemaReference> referenceCycleDetectList = new ArrayList<>();
    private final List<SchemaReference> dynamicScope = new ArrayList<>();

    /** One loader (and so one copy of the schemas) per class loader. */
    private static final Map<ClassLoader, SchemaLoader> LOADERS = new java.util.WeakHashMap<>();

    /** A validator finding schemas through the thread's context class loader (or this class's). */
    public Validator()
    {
        // Every default-constructed validator on the same class loader shares one SchemaLoader, so
        // schemas are read once per loader rather than once per validator.
        this(sharedLoader(defaultClassLoader()));
    }

    private static SchemaLoader sharedLoader(ClassLoader classLoader)
    {
        synchronized (LOADERS)
        {
            // computeIfAbsent runs inside the lock, so two threads asking for the same new class
            // loader still end up with a single SchemaLoader.
            return LOADERS.computeIfAbsent(classLoader, SchemaLoader::new);
        }
    }

    public Validator(SchemaLoader schemaLoader)
    {
        this.schemaLoader = BasicUtils.assertNotNull("schemaLoader", schemaLoader);
    }

    static ClassLoader defaultClassLoader()
    {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // A thread may have no context loader (null); in that case the loader that defined
        // Validator is used.
        return cl != null ? cl : Validator.class.getClassLoader();
    }

    public SchemaLoader getSchemaLoader()
    {
        return schemaLoader;
    }

    /** @return the references followed since the last schema without one (cycle detection) */
    public List<SchemaReference> getReferenceCycleDetectList()
    {
        return referenceCycleDetectList;
    }

    /** @return the documents entered through references, outermost first */
    public List<SchemaReference> getDynamicScope()
    {
        return dynamicScope;
    }

    /**
     * Validates a whole configuration.
     *
     * @param config the parsed configuration
     * @return the problems found
     */
    public ValidationResult validate(Config config)
    {
        BasicUtils.assertNotNull("config", config);
        ValidationProblemList problems = new ValidationProblemList();
        ConfigObject root = config.root();
        ValidatorOrigin rootOrigin = new ValidatorOrigin(root.origin());
        for (String key : new String[] { NAME, VERSION, TYPE })
        {
            // Each of name, version and type must exist and be a non-empty string. A missing key
            // is blamed on the root origin, because the key has no origin of its own. A wrong
            // value is blamed on the value itself.
            ConfigValue v = root.get(key);
            if (v == null)
            {
                problems.add(new ValidationProblem(SeverityLevel.Error, ProblemType.RequiredPropertyMissing, rootOrigin,
                    MessageFormat.format(SchemaMessageBundle.OBJECT_VALIDATOR_REQUIRED_PROPERTY_MISSING, "root", key)));
            }
            else if (v.valueType() != ConfigValueType.STRING || ((String) v.unwrapped()).isEmpty())
            {
                // The String cast in the condition is reached only for STRING values, because ||
                // stops at the first true test. An empty string is reported as a type problem,
                // just as a number would be.
                problems.add(TypeValidator.makeValueTypeProblem(key, v, Schema.Type.STRING));
            }
        }
        for (String key : root.keySet())
        {
            // Any root key outside the four envelope keys is an error at that key's own origin.
            // For example, a stray key version2 yields one AdditionalPropertiesInvalid problem.
            if (!key.equals(NAME) && !key.equals(VERSION) && !key.equals(TYPE) && !key.equals(CONFIGURATION))
            {
                problems.add(new ValidationProblem(SeverityLevel.Error, ProblemType.AdditionalPropertiesInvalid,
                    new ValidatorOrigin(root.get(key).origin()),
                    MessageFormat.format(SchemaMessageBundle.OBJECT_VALIDATOR_PROPERTY_NOT_ALLOWED, "root", key)));
            }
        }
        // The branches are exclusive: a missing, non-object or empty configuration is reported,
        // and nothing beneath it is validated.
        ConfigValue configuration = root.get(CONFIGURATION);
        if (configuration == null)
        {
            problems.add(new ValidationProblem(SeverityLevel.Error, ProblemType.RequiredPropertyMissing, rootOrigin,
                MessageFormat.format(SchemaMessageBundle.OBJECT_VALIDATOR_REQUIRED_PROPERTY_MISSING, "root", CONFIGURATION)));
        }
        else if (configuration.valueType() != ConfigValueType.OBJECT)
        {
            problems.add(TypeValidator.makeValueTypeProblem(CONFIGURATION, configuration, Schema.Type.OBJECT));
        }
        else if (((ConfigObject) configuration).isEmpty())
        {
            problems.add(new ValidationProblem(SeverityLevel.Error, ProblemType.ObjectTooFewProperties,
                new ValidatorOrigin(configuration.origin()),
                MessageFormat.format(SchemaMessageBundle.VALIDATOR_NO_CONFIGURATION_OBJECTS, CONFIGURATION)));
        }
        else if (root.get(TYPE) != null && root.get(TYPE).valueType() == ConfigValueType.STRING)
        {
            // Reached only when type is a string. If type is missing or of another kind, that is
            // already reported above and the members are not validated at all.
            String type = (String) root.get(TYPE).unwrapped();
            for (Map.Entry<String, ConfigValue> ent : ((ConfigObject) configuration).entrySet())
            {
                // A member with no schema for this type and name is passed over, so it produces no
                // problem here.
                Schema schema = schemaLoader.findConfigSchema(type, ent.getKey());
                if (schema != null)
                {
                    // joinPath quotes keys that need it, so a member named a.b shows as
                    // configuration."a.b" instead of looking like two nested keys.
                    validate(CONFIGURATION + "." + ConfigUtil.joinPath(ent.getKey()), ent.getValue(), schema, problems);
                }
            }
        }
        return new ValidationResult(problems);
    }

    /**
     * Validates a value against a schema.
     *
     * @param valueOwnerDesc the path of the value, for messages
     * @param configValue    the value
     * @param schema         the schema
     * @param problems       where problems go
     */
    public void validate(String valueOwnerDesc, ConfigValue configValue, Schema schema, ValidationProblemList problems)
    {
        BasicUtils.assertNotNull("configValue", configValue);
        BasicUtils.assertNotNull("schema", schema);
        BasicUtils.assertNotNull("problems", problems);
        // A universal-positive schema accepts any value without a specification lookup. A
        // universal-negative one rejects any value with one error at the value's origin.
        if (schema.isUniversalPositive())
        {
            return;
        }
        if (schema.isUniversalNegative())
        {
            problems.add(new ValidationProblem(SeverityLevel.Error, ProblemType.NotOperatorInvalid,
                new ValidatorOrigin(configValue.origin()),
                MessageFormat.format(SchemaMessageBundle.VALIDATOR_NO_VALUE_ALLOWED, valueOwnerDesc)));
            return;
        }
        // The specification is looked up for each schema from its own meta-schema ID, not fixed
        // for the validator.
        JSONSchemaSpecification spec = JSONSchemaSpecificationFactory.getSpecification(schema.getMetaSchemaID());
        spec.validateAgainstType(schema, this, valueOwnerDesc, configValue, problems);
        // Type checks run first. The if/then/else pass follows, and only for Draft 07
        // specifications, so other drafts never act on those keywords here.
        if (spec instanceof JSONSchemaSpecificationDraft07)
        {
            validateConditional(schema, spec, valueOwnerDesc, configValue, problems);
        }
    }

    /** Draft 07 if / then / else: the value must match "then" if it matches "if", else "else". */
    private void validateConditional(Schema schema, JSONSchemaSpecification spec, String valueOwnerDesc,
                                     ConfigValue configValue, ValidationProblemList problems)
    {
        ConfigObject o = schema.asConfigObject();
        ConfigValue ifValue = o.get(JSONSchemaSpecificationDraft07.PROP_IF);
        if (ifValue == null)
        {
            return;
        }
        // The if schema is checked into a throw-away list, so its failures choose the branch but
        // never reach the caller. Only errors count, so an if that raises just warnings counts as
        // matched. Example: if requires a string, the value 5 fails it, so else is applied, and
        // nothing is applied when the chosen keyword is absent.
        ValidationProblemList ifProblems = new ValidationProblemList();
        validate(valueOwnerDesc, configValue,
            spec.createSchema(ifValue, schema.getID().createChildReference(JSONSchemaSpecificationDraft07.PROP_IF)), ifProblems);
        String branch = ifProblems.hasErrors() ? JSONSchemaSpecificationDraft07.PROP_ELSE : JSONSchemaSpecificationDraft07.PROP_THEN;
        ConfigValue branchValue = o.get(branch);
        if (branchValue != null)
        {
            validate(valueOwnerDesc, configValue, spec.createSchema(branchValue, schema.getID().createChildReference(branch)),
                problems);
        }
    }
}
