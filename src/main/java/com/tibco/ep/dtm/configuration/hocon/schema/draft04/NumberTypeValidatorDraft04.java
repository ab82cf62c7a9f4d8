/*
 * Validates number-typed values: any config NUMBER is an instance, integers included, and range
 * checking is delegated to the numeric helper shared with the integer validators.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft04;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblemList;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.math.BigDecimal;

/**
 * Validates numbers against the range keywords.
 */
public class NumberTypeValidatorDraft04 extends TypedValidatorDraft04
{
    private final CommonNumberTypeValidatorDraft04 commonNumberTypeValidator;

    protected NumberTypeValidatorDraft04(CommonNumberTypeValidatorDraft04 commonNumberTypeValidator)
    {
        this.commonNumberTypeValidator = BasicUtils.assertNotNull("commonNumberTypeValidator", commonNumberTypeValidator);
    }

    @Override
    protected Schema.Type getType()
    {
        return Schema.Type.NUMBER;
    }

    @Override
    public boolean isValidInstance(ConfigValue configValue)
    {
        return configValue.valueType() == ConfigValueType.NUMBER;
    }

    @Override
    protected void validateType(Schema schema, Validator validator, String valueOwnerDesc, ConfigValue configValue,
                                ValidationProblemList problems)
    {
        // Going through the text form turns Integer, Long and Double values alike into one
        // BigDecimal for the range checks; e.g. 2.5 becomes 2.5, and a Double printed as 1.0E20
        // still parses because BigDecimal accepts exponents.
        commonNumberTypeValidator.validateRange(schema, valueOwnerDesc, configValue,
            new BigDecimal(configValue.unwrapped().toString()), problems);
    }
}
