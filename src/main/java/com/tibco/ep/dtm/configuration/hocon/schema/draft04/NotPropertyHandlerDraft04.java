/*
 * Extracts the sub-schema under not so a validator can require a value to fail it; null comes back
 * both when not is absent and when isSchemaValue rejects its value.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft04;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaLoader;
import com.typesafe.config.ConfigValue;

/**
 * Reads the {@value JSONSchemaSpecificationDraft04#PROP_NOT} keyword of a schema.
 */
public class NotPropertyHandlerDraft04 extends PropertyHandlerDraft04
{
    public NotPropertyHandlerDraft04(SchemaLoader schemaLoader)
    {
        super(schemaLoader);
    }

    /**
     * @param schema a schema
     * @return the schema a value must not match, or null if the keyword is absent
     */
    public Schema handleProperty(Schema schema)
    {
        ConfigValue v = schema.asConfigObject().get(JSONSchemaSpecificationDraft04.PROP_NOT);
        return isSchemaValue(v) ? subSchema(schema, v, JSONSchemaSpecificationDraft04.PROP_NOT) : null;
    }
}
