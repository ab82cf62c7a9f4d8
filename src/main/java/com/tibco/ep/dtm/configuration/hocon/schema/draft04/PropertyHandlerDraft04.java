/*
 * Gives the keyword handlers one way to turn parts of a schema's configuration into sub-schemas.
 * isSchemaValue decides which values can be schemas, subSchema builds one, and schemaList applies
 * both to each member of a list-valued keyword. All helpers are static and keep no state.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft04;

import com.tibco.ep.dtm.configuration.hocon.schema.JSONSchemaSpecificationFactory;
import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaConsumer;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaLoader;
import com.typesafe.config.ConfigList;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the handlers that read one keyword of a schema and give its sub-schemas.
 */
public abstract class PropertyHandlerDraft04 extends SchemaConsumer
{
    protected PropertyHandlerDraft04(SchemaLoader schemaLoader)
    {
        super(schemaLoader);
    }

    /** @return true if the value can be a schema (an object or a boolean) */
    protected static boolean isSchemaValue(ConfigValue v)
    {
        // Only objects and booleans pass; a null (absent keyword), string, number or list gives
        // false.
        return v != null && (v.valueType() == ConfigValueType.OBJECT || v.valueType() == ConfigValueType.BOOLEAN);
    }

    /**
     * @param parent the schema holding the value
     * @param value  the value of a keyword (or a part of it)
     * @param path   the path of the value below the parent, for its identifier
     * @return the value as a schema of the parent's specification
     */
    protected static Schema subSchema(Schema parent, ConfigValue value, String... path)
    {
        // The specification is looked up from the parent's metaschema ID, so a sub-schema is read
        // by the same draft as the schema that holds it.
        return JSONSchemaSpecificationFactory.getSpecification(parent.getMetaSchemaID())
            .createSchema(value, parent.getID().createChildReference(path));
    }

    /**
     * @param schema a schema
     * @param prop   a keyword whose value is a list of schemas
     * @return the schemas, empty if the keyword is absent
     */
    protected static List<Schema> schemaList(Schema schema, String prop)
    {
        List<Schema> result = new ArrayList<>();
        ConfigValue v = schema.asConfigObject().get(prop);
        // A missing keyword or a value that is not a list gives an empty list, not an error.
        if (v != null && v.valueType() == ConfigValueType.LIST)
        {
            int i = 0;
            for (ConfigValue member : (ConfigList) v)
            {
                if (isSchemaValue(member))
                {
                    result.add(subSchema(schema, member, prop, Integer.toString(i)));
                }
                // The index advances for skipped members too, so each schema keeps its list
                // position in its identifier: for oneOf [{...}, 3, {...}] the schemas get paths
                // (oneOf, 0) and (oneOf, 2).
                i++;
            }
        }
        return result;
    }
}
