/*
 * Collects, for one audit, the privilege settings the audited version defines, keyed by name.
 */
package com.tibco.ep.dtm.configuration.security;

import java.util.HashMap;
import java.util.Map;

/**
 * What one audit of a security configuration has seen so far: the named privilege settings the
 * version defines, so that settings and role mappings may refer to them before they are active.
 */
final class ValidationContext
{
    private final Map<String, Object> allNamedPrivilegeSettings = new HashMap<>();

    /** @return the privilege settings of the version, by name (modifiable) */
    Map<String, Object> getAllNamedPrivilegeSettings()
    {
        // Returns the live map, not a copy, so entries one caller puts in are seen by the rest of
        // the same audit.
        return allNamedPrivilegeSettings;
    }
}
