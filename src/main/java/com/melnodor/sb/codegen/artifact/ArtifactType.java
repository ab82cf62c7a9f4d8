/*
 * Names the kinds of artifact a build task produces; as the first part of every TaskKey it keeps
 * equal parts of different kinds apart.
 */
package com.melnodor.sb.codegen.artifact;

/**
 * The kinds of artifacts an {@link ArtifactTaskManager} builds; part of each {@link TaskKey}.
 */
public enum ArtifactType {
    SHARED_DATA_CLASS,
    DATA_CLASS_TUPLE_GEN,
    DATA_CLASS_TUPLE_FACTORY_GEN,
    EXTERNAL_SCHEMA,
    STEP_TRANSFORMER_TO_INTERNAL,
    STEP_TRANSFORMER_FROM_INTERNAL
}
