/*
 * Reads the node name, engine name and token lifetime from system properties once, when the class
 * is initialized, so later changes to those properties have no effect here; also derives a cluster
 * name from a node name.
 */
package com.tibco.ep.security.dtm.token;

/**
 * Settings shared by the token classes: this node and engine, and how long tokens (and the keys
 * that sign them) live.
 */
final class TokenUtils
{
    /** This node's name. */
    static final String NODE_NAME = System.getProperty("com.lanbeto.platform.node.name", "");

    /** This engine's name. */
    static final String ENGINE_NAME = System.getProperty("com.lanbeto.platform.engine.name", "");

    /** Lifetime of a token and rotation period of the signing key (default one hour). */
    static final long TOKEN_EXPIRATION_MILLISECONDS =
        Long.getLong("com.tibco.ep.security.token.expirationMilliseconds", 60L * 60L * 1000L);

    private TokenUtils()
    {
    }

    /**
     * @param nodeName a node name {@code <node>.<cluster>}
     * @return the cluster part (after the first '.'), or the name itself if it has none
     */
    static String getClusterName(String nodeName)
    {
        // Cuts at the first dot only: "a.b.c" gives "b.c", and "a" gives "a".
        int dot = nodeName.indexOf('.');
        return dot < 0 ? nodeName : nodeName.substring(dot + 1);
    }
}
