/*
 * Adds reading of the Draft 06 propertyNames keyword to the Draft 04 object keyword handler; the
 * Draft 06 object validator uses it.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft06;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaLoader;
import com.tibco.ep.dtm.configuration.hocon.schema.draft04.ObjectPropertiesHandlerDraft04;
import com.typesafe.config.ConfigValue;

/**
 * Reads the object keywords of a Draft 06 schema: those of Draft 04 and propertyNames.
 */
public class ObjectPropertiesHandlerDraft06 extends ObjectPropertiesHandlerDraft04
{
    public ObjectPropertiesHandlerDraft06(SchemaLoader schemaLoader)
    {
        super(schemaLoader);
    }

    /**
     * @param schema a schema
     * @return the schema every property name must match, or null
     */
    public Schema getPropertyNamesSchema(Schema schema)
    {
        ConfigValue v = schema.asConfigObject().get(JSONSchemaSpecificationDraft06.PROP_PROPERTY_NAMES);
        // An absent keyword, or a value other than an object or boolean, gives null; otherwise the
        // sub-schema is identified under the path propertyNames.
        return isSchemaValue(v) ? subSchema(schema, v, JSONSchemaSpecificationDraft06.PROP_PROPERTY_NAMES) : null;
    }
}
