/*
 * Validator for the null type: a value counts as an instance only when its config type is NULL,
 * and no further keyword applies to it, so the type test is the whole check.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft04;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblemList;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

/**
 * Validates nulls.
 */
public class NullTypeValidatorDraft04 extends TypedValidatorDraft04
{
    protected NullTypeValidatorDraft04()
    {
    }

    @Override
    protected Schema.Type getType()
    {
        return Schema.Type.NULL;
    }

    @Override
    public boolean isValidInstance(ConfigValue configValue)
    {
        return configValue.valueType() == ConfigValueType.NULL;
    }

    /**
     * Empty because isValidInstance already decides everything for a null.
     */
    @Override
    protected void validateType(Schema schema, Validator validator, String valueOwnerDesc, ConfigValue configValue,
                                ValidationProblemList problems)
    {
    }
}
