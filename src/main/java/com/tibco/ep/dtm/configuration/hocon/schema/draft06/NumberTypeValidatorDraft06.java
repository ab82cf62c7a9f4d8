/*
 * Validates numbers as Draft 04 does, but uses the Draft 06 range checks, where exclusive limits
 * are numbers.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft06;

import com.tibco.ep.dtm.configuration.hocon.schema.draft04.NumberTypeValidatorDraft04;

/**
 * Draft 06 validator of numbers (numeric exclusive limits).
 */
public class NumberTypeValidatorDraft06 extends NumberTypeValidatorDraft04
{
    protected NumberTypeValidatorDraft06()
    {
        super(new CommonNumberTypeValidatorDraft06());
    }
}
