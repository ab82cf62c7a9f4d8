/*
 * Holds this node's JDK signing key in an immutable package-private wrapper; the JDK type is
 * written fully qualified because this class shares its simple name.
 */
package com.tibco.ep.security.dtm.token;

/**
 * The key with which this node signs its tokens.
 */
final class PrivateKey
{
    private final java.security.PrivateKey privateKey;

    PrivateKey(java.security.PrivateKey privateKey)
    {
        this.privateKey = privateKey;
    }

    java.security.PrivateKey getPrivateKey()
    {
        return privateKey;
    }
}
