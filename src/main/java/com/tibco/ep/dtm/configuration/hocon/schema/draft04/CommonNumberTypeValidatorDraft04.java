/*
 * Applies the numeric range keywords shared by the integer and integer-with-unit validators to a
 * BigDecimal the caller has already derived from the value. compareTo ignores scale, so 5 and 5.0
 * count as equal. The Draft 04 exclusive flags are booleans that change how an equal value is
 * judged; they are not bounds of their own.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft04;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaMessageBundle;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem.ProblemType;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblemList;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.math.BigDecimal;
import java.text.MessageFormat;

/**
 * The range checks shared by numbers and integers: minimum, maximum, multipleOf, and (Draft 04)
 * the boolean exclusiveMinimum / exclusiveMaximum modifiers.
 */
public class CommonNumberTypeValidatorDraft04
{
    protected CommonNumberTypeValidatorDraft04()
    {
    }

    /**
     * Checks a number against the range keywords of a schema.
     *
     * @param schema         the schema
     * @param valueOwnerDesc the path of the value
     * @param configValue    the value
     * @param n              the value as a number
     * @param problems       where problems go
     */
    public void validateRange(Schema schema, String valueOwnerDesc, ConfigValue configValue, BigDecimal n,
                              ValidationProblemList problems)
    {
        ConfigObject o = schema.asConfigObject();
        BigDecimal min = decimal(o.get(JSONSchemaSpecificationDraft04.PROP_MINIMUM));
        BigDecimal max = decimal(o.get(JSONSchemaSpecificationDraft04.PROP_MAXIMUM));
        // Each bound is checked only when it is present as a number, so an exclusive flag without
        // its bound does nothing.
        if (min != null)
        {
            checkMinimum(schema, valueOwnerDesc, configValue, n, min, isTrue(o.get(JSONSchemaSpecificationDraft04.PROP_EXCLUSIVE_MINIMUM)), problems);
        }
        if (max != null)
        {
            checkMaximum(schema, valueOwnerDesc, configValue, n, max, isTrue(o.get(JSONSchemaSpecificationDraft04.PROP_EXCLUSIVE_MAXIMUM)), problems);
        }
        // multipleOf is checked whether or not any bound is set.
        checkMultipleOf(schema, valueOwnerDesc, configValue, n, problems);
    }

    protected void checkMultipleOf(Schema schema, String valueOwnerDesc, ConfigValue configValue, BigDecimal n,
                                   ValidationProblemList problems)
    {
        BigDecimal multipleOf = decimal(schema.asConfigObject().get(JSONSchemaSpecificationDraft04.PROP_MULTIPLE_OF));
        // A zero or negative multipleOf is ignored instead of being divided by. BigDecimal
        // remainder is exact, so 7.5 with multipleOf 2.5 leaves 0 and passes, while 7 with
        // multipleOf 2 leaves 1 and fails.
        if (multipleOf != null && multipleOf.signum() > 0 && n.remainder(multipleOf).signum() != 0)
        {
            TypedValidatorDraft04.addError(schema, ProblemType.NumberNotMultiple, valueOwnerDesc, configValue,
                MessageFormat.format(SchemaMessageBundle.NUMBER_VALIDATOR_NOT_MULTIPLE, valueOwnerDesc, n, multipleOf), problems);
        }
    }

    protected void checkMinimum(Schema schema, String valueOwnerDesc, ConfigValue configValue, BigDecimal n,
                                BigDecimal min, boolean exclusive, ValidationProblemList problems)
    {
        int c = n.compareTo(min);
        // Equality fails only when the bound is exclusive. With minimum 10, the value 10 passes
        // unless exclusiveMinimum is true, and 9 always fails. The message then says "not above"
        // instead of "too small".
        if (c < 0 || (exclusive && c == 0))
        {
            TypedValidatorDraft04.addError(schema, ProblemType.NumberTooSmall, valueOwnerDesc, configValue,
                MessageFormat.format(exclusive ? SchemaMessageBundle.NUMBER_VALIDATOR_NOT_ABOVE
                    : SchemaMessageBundle.NUMBER_VALIDATOR_TOO_SMALL, valueOwnerDesc, n.toPlainString(), min.toPlainString()),
                problems);
        }
    }

    protected void checkMaximum(Schema schema, String valueOwnerDesc, ConfigValue configValue, BigDecimal n,
                                BigDecimal max, boolean exclusive, ValidationProblemList problems)
    {
        int c = n.compareTo(max);
        // Mirrors checkMinimum: with maximum 10, the value 11 always fails and 10 fails only when
        // exclusiveMaximum is true.
        if (c > 0 || (exclusive && c == 0))
        {
            TypedValidatorDraft04.addError(schema, ProblemType.NumberTooLarge, valueOwnerDesc, configValue,
                MessageFormat.format(exclusive ? SchemaMessageBundle.NUMBER_VALIDATOR_NOT_BELOW
                    : SchemaMessageBundle.NUMBER_VALIDATOR_TOO_LARGE, valueOwnerDesc, n.toPlainString(), max.toPlainString()),
                problems);
        }
    }

    /** @return the value as a decimal, or null if it is not a number */
    protected static BigDecimal decimal(ConfigValue v)
    {
        if (v == null || v.valueType() != ConfigValueType.NUMBER)
        {
            return null;
        }
        // Going through the text of the unwrapped Integer, Long or Double works for all three.
        // BigDecimal also reads the exponent form that Double.toString can produce, such as
        // 1.0E10.
        return new BigDecimal(v.unwrapped().toString());
    }

    private static boolean isTrue(ConfigValue v)
    {
        // Anything but a boolean true, including an absent key, counts as false.
        return v != null && v.valueType() == ConfigValueType.BOOLEAN && (Boolean) v.unwrapped();
    }
}
