/*
 * Reads one keyword of a schema as a sub-schema. It creates the sub-schema under a child
 * identifier and follows its $ref once through the loader. If that reference cannot be loaded, it
 * falls back to the schema as written.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

/**
 * Helpers for keywords whose value is a schema.
 */
public final class ApplicatorHelpers
{
    private ApplicatorHelpers()
    {
    }

    /**
     * @param spec         the specification of the schema
     * @param schemaLoader the loader (to follow a {@code $ref} in the value)
     * @param schema       the schema holding the keyword
     * @param propName     the keyword
     * @return the keyword's value as a schema (its reference followed), or null if the keyword is
     *         absent or not a schema
     */
    public static Schema createSchemaForApplicatorPropertyValue(JSONSchemaSpecification spec, SchemaLoader schemaLoader,
                                                                Schema schema, String propName)
    {
        BasicUtils.assertNotNull("spec", spec);
        BasicUtils.assertNotNull("schemaLoader", schemaLoader);
        BasicUtils.assertNotNull("schema", schema);
        ConfigValue v = schema.asConfigObject().get(propName);
        // Only an object or a boolean (true or false) counts as a schema in JSON Schema. Any other
        // value, such as a string or number, yields null.
        if (v == null || (v.valueType() != ConfigValueType.OBJECT && v.valueType() != ConfigValueType.BOOLEAN))
        {
            return null;
        }
        // The child's identifier is the parent's identifier extended by the keyword, so references
        // inside it resolve from there.
        Schema sub = spec.createSchema(v, schema.getID().createChildReference(propName));
        SchemaLoader.ReferenceResult ref = schemaLoader.getReference(sub);
        if (ref == null)
        {
            return sub;
        }
        // The problem list and cycle list are new and thrown away, and no dynamic scope is kept. A
        // failed load therefore returns the unresolved sub-schema instead of reporting an error.
        Schema resolved = schemaLoader.resolveReference(ref, new ValidationProblemList(), new java.util.ArrayList<>(), null);
        return resolved != null ? resolved : sub;
    }
}
