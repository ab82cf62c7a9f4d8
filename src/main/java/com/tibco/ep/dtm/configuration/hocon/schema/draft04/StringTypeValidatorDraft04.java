/*
 * Checks a string value against minLength, maxLength and pattern after the base class has
 * confirmed that the value is a string. Each failed check adds its own error, so one value can
 * collect several problems, and nothing is thrown.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft04;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaMessageBundle;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem.ProblemType;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblemList;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.text.MessageFormat;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Validates strings: minLength, maxLength, pattern.
 */
public class StringTypeValidatorDraft04 extends TypedValidatorDraft04
{
    protected StringTypeValidatorDraft04()
    {
    }

    @Override
    protected Schema.Type getType()
    {
        return Schema.Type.STRING;
    }

    @Override
    public boolean isValidInstance(ConfigValue configValue)
    {
        return configValue.valueType() == ConfigValueType.STRING;
    }

    @Override
    protected void validateType(Schema schema, Validator validator, String valueOwnerDesc, ConfigValue configValue,
                                ValidationProblemList problems)
    {
        String s = (String) configValue.unwrapped();
        ConfigObject o = schema.asConfigObject();
        // Length counts Unicode code points, not UTF-16 chars: a string holding one emoji has
        // length() 2 but counts as 1 against minLength and maxLength.
        int length = s.codePointCount(0, s.length());
        long min = ObjectPropertiesHandlerDraft04.longValue(o.get(JSONSchemaSpecificationDraft04.PROP_MIN_LENGTH));
        long max = ObjectPropertiesHandlerDraft04.longValue(o.get(JSONSchemaSpecificationDraft04.PROP_MAX_LENGTH));
        // A -1 from longValue is read as no limit, so an absent keyword skips the check; the
        // limits are inclusive, e.g. minLength 3 passes "abc" and fails "ab".
        if (min != -1 && length < min)
        {
            addError(schema, ProblemType.StringTooShort, valueOwnerDesc, configValue,
                MessageFormat.format(SchemaMessageBundle.STRING_VALIDATOR_TOO_SHORT, valueOwnerDesc, s, min), problems);
        }
        if (max != -1 && length > max)
        {
            addError(schema, ProblemType.StringTooLong, valueOwnerDesc, configValue,
                MessageFormat.format(SchemaMessageBundle.STRING_VALIDATOR_TOO_LONG, valueOwnerDesc, s, max), problems);
        }
        ConfigValue pattern = o.get(JSONSchemaSpecificationDraft04.PROP_PATTERN);
        // A pattern that is not a string is ignored; a string pattern is compiled again on every
        // call.
        if (pattern != null && pattern.valueType() == ConfigValueType.STRING)
        {
            try
            {
                // find() rather than matches() leaves the pattern unanchored: pattern "b" accepts
                // "abc", and ^ and $ are needed to match the whole string.
                if (!Pattern.compile((String) pattern.unwrapped()).matcher(s).find())
                {
                    addError(schema, ProblemType.StringPatternInvalid, valueOwnerDesc, configValue,
                        MessageFormat.format(SchemaMessageBundle.STRING_VALIDATOR_PATTERN_MISMATCH, valueOwnerDesc, s,
                            pattern.unwrapped()), problems);
                }
            }
            catch (PatternSyntaxException e)
            {
                // A pattern that does not compile is reported as a SchemaInvalid error against the
                // value instead of letting the exception propagate.
                addError(schema, ProblemType.SchemaInvalid, valueOwnerDesc, configValue, e.getMessage(), problems);
            }
        }
    }
}
