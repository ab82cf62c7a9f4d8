/*
 * Pairs an ArtifactType with a copied array of parts and gives the pair value semantics, so tasks
 * can be looked up by key. Nested arrays in parts compare and hash by content:
 * make(EXTERNAL_SCHEMA, "s", new int[]{1}) equals a key made with a fresh int[]{1}, and prints as
 * EXTERNAL_SCHEMA[s, [1]].
 */
package com.melnodor.sb.codegen.artifact;

import java.util.Arrays;

/**
 * Identifies a build task: its artifact type and the values it is built from. Equal keys denote
 * the same artifact, so a manager keeps a single task per key.
 */
public final class TaskKey {
    private final ArtifactType type;
    private final Object[] parts;

    private TaskKey(ArtifactType type, Object[] parts) {
        this.type = type;
        this.parts = parts;
    }

    public static TaskKey make(ArtifactType type, Object... parts) {
        // The clone is shallow: replacing an element of the caller's array later does not change
        // the key, but mutating an element object does.
        return new TaskKey(type, parts.clone());
    }

    public ArtifactType getType() {
        return type;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TaskKey)) {
            return false;
        }
        TaskKey other = (TaskKey) obj;
        return type == other.type && Arrays.deepEquals(parts, other.parts);
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + Arrays.deepHashCode(parts);
    }

    @Override
    public String toString() {
        return type + Arrays.deepToString(parts);
    }
}
