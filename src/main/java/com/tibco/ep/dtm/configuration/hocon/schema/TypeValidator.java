/*
 * Base for validators of one JSON schema type. isValidInstance tells whether a value has that
 * type. validate checks the schema's keywords for the type and records every failure in the
 * problem list rather than throwing, using the Validator it is passed for nested values.
 * makeValueTypeProblem builds the wrong-type problem for subclasses.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.typesafe.config.ConfigValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates a value against the keywords of one JSON schema type.
 */
public abstract class TypeValidator
{
    /**
     * getClass() returns the runtime subclass, so log lines carry the concrete validator's name.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    protected TypeValidator()
    {
    }

    /**
     * @param configValue a value
     * @return true if the value is of this validator's type
     */
    public abstract boolean isValidInstance(ConfigValue configValue);

    /**
     * Validates a value, adding what is wrong to the problems.
     *
     * @param schema         the schema
     * @param validator      the validator (to validate sub-values)
     * @param valueOwnerDesc the path of the value, for messages
     * @param configValue    the value
     * @param problems       where problems go
     */
    public abstract void validate(Schema schema, Validator validator, String valueOwnerDesc, ConfigValue configValue,
                                  ValidationProblemList problems);

    /**
     * @param valueOwnerDesc the path of the value
     * @param configValue    the value
     * @param wantTypes      the types the schema allows
     * @return the problem "value of the wrong type" at the value's origin
     */
    protected static ValidationProblem makeValueTypeProblem(String valueOwnerDesc, ConfigValue configValue,
                                                            Schema.Type... wantTypes)
    {
        // Wrapping the value's own origin makes the problem point to where the value was written,
        // not to the schema.
        return ValueDescriptorFactory.makeValueTypeProblem(valueOwnerDesc, new ValidatorOrigin(configValue.origin()),
            configValue, wantTypes);
    }

    protected Logger getLogger()
    {
        return logger;
    }
}
