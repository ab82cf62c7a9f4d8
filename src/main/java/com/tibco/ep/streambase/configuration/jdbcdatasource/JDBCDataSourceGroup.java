package com.tibco.ep.streambase.configuration.jdbcdatasource;

import com.tibco.ep.dtm.configuration.hocon.parser.Map;
import com.tibco.ep.dtm.configuration.hocon.parser.StartupOnlyProcessedConfiguration;

/**
 * JDBC data sources by name.
 */
public class JDBCDataSourceGroup extends StartupOnlyProcessedConfiguration
{
    /** The data sources by name. */
    @Mandatory
    Map<JDBCDataSource> jdbcDataSources;
}
