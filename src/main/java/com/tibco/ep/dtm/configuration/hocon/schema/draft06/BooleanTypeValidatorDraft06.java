/*
 * Validates boolean values exactly as Draft 04 does; the class only places that validator under
 * Draft 06.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft06;

import com.tibco.ep.dtm.configuration.hocon.schema.draft04.BooleanTypeValidatorDraft04;

/**
 * Draft 06 validator of boolean values (unchanged from Draft 04).
 */
public class BooleanTypeValidatorDraft06 extends BooleanTypeValidatorDraft04
{
    protected BooleanTypeValidatorDraft06()
    {
    }
}
