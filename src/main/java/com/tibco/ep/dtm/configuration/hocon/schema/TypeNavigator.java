/*
 * Base for the per-type navigators of schemas. A subclass takes the schema of the current value
 * and the path remaining below it, and returns the sub-schema for that path or null. It recurses
 * into deeper values through the SchemaNavigator it is passed. Each subclass gets a logger named
 * after its own class.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds, for one JSON schema type, the sub-schema that describes the value at a path below a
 * value of that type.
 */
public abstract class TypeNavigator
{
    private final Logger logger = LoggerFactory.getLogger(getClass());

    protected TypeNavigator()
    {
    }

    /**
     * @param schema    the schema of the current value
     * @param navigator the navigator (to recurse)
     * @param path      the path below the current value
     * @return the schema of the value at the path, or null if the schema does not describe it
     */
    public abstract Schema getSchemaForPath(Schema schema, SchemaNavigator navigator, NavigatorPath path);

    protected Logger getLogger()
    {
        return logger;
    }
}
