package com.tibco.ep.streambase.configuration.sbengine;

import com.lanbeto.platform.annotation.Managed;

import com.tibco.ep.dtm.configuration.hocon.parser.Map;

/**
 * The schema of a tuple argument: an optional name and the fields with their types.
 */
@Managed
public class TupleSchema
{
    /** Schema name, may be null. */
    String name;

    /** Field types by field name. */
    Map<ArgumentType> fields;
}
