/*
 * Validates null values exactly as Draft 06 does; the class only places that validator under Draft
 * 07.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft07;

import com.tibco.ep.dtm.configuration.hocon.schema.draft06.NullTypeValidatorDraft06;

/**
 * Draft 07 validator of this type (as Draft 06; if/then/else is applied by the validator to every type).
 */
public class NullTypeValidatorDraft07 extends NullTypeValidatorDraft06
{
    protected NullTypeValidatorDraft07()
    {
    }
}
