/*
 * Validates a list by running all Draft 04 array checks and then the contains keyword. The list
 * passes contains when at least one element validates against that schema without errors.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft06;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaMessageBundle;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem.ProblemType;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblemList;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.tibco.ep.dtm.configuration.hocon.schema.draft04.ArrayTypeValidatorDraft04;
import com.typesafe.config.ConfigList;
import com.typesafe.config.ConfigValue;

import java.text.MessageFormat;

/**
 * Draft 06 validator of lists: Draft 04 and contains.
 */
public class ArrayTypeValidatorDraft06 extends ArrayTypeValidatorDraft04
{
    protected ArrayTypeValidatorDraft06()
    {
    }

    @Override
    protected void validateType(Schema schema, Validator validator, String valueOwnerDesc, ConfigValue configValue,
                                ValidationProblemList problems)
    {
        super.validateType(schema, validator, valueOwnerDesc, configValue, problems);
        Schema contains = new ArrayPropertiesHandlerDraft06(validator.getSchemaLoader()).getContainsSchema(schema);
        // With no contains schema, nothing more is checked.
        if (contains == null)
        {
            return;
        }
        int i = 0;
        for (ConfigValue element : (ConfigList) configValue)
        {
            // Each element gets its own problem list, so errors from elements that do not match
            // never reach the caller's problems.
            ValidationProblemList elementProblems = new ValidationProblemList();
            validator.validate(elementPath(valueOwnerDesc, i++), element, contains, elementProblems);
            if (!elementProblems.hasErrors())
            {
                // The first matching element ends the check: for [1, "a"] with contains {type:
                // string}, element 0 fails and element 1 returns here.
                return;
            }
        }
        // Reached only when no element matched, which includes an empty list.
        addError(schema, ProblemType.ContainsInvalid, valueOwnerDesc, configValue,
            MessageFormat.format(SchemaMessageBundle.ARRAY_VALIDATOR_CONTAINS_NONE, valueOwnerDesc), problems);
    }
}
