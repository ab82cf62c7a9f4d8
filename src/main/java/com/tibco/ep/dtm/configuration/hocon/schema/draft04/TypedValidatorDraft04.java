/*
 * Runs the validation steps shared by all single-type validators and gives them helpers for
 * reporting errors and naming nested values. validate tests the type with isValidInstance, then
 * runs the inherited checks, then the subclass's validateType, so validateType may cast the value
 * without checking it. childPath and elementPath build the descriptions passed down when members
 * are validated.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft04;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem.ProblemType;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem.SeverityLevel;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblemList;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidatorOrigin;
import com.typesafe.config.ConfigValue;

/**
 * Base of the validators of one JSON schema type: a value of another type is refused; otherwise
 * the keywords that apply to any type are checked, then those of the type.
 */
public abstract class TypedValidatorDraft04 extends BaseTypeValidatorDraft04
{
    protected TypedValidatorDraft04()
    {
    }

    /** @return the type this validator checks */
    protected abstract Schema.Type getType();

    /**
     * Checks the keywords of the type; the value is known to be of the type.
     */
    protected abstract void validateType(Schema schema, Validator validator, String valueOwnerDesc,
                                         ConfigValue configValue, ValidationProblemList problems);

    @Override
    public void validate(Schema schema, Validator validator, String valueOwnerDesc, ConfigValue configValue,
                         ValidationProblemList problems)
    {
        if (!isValidInstance(configValue))
        {
            // A wrong type gives a single type problem and stops, so no keyword check runs on a
            // value that could fail its cast.
            problems.add(makeValueTypeProblem(valueOwnerDesc, configValue, getType()));
            return;
        }
        super.validate(schema, validator, valueOwnerDesc, configValue, problems);
        validateType(schema, validator, valueOwnerDesc, configValue, problems);
    }

    /** Adds an error at the value's origin, with the schema's own message when it gives one. */
    protected static void addError(Schema schema, ProblemType type, String valueOwnerDesc, ConfigValue configValue,
                                   String message, ValidationProblemList problems)
    {
        // The value is shown as String.valueOf of its unwrapped form, so a null value reads
        // "null"; the problem is placed at the value's origin.
        problems.add(new ValidationProblem(SeverityLevel.Error, type, new ValidatorOrigin(configValue.origin()),
            JSONSchemaSpecificationDraft04.INSTANCE.createErrorMessage(schema.asConfigObject(), type,
                valueOwnerDesc, String.valueOf(configValue.unwrapped()), message)));
    }

    /** @return the path of a member of an object value */
    protected static String childPath(String valueOwnerDesc, String key)
    {
        String k = com.typesafe.config.ConfigUtil.joinPath(key);
        // ConfigUtil.joinPath quotes the key when needed, so owner "root" and key "a.b" give
        // root."a.b"; a null or empty owner gives the key alone.
        return valueOwnerDesc == null || valueOwnerDesc.isEmpty() ? k : valueOwnerDesc + "." + k;
    }

    /** @return the path of an element of a list value */
    protected static String elementPath(String valueOwnerDesc, int index)
    {
        // A null owner gives just the index, e.g. "[3]"; owner "list" and index 3 give "list[3]".
        return (valueOwnerDesc == null ? "" : valueOwnerDesc) + "[" + index + "]";
    }
}
