/*
 * Tracks the current and previous public key of one node; every accessor is synchronized on the
 * instance, so no reader sees the pair half-rotated. Previous stays empty until the first accepted
 * rotation.
 */
package com.tibco.ep.security.dtm.token;

import java.util.Optional;

/**
 * The public keys of one node: the current one and the one before it (tokens signed just before a
 * key rotation still verify).
 */
final class NodePublicKeys
{
    private PublicKey currentPublicKey;
    private PublicKey previousPublicKey;

    NodePublicKeys(PublicKey currentPublicKey)
    {
        this.currentPublicKey = currentPublicKey;
    }

    synchronized PublicKey getCurrentPublicKey()
    {
        return currentPublicKey;
    }

    synchronized Optional<PublicKey> getPreviousPublicKey()
    {
        return Optional.ofNullable(previousPublicKey);
    }

    /** Makes a newer key current; the current one becomes the previous one. An older key is ignored. */
    synchronized void setCurrentPublicKey(PublicKey publicKey)
    {
        // A null current key accepts anything; otherwise the creation time must be strictly later,
        // e.g. with current made at 100, keys made at 100 or 90 are dropped and one made at 101
        // becomes current with 100 as previous.
        if (currentPublicKey != null && publicKey.getCreationTime() <= currentPublicKey.getCreationTime())
        {
            return;
        }
        previousPublicKey = currentPublicKey;
        currentPublicKey = publicKey;
    }
}
