/*
 * Decides whether a configuration type configures an engine, by exact membership in a fixed,
 * immutable set of two type names.
 */
package com.tibco.ep.dtm.nodeinstall;

import java.util.Set;

/**
 * What is known about the kinds of fragments (engines) a node runs.
 */
public final class FragmentInfo
{
    /** Configuration types (package names of their classes) that configure an engine. */
    static final Set<String> ENGINE_CONFIG_TYPES = Set.of(
        "com.tibco.ep.dtm.configuration.javaengine",
        "com.tibco.ep.streambase.configuration.sbengine");

    private FragmentInfo()
    {
    }

    /**
     * @param groupKindId the type of a configuration
     * @return true if configurations of that type configure an engine
     */
    public static boolean isConfigTypeForEngineConfig(String groupKindId)
    {
        // Matching is exact and case-sensitive. A null argument throws NullPointerException,
        // because an immutable Set.of set rejects null in contains.
        return ENGINE_CONFIG_TYPES.contains(groupKindId);
    }
}
