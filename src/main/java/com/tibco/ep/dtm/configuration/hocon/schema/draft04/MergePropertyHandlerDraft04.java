/*
 * Resolves a $merge keyword into one schema: it checks that source and with are both objects,
 * follows any chain of references in source through the schema loader, then applies with over the
 * result as a recursive merge patch. A malformed keyword adds an error to the caller's list and
 * returns null; an unresolvable reference also returns null.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft04;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaLoader;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaMessageBundle;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblemList;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidatorOrigin;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;

/**
 * Reads the {@value JSONSchemaSpecificationDraft04#PROP_MERGE} keyword: {@code {"source": S,
 * "with": W}} stands for the schema S (which may be a {@code $ref}) with the members of W merged
 * into it, recursively for objects (a JSON merge patch; a null member removes the key).
 */
public class MergePropertyHandlerDraft04 extends PropertyHandlerDraft04
{
    public static final String PROP_SOURCE = "source";
    public static final String PROP_WITH = "with";

    public MergePropertyHandlerDraft04(SchemaLoader schemaLoader)
    {
        super(schemaLoader);
    }

    /**
     * @param schema   a schema
     * @param problems where problems go
     * @return the merged schema, or null if the keyword is absent or wrong
     */
    public Schema handleProperty(Schema schema, ValidationProblemList problems)
    {
        ConfigValue v = schema.asConfigObject().get(JSONSchemaSpecificationDraft04.PROP_MERGE);
        if (v == null)
        {
            return null;
        }
        // A $merge that is not an object leaves both parts null, so it lands in the same error as
        // a missing part.
        ConfigValue source = v.valueType() == ConfigValueType.OBJECT ? ((ConfigObject) v).get(PROP_SOURCE) : null;
        ConfigValue with = v.valueType() == ConfigValueType.OBJECT ? ((ConfigObject) v).get(PROP_WITH) : null;
        if (source == null || source.valueType() != ConfigValueType.OBJECT || with == null
            || with.valueType() != ConfigValueType.OBJECT)
        {
            problems.add(new ValidationProblem(ValidationProblem.SeverityLevel.Error, ValidationProblem.ProblemType.SchemaInvalid,
                new ValidatorOrigin(v.origin()), MessageFormat.format(SchemaMessageBundle.MERGE_HANDLER_INVALID, schema)));
            return null;
        }
        // Wrapped as a sub-schema under $merge, source so the loader can inspect it for a
        // reference.
        Schema sourceSchema = subSchema(schema, source, JSONSchemaSpecificationDraft04.PROP_MERGE, PROP_SOURCE);
        // follow a chain of references in the source
        SchemaLoader.ReferenceResult ref;
        while ((ref = getSchemaLoader().getReference(sourceSchema)) != null)
        {
            Schema resolved = getSchemaLoader().resolveReference(ref, problems, new ArrayList<>(), null);
            if (resolved == null)
            {
                // A failed resolution abandons the whole merge; no problem is added at this point.
                return null;
            }
            // E.g. a source {$ref: X, description: d} where X is {type: string} becomes {type:
            // string, description: d}; the loop then runs again in case the result still holds a
            // reference.
            if (sourceSchema.asConfigObject().size() > 1)
            {
                // keywords beside the $ref are merged over the referenced schema
                resolved = subSchema(resolved, merge(resolved.asConfigObject(),
                    sourceSchema.asConfigObject().withoutKey("$ref")));
            }
            sourceSchema = resolved;
        }
        ConfigObject merged = merge(sourceSchema.asConfigObject(), (ConfigObject) with);
        return subSchema(schema, merged, JSONSchemaSpecificationDraft04.PROP_MERGE);
    }

    /**
     * Builds a new object and alters neither input, since ConfigObject is immutable and withValue
     * and withoutKey return new objects. A null member removes the key, an object over an object
     * merges recursively, and anything else, lists included, replaces the target value: target
     * {properties: {a: {type: string}, b: {}}} with patch {properties: {a: {minLength: 1}, b:
     * null}} gives {properties: {a: {type: string, minLength: 1}}}.
     */
    private static ConfigObject merge(ConfigObject target, ConfigObject patch)
    {
        ConfigObject result = target;
        for (Map.Entry<String, ConfigValue> ent : patch.entrySet())
        {
            ConfigValue pv = ent.getValue();
            ConfigValue tv = result.get(ent.getKey());
            if (pv.valueType() == ConfigValueType.NULL)
            {
                result = result.withoutKey(ent.getKey());
            }
            else if (pv.valueType() == ConfigValueType.OBJECT && tv != null && tv.valueType() == ConfigValueType.OBJECT)
            {
                result = result.withValue(ent.getKey(), merge((ConfigObject) tv, (ConfigObject) pv));
            }
            else
            {
                result = result.withValue(ent.getKey(), pv);
            }
        }
        return result;
    }
}
