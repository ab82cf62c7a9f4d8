/*
 * Resolves navigation paths inside scalar values, which have no members, so only an empty path
 * gives back the schema itself.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft04;

import com.tibco.ep.dtm.configuration.hocon.schema.NavigatorPath;
import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaNavigator;
import com.tibco.ep.dtm.configuration.hocon.schema.TypeNavigator;

/**
 * Navigates values that have no parts (strings, numbers, booleans, nulls): only the empty path
 * leads anywhere.
 */
class ScalarTypeNavigatorDraft04 extends TypeNavigator
{
    @Override
    public Schema getSchemaForPath(Schema schema, SchemaNavigator navigator, NavigatorPath path)
    {
        navigator.getReferenceCycleDetectList().clear();
        // A null path or any non-empty path gives null; the cycle-detection list is cleared first
        // on every call, whatever the outcome.
        return path != null && path.isEmpty() ? schema : null;
    }
}
