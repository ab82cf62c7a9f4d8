/*
 * Checks a list against the array keywords of a schema. Each element is validated by calling back
 * into Validator.validate with the sub-schema its position is given. Then length and uniqueness
 * are checked on the whole list. Element problems go into the same problem list under a path built
 * from the owner and the index.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft04;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaMessageBundle;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem.ProblemType;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblemList;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.typesafe.config.ConfigList;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Validates lists: items, additionalItems, minItems, maxItems, uniqueItems.
 */
public class ArrayTypeValidatorDraft04 extends TypedValidatorDraft04
{
    protected ArrayTypeValidatorDraft04()
    {
    }

    @Override
    protected Schema.Type getType()
    {
        return Schema.Type.ARRAY;
    }

    @Override
    public boolean isValidInstance(ConfigValue configValue)
    {
        // Only a real HOCON list qualifies; an object, even one with numeric keys, fails the type
        // test.
        return configValue.valueType() == ConfigValueType.LIST;
    }

    @Override
    protected void validateType(Schema schema, Validator validator, String valueOwnerDesc, ConfigValue configValue,
                                ValidationProblemList problems)
    {
        ConfigList list = (ConfigList) configValue;
        // A new handler reads the keywords on every call, so nothing is kept between lists.
        ArrayPropertiesHandlerDraft04.ItemsResult result =
            new ArrayPropertiesHandlerDraft04(validator.getSchemaLoader()).handleProperty(schema);
        List<Schema> items = result.getItemsSchemas();
        for (int i = 0; i < list.size(); i++)
        {
            String path = elementPath(valueOwnerDesc, i);
            // With a single items schema, every element uses it. With a list, element i uses
            // schema i, then the additionalItems schema, then an error if additionalItems is
            // false; otherwise extra elements pass. Example: items [A, B], additionalItems false,
            // and four elements give checks against A and B plus two too-many-items errors.
            if (!result.isItemsList())
            {
                if (!items.isEmpty())
                {
                    validator.validate(path, list.get(i), items.get(0), problems);
                }
            }
            else if (i < items.size())
            {
                validator.validate(path, list.get(i), items.get(i), problems);
            }
            else if (result.getAdditionalItemsSchema() != null)
            {
                validator.validate(path, list.get(i), result.getAdditionalItemsSchema(), problems);
            }
            else if (!result.isAdditionalItemsAllowed())
            {
                addError(schema, ProblemType.AdditionalItemsInvalid, path, list.get(i),
                    MessageFormat.format(SchemaMessageBundle.ARRAY_VALIDATOR_TOO_MANY_ITEMS, valueOwnerDesc, items.size()),
                    problems);
            }
        }
        // A bound equal to -1 was not given. For example, minItems 2 on a one-element list reports
        // length 1 against 2.
        if (result.getMinItems() != -1 && list.size() < result.getMinItems())
        {
            addError(schema, ProblemType.ArrayTooShort, valueOwnerDesc, configValue,
                MessageFormat.format(SchemaMessageBundle.ARRAY_VALIDATOR_TOO_SHORT, valueOwnerDesc, list.size(),
                    result.getMinItems()), problems);
        }
        if (result.getMaxItems() != -1 && list.size() > result.getMaxItems())
        {
            addError(schema, ProblemType.ArrayTooLong, valueOwnerDesc, configValue,
                MessageFormat.format(SchemaMessageBundle.ARRAY_VALIDATOR_TOO_LONG, valueOwnerDesc, list.size(),
                    result.getMaxItems()), problems);
        }
        if (result.isUniqueItems())
        {
            // Duplicates are found by equals on unwrapped values. Each repeat after the first is
            // reported at that element, so [1, 2, 1, 1] gives two errors.
            Set<Object> seen = new HashSet<>();
            for (ConfigValue v : list)
            {
                if (!seen.add(v.unwrapped()))
                {
                    addError(schema, ProblemType.ArrayItemsNotUnique, valueOwnerDesc, v,
                        MessageFormat.format(SchemaMessageBundle.ARRAY_VALIDATOR_NOT_UNIQUE, valueOwnerDesc, v.unwrapped()),
                        problems);
                }
            }
        }
    }
}
