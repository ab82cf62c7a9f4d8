/*
 * Accepts real booleans and the exact lowercase strings true, false, yes, no, on and off, the
 * words HOCON itself turns into booleans. No further keywords apply, so validateType checks
 * nothing.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft04;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblemList;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

/**
 * Validates booleans (no keywords beyond the type; HOCON strings true/false/yes/no/on/off count).
 */
public class BooleanTypeValidatorDraft04 extends TypedValidatorDraft04
{
    protected BooleanTypeValidatorDraft04()
    {
    }

    @Override
    protected Schema.Type getType()
    {
        return Schema.Type.BOOLEAN;
    }

    @Override
    public boolean isValidInstance(ConfigValue configValue)
    {
        if (configValue.valueType() == ConfigValueType.BOOLEAN)
        {
            return true;
        }
        if (configValue.valueType() == ConfigValueType.STRING)
        {
            String s = (String) configValue.unwrapped();
            // matches needs the whole string, case included, so "True" or " yes" fails the type
            // check.
            return s.matches("true|false|yes|no|on|off");
        }
        return false;
    }

    @Override
    protected void validateType(Schema schema, Validator validator, String valueOwnerDesc, ConfigValue configValue,
                                ValidationProblemList problems)
    {
    }
}
