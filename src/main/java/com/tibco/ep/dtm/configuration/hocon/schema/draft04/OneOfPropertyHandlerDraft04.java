/*
 * Returns the oneOf sub-schemas of a schema by passing the keyword name to the shared list reader
 * of the base class, so an absent or non-list value gives an empty list rather than an error.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft04;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaLoader;

import java.util.List;

/**
 * Reads the {@value JSONSchemaSpecificationDraft04#PROP_ONE_OF} keyword of a schema.
 */
public class OneOfPropertyHandlerDraft04 extends PropertyHandlerDraft04
{
    public OneOfPropertyHandlerDraft04(SchemaLoader schemaLoader)
    {
        super(schemaLoader);
    }

    /**
     * @param schema a schema
     * @return the sub-schemas of the keyword, empty if it is absent
     */
    public List<Schema> handleProperty(Schema schema)
    {
        return schemaList(schema, JSONSchemaSpecificationDraft04.PROP_ONE_OF);
    }
}
