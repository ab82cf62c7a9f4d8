package com.tibco.ep.security.token;

/**
 * An authentication token issued by a node: its transportable form and whether it was revoked.
 */
public interface IToken
{
    /** @return the token in the form sent to clients */
    String externalize();

    /** Marks the token revoked: it no longer authenticates. */
    void revoke();

    /** @return true if the token was revoked */
    boolean isRevoked();
}
