package com.tibco.ep.streambase.configuration.adapter;

import com.lanbeto.platform.annotation.Managed;

import com.tibco.ep.dtm.configuration.hocon.parser.Map;

/**
 * The settings of one adapter type, as name/value pairs the adapter reads.
 */
@Managed
public class PropertyBagAdapter
{
    /** The settings by name. */
    public Map<String> properties;
}
