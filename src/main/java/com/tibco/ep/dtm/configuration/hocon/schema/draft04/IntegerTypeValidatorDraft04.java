/*
 * Accepts numbers that HOCON holds as whole values and passes them to the shared range checks. No
 * keyword specific to integers is checked here.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft04;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblemList;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Validates integers (numbers held as whole values) against the range keywords.
 */
public class IntegerTypeValidatorDraft04 extends TypedValidatorDraft04
{
    private final CommonNumberTypeValidatorDraft04 commonNumberTypeValidator;

    protected IntegerTypeValidatorDraft04(CommonNumberTypeValidatorDraft04 commonNumberTypeValidator)
    {
        // A null helper is rejected when the object is built, not at the first validation.
        this.commonNumberTypeValidator = BasicUtils.assertNotNull("commonNumberTypeValidator", commonNumberTypeValidator);
    }

    @Override
    protected Schema.Type getType()
    {
        return Schema.Type.INTEGER;
    }

    @Override
    public boolean isValidInstance(ConfigValue configValue)
    {
        if (configValue.valueType() != ConfigValueType.NUMBER)
        {
            return false;
        }
        Object n = configValue.unwrapped();
        // A number unwrapped as a Double, such as 3.0, fails this test even though its value is
        // whole.
        return n instanceof Integer || n instanceof Long || n instanceof BigInteger;
    }

    @Override
    protected void validateType(Schema schema, Validator validator, String valueOwnerDesc, ConfigValue configValue,
                                ValidationProblemList problems)
    {
        // The text of an Integer, Long or BigInteger converts to BigDecimal without loss, so a
        // value beyond the long range is still compared exactly.
        commonNumberTypeValidator.validateRange(schema, valueOwnerDesc, configValue,
            new BigDecimal(configValue.unwrapped().toString()), problems);
    }
}
