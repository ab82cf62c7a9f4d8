package com.tibco.ep.streambase.configuration.adapter;

import com.tibco.ep.dtm.configuration.hocon.parser.Map;

/**
 * The settings of one adapter type, as name/value pairs the adapter reads.
 */
public class PropertyBagAdapter
{
    /** The settings by name. */
    public Map<String> properties;
}
