/*
 * Bundles a value with its owner path, origin and optional display text, so problem messages can
 * be built from one object. getDescription decides which text stands for the value.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.typesafe.config.ConfigRenderOptions;
import com.typesafe.config.ConfigValue;

/**
 * A value under validation together with who owns it (its path, for messages), where it came
 * from and how to describe it in a message.
 *
 * @param <T> the value type
 */
public class ValueDescriptor<T>
{
    private final String valueOwnerDescription;
    private final T value;
    private final ValidatorOrigin origin;
    private final String description;

    public ValueDescriptor(String valueOwnerDescription, T value, ValidatorOrigin origin)
    {
        this(valueOwnerDescription, value, origin, null);
    }

    public ValueDescriptor(String valueOwnerDescription, T value, ValidatorOrigin origin, String description)
    {
        // No argument is checked: the owner, value, origin and description may each be null.
        this.valueOwnerDescription = valueOwnerDescription;
        this.value = value;
        this.origin = origin;
        this.description = description;
    }

    /** @return the owner (path) of the value, may be null */
    public String getValueOwnerDescription()
    {
        return valueOwnerDescription;
    }

    public T getValue()
    {
        return value;
    }

    public ValidatorOrigin getOrigin()
    {
        return origin;
    }

    /** @return the text that stands for the value in messages */
    public String getDescription()
    {
        // An explicit description wins. Otherwise a ConfigValue is rendered in Typesafe's concise
        // form, without comments or origins. Anything else goes through String.valueOf, so a null
        // value reads as "null".
        if (description != null)
        {
            return description;
        }
        if (value instanceof ConfigValue)
        {
            return ((ConfigValue) value).render(ConfigRenderOptions.concise());
        }
        return String.valueOf(value);
    }

    @Override
    public String toString()
    {
        return getDescription();
    }
}
