package com.tibco.ep.dtm.configuration.javaengine;

import com.tibco.ep.dtm.configuration.hocon.schema.SchemaInfoProvider;

import java.util.HashSet;
import java.util.Set;

/**
 * Schema info provider for Java Engine configuration
 */
public class JavaEngineSchemaInfoProvider implements SchemaInfoProvider
{
    /**
     * Return the set of schema paths
     */
	@Override
    public Set<String> getSchemaResourcePaths()
    {
        // A new set is built on each call. The resource path has no leading slash.
        Set<String> paths = new HashSet<String>();
        paths.add("com/tibco/ep/dtm/configuration/javaengine/JavaEngine.schema");
        
        return paths;
    }
}
