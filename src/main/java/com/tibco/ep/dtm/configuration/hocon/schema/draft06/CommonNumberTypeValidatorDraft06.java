/*
 * Replaces the Draft 04 range check with the Draft 06 one, where exclusiveMinimum and
 * exclusiveMaximum hold numeric limits of their own. Each of the four keywords that is present is
 * checked on its own through the inherited checkMinimum and checkMaximum, and multipleOf is
 * checked last.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft06;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblemList;
import com.tibco.ep.dtm.configuration.hocon.schema.draft04.CommonNumberTypeValidatorDraft04;
import com.tibco.ep.dtm.configuration.hocon.schema.draft04.JSONSchemaSpecificationDraft04;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;

import java.math.BigDecimal;

/**
 * Draft 06 range checks: exclusiveMinimum and exclusiveMaximum are limits of their own (numbers),
 * no longer modifiers of minimum and maximum.
 */
public class CommonNumberTypeValidatorDraft06 extends CommonNumberTypeValidatorDraft04
{
    public CommonNumberTypeValidatorDraft06()
    {
    }

    @Override
    public void validateRange(Schema schema, String valueOwnerDesc, ConfigValue configValue, BigDecimal n,
                              ValidationProblemList problems)
    {
        ConfigObject o = schema.asConfigObject();
        BigDecimal min = decimal(o.get(JSONSchemaSpecificationDraft04.PROP_MINIMUM));
        BigDecimal max = decimal(o.get(JSONSchemaSpecificationDraft04.PROP_MAXIMUM));
        BigDecimal exMin = decimal(o.get(JSONSchemaSpecificationDraft04.PROP_EXCLUSIVE_MINIMUM));
        BigDecimal exMax = decimal(o.get(JSONSchemaSpecificationDraft04.PROP_EXCLUSIVE_MAXIMUM));
        // A null from decimal marks an absent keyword; a schema may give both minimum and
        // exclusiveMinimum, and each one then reports its own error.
        if (min != null)
        {
            checkMinimum(schema, valueOwnerDesc, configValue, n, min, false, problems);
        }
        if (exMin != null)
        {
            // The flag is true for the exclusive keywords and false for the inclusive ones.
            checkMinimum(schema, valueOwnerDesc, configValue, n, exMin, true, problems);
        }
        if (max != null)
        {
            checkMaximum(schema, valueOwnerDesc, configValue, n, max, false, problems);
        }
        if (exMax != null)
        {
            checkMaximum(schema, valueOwnerDesc, configValue, n, exMax, true, problems);
        }
        // multipleOf is checked whether or not any limit is present.
        checkMultipleOf(schema, valueOwnerDesc, configValue, n, problems);
    }
}
