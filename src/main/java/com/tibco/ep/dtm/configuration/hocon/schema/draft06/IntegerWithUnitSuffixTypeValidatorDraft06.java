/*
 * Validates integers with a unit suffix as Draft 04 does, but uses the Draft 06 range checks,
 * where exclusive limits are numbers.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft06;

import com.tibco.ep.dtm.configuration.hocon.schema.draft04.IntegerWithUnitSuffixTypeValidatorDraft04;

/**
 * Draft 06 validator of integers with a unit suffix (numeric exclusive limits).
 */
public class IntegerWithUnitSuffixTypeValidatorDraft06 extends IntegerWithUnitSuffixTypeValidatorDraft04
{
    protected IntegerWithUnitSuffixTypeValidatorDraft06()
    {
        super(new CommonNumberTypeValidatorDraft06());
    }
}
