package com.tibco.ep.streambase.configuration.jdbcdatasource;

import com.lanbeto.platform.annotation.Managed;

/**
 * The value a data source returns for SQL NULL in one result column, by column index.
 */
@Managed
public class ZeroValue
{
    /** The column index (from 1). */
    @com.tibco.ep.dtm.configuration.hocon.parser.Configuration.Mandatory
    Long index;

    /** The value to use. */
    @com.tibco.ep.dtm.configuration.hocon.parser.Configuration.Mandatory
    String value;
}
