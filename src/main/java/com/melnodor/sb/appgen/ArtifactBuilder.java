package com.melnodor.sb.appgen;

import com.melnodor.sb.codegen.cg.structure.TopClassDecl;

import java.util.concurrent.Future;

/**
 * Builds one shared generated artifact (a data class, tuple class, function ...) for the
 * BinDirManager: the generator is available at once, the class is built and compiled (possibly
 * later) from buildArtifact.
 */
public interface ArtifactBuilder<T> {

    /** Generates the class declaration of the artifact. */
    TopClassDecl buildArtifact();

    /** Identifies the artifact: equal hashes denote the same artifact. */
    String getHash();

    /** The generator that callers use to refer to the artifact. */
    T getGenerator();

    /** Completed once the artifact's class can be loaded. */
    void setBuildPromise(Future<?> buildPromise);
}
