/*
 * Validates integers as Draft 06 does, using the Draft 06 range checks, in which exclusive limits
 * are numbers of their own.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft07;

import com.tibco.ep.dtm.configuration.hocon.schema.draft06.CommonNumberTypeValidatorDraft06;
import com.tibco.ep.dtm.configuration.hocon.schema.draft06.IntegerTypeValidatorDraft06;

/**
 * Draft 07 validator of integers (as Draft 06).
 */
public class IntegerTypeValidatorDraft07 extends IntegerTypeValidatorDraft06
{
    protected IntegerTypeValidatorDraft07()
    {
        super(new CommonNumberTypeValidatorDraft06());
    }
}
