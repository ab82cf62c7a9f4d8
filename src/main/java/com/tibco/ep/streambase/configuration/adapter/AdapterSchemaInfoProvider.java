package com.tibco.ep.streambase.configuration.adapter;

import com.tibco.ep.dtm.configuration.hocon.schema.SchemaInfoProvider;

import java.util.HashSet;
import java.util.Set;

/**
 * A simple implementation of {@link SchemaInfoProvider} which provides information about the schema
 * definition files for the adapter configuration
 */
public class AdapterSchemaInfoProvider implements SchemaInfoProvider {
    /**
     * Returns a new set on each call; the paths are classpath resource locations of both adapter
     * schemas.
     */
    @Override
    public Set<String> getSchemaResourcePaths() {
        Set<String> paths = new HashSet<>();
        paths.add("com/tibco/ep/streambase/configuration/adapter/AdapterGroup.schema");
        paths.add("com/tibco/ep/streambase/configuration/adapter/JMSAdapter.schema");
        return paths;
    }
}
