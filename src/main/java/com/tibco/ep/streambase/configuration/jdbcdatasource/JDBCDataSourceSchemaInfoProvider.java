/*
 * Supplies the schema resource for JDBC data source group configuration, returning a new set
 * holding one classpath path on every call.
 */
package com.tibco.ep.streambase.configuration.jdbcdatasource;

import com.tibco.ep.dtm.configuration.hocon.schema.SchemaInfoProvider;

import java.util.HashSet;
import java.util.Set;

public class JDBCDataSourceSchemaInfoProvider implements SchemaInfoProvider {
    @Override
    public Set<String> getSchemaResourcePaths() {
        Set<String> paths = new HashSet<>();
        paths.add("com/tibco/ep/streambase/configuration/jdbcdatasource/JDBCDataSourceGroup.schema");
        return paths;
    }
}
