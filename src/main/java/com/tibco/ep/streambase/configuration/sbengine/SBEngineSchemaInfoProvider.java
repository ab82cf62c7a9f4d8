/*
 * Reports the classpath resource paths of the four sbengine schema files so a schema loader can
 * find them.
 */
package com.tibco.ep.streambase.configuration.sbengine;

import com.tibco.ep.dtm.configuration.hocon.schema.SchemaInfoProvider;

import java.util.HashSet;
import java.util.Set;

public class SBEngineSchemaInfoProvider implements SchemaInfoProvider {

    @Override
    public Set<String> getSchemaResourcePaths() {
        // A new set is built on each call, so a caller may change it freely; a HashSet keeps no
        // order among the paths.
        Set<String> paths = new HashSet<>();
        paths.add("com/tibco/ep/streambase/configuration/sbengine/EventFlowDeployment.schema");
        paths.add("com/tibco/ep/streambase/configuration/sbengine/CustomFunctionGroup.schema");
        paths.add("com/tibco/ep/streambase/configuration/sbengine/ParameterSettingsGroup.schema");
        paths.add("com/tibco/ep/streambase/configuration/sbengine/StreamBaseEngine.schema");
        return paths;
    }
}
