/*
 * Immutable composite cache key. The parts are copied on construction, hashed deeply once, and
 * compared element by element with Arrays.deepEquals, so nested arrays compare by their content.
 */
package com.melnodor.sb.codegen;

import java.util.Arrays;

/**
 * A cache key made of several parts; two keys are equal when all their parts are equal, in order.
 */
public final class ArtifactKey {
    private final Object[] parts;
    private final int hash;

    public ArtifactKey(Object... parts) {
        // Shallow copy: later changes to the caller's array don't alter the key, though a mutable
        // part could still change its own state.
        this.parts = parts.clone();
        this.hash = Arrays.deepHashCode(this.parts);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ArtifactKey)) {
            return false;
        }
        ArtifactKey other = (ArtifactKey) obj;
        // The cheap hash comparison runs first; deepEquals runs only when the hashes match.
        return hash == other.hash && Arrays.deepEquals(parts, other.parts);
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public String toString() {
        return Arrays.deepToString(parts);
    }
}
