package com.tibco.ep.dtm.configuration.hocon.schema;

import java.util.Set;

/**
 * Names the schemas of one configuration area. Implementations are found through
 * {@link java.util.ServiceLoader} (META-INF/services); each path is a schema reference such as
 * {@code classpath:/com/example/Foo.schema}.
 */
public interface SchemaInfoProvider
{
    /** @return the schema resource paths, may be empty */
    Set<String> getSchemaResourcePaths();
}
