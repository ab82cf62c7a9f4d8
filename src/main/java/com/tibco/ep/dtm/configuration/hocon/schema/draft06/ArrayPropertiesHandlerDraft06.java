/*
 * Adds reading of the Draft 06 contains keyword to the Draft 04 array keyword handler; the Draft
 * 06 array validator uses it.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft06;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaLoader;
import com.tibco.ep.dtm.configuration.hocon.schema.draft04.ArrayPropertiesHandlerDraft04;
import com.typesafe.config.ConfigValue;

/**
 * Reads the array keywords of a Draft 06 schema: those of Draft 04 and contains.
 */
public class ArrayPropertiesHandlerDraft06 extends ArrayPropertiesHandlerDraft04
{
    public ArrayPropertiesHandlerDraft06(SchemaLoader schemaLoader)
    {
        super(schemaLoader);
    }

    /**
     * @param schema a schema
     * @return the schema at least one element must match, or null
     */
    public Schema getContainsSchema(Schema schema)
    {
        ConfigValue v = schema.asConfigObject().get(JSONSchemaSpecificationDraft06.PROP_CONTAINS);
        // An absent keyword, or one holding something other than an object or boolean, gives null;
        // otherwise the sub-schema is identified under the path contains.
        return isSchemaValue(v) ? subSchema(schema, v, JSONSchemaSpecificationDraft06.PROP_CONTAINS) : null;
    }
}
