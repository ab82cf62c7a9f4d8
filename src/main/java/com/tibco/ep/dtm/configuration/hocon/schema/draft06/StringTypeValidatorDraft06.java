/*
 * Validates string values exactly as Draft 04 does; the class only places that validator under
 * Draft 06.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft06;

import com.tibco.ep.dtm.configuration.hocon.schema.draft04.StringTypeValidatorDraft04;

/**
 * Draft 06 validator of string values (unchanged from Draft 04).
 */
public class StringTypeValidatorDraft06 extends StringTypeValidatorDraft04
{
    protected StringTypeValidatorDraft06()
    {
    }
}
