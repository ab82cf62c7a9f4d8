/*
 * Extends the Draft 04 object validator with the propertyNames keyword by overriding two hooks:
 * the handler that reads object keywords and the check made on each property name. Each key is
 * turned into a string value and validated against the propertyNames schema.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft06;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaMessageBundle;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem.ProblemType;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblemList;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.tibco.ep.dtm.configuration.hocon.schema.draft04.ObjectPropertiesHandlerDraft04;
import com.tibco.ep.dtm.configuration.hocon.schema.draft04.ObjectTypeValidatorDraft04;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueFactory;

import java.text.MessageFormat;

/**
 * Draft 06 validator of objects: Draft 04 and propertyNames.
 */
public class ObjectTypeValidatorDraft06 extends ObjectTypeValidatorDraft04
{
    protected ObjectTypeValidatorDraft06()
    {
    }

    @Override
    protected ObjectPropertiesHandlerDraft04 getPropertiesHandler(Validator validator)
    {
        // Returning the Draft 06 handler lets the inherited Draft 04 checks read keywords through
        // it.
        return new ObjectPropertiesHandlerDraft06(validator.getSchemaLoader());
    }

    @Override
    protected void validatePropertyName(Schema schema, Validator validator, String path, String key,
                                        ConfigValue value, ValidationProblemList problems)
    {
        Schema names = new ObjectPropertiesHandlerDraft06(validator.getSchemaLoader()).getPropertyNamesSchema(schema);
        if (names == null)
        {
            return;
        }
        ValidationProblemList nameProblems = new ValidationProblemList();
        // The key becomes a string value that carries the property's origin, so errors about the
        // name point at the property in the configuration.
        validator.validate(path, ConfigValueFactory.fromAnyRef(key).withOrigin(value.origin()), names, nameProblems);
        if (nameProblems.hasErrors())
        {
            addError(schema, ProblemType.PropertyNameInvalid, path, value,
                MessageFormat.format(SchemaMessageBundle.OBJECT_VALIDATOR_PROPERTY_NAME_INVALID, path, key), problems);
            // On failure the name error comes first, followed by the detailed problems from the
            // name check; when there are no errors, the detailed problems are dropped.
            problems.addAll(nameProblems);
        }
    }
}
