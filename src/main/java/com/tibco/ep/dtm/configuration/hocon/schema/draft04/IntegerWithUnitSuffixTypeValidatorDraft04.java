/*
 * Turns a value into one comparable number and runs the shared range checks on it: bytes for
 * sizes, milliseconds for durations, and the value unchanged for whole numbers. isValidInstance
 * lets any string pass the type test. A string that cannot be read therefore becomes a
 * UnitSuffixInvalid problem in validateType, not a type mismatch.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft04;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaMessageBundle;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem.ProblemType;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblemList;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.MessageFormat;
import java.util.concurrent.TimeUnit;

/**
 * Validates the self-defined type {@code integerWithUnitSuffix}: a whole number, or a string of a
 * whole number followed by a size unit ({@code 512M}, {@code 2 GB}, {@code 10k}) or a time unit
 * ({@code 30s}, {@code 5 minutes}), as HOCON reads sizes and durations. The range keywords apply
 * to the value in bytes (sizes), milliseconds (durations) or as written (plain numbers).
 */
public class IntegerWithUnitSuffixTypeValidatorDraft04 extends TypedValidatorDraft04
{
    private final CommonNumberTypeValidatorDraft04 commonNumberTypeValidator;

    protected IntegerWithUnitSuffixTypeValidatorDraft04(CommonNumberTypeValidatorDraft04 commonNumberTypeValidator)
    {
        this.commonNumberTypeValidator = commonNumberTypeValidator;
    }

    protected IntegerWithUnitSuffixTypeValidatorDraft04()
    {
        this(new CommonNumberTypeValidatorDraft04());
    }

    @Override
    protected Schema.Type getType()
    {
        return Schema.Type.INTEGER_WITH_UNIT_SUFFIX;
    }

    @Override
    public boolean isValidInstance(ConfigValue configValue)
    {
        if (configValue.valueType() == ConfigValueType.NUMBER)
        {
            Object n = configValue.unwrapped();
            return n instanceof Integer || n instanceof Long || n instanceof BigInteger;
        }
        return configValue.valueType() == ConfigValueType.STRING;
    }

    @Override
    protected void validateType(Schema schema, Validator validator, String valueOwnerDesc, ConfigValue configValue,
                                ValidationProblemList problems)
    {
        BigDecimal n = toNumber(configValue);
        // A null from toNumber means the text could not be read, so the range checks are skipped
        // and only the suffix problem is reported.
        if (n == null)
        {
            addError(schema, ProblemType.UnitSuffixInvalid, valueOwnerDesc, configValue,
                MessageFormat.format(SchemaMessageBundle.UNIT_SUFFIX_VALIDATOR_INVALID, valueOwnerDesc,
                    configValue.unwrapped()), problems);
            return;
        }
        commonNumberTypeValidator.validateRange(schema, valueOwnerDesc, configValue, n, problems);
    }

    /**
     * @param configValue a number or a string with a unit
     * @return its value (bytes, milliseconds, or the number), or null if it is not one
     */
    static BigDecimal toNumber(ConfigValue configValue)
    {
        if (configValue.valueType() == ConfigValueType.NUMBER)
        {
            return new BigDecimal(configValue.unwrapped().toString());
        }
        String s = ((String) configValue.unwrapped()).trim();
        // The shape test needs digits first and letters last. Negatives and decimals such as "-3s"
        // or "1.5G" return null before any parsing, while "2 GB" with a space passes.
        if (!s.matches("\\d+\\s*[A-Za-z]*"))
        {
            return null;
        }
        // The string is placed under key v in an empty config, so that Typesafe's own size and
        // duration readers can parse it.
        com.typesafe.config.Config c = ConfigFactory.empty().withValue("v", configValue);
        try
        {
            // Sizes are tried first: "100" with no unit reads as 100 bytes and "10k" as 10240.
            // Text that parses as a size never reaches the duration reader.
            return new BigDecimal(c.getBytes("v"));
        }
        catch (ConfigException e)
        {
            // not a size, maybe a duration
        }
        try
        {
            // Text that fails as a size is read as a duration in milliseconds, so "30s" gives
            // 30000 and "5 minutes" gives 300000. Failing both readers gives null.
            return BigDecimal.valueOf(c.getDuration("v", TimeUnit.MILLISECONDS));
        }
        catch (ConfigException e)
        {
            return null;
        }
    }
}
