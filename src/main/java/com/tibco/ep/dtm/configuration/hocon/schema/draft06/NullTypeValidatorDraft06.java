/*
 * Validates null values exactly as Draft 04 does; the class only places that validator under Draft
 * 06.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft06;

import com.tibco.ep.dtm.configuration.hocon.schema.draft04.NullTypeValidatorDraft04;

/**
 * Draft 06 validator of null values (unchanged from Draft 04).
 */
public class NullTypeValidatorDraft06 extends NullTypeValidatorDraft04
{
    protected NullTypeValidatorDraft06()
    {
    }
}
