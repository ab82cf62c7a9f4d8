package com.tibco.ep.sb.ads;

/**
 * Implemented by an operator that receives artifacts of a type. Each change is first validated
 * (a validation may refuse it by throwing) and then applied.
 */
public interface ArtifactNotifier
{
    /**
     * @param oldArtifact the artifact being replaced, or null
     * @param newArtifact the artifact to activate
     * @throws ArtifactException to refuse the artifact
     */
    void validateActivation(Artifact oldArtifact, Artifact newArtifact) throws ArtifactException;

    /**
     * @param oldArtifact the artifact replaced, or null
     * @param newArtifact the artifact now active
     * @throws ArtifactException if the artifact cannot be applied
     */
    void activated(Artifact oldArtifact, Artifact newArtifact) throws ArtifactException;

    /**
     * @param artifact the artifact to deactivate
     * @throws ArtifactException to refuse the deactivation
     */
    void validateDeactivation(Artifact artifact) throws ArtifactException;

    /**
     * @param artifact the artifact no longer active
     * @throws ArtifactException if the deactivation cannot be applied
     */
    void deactivated(Artifact artifact) throws ArtifactException;

    /**
     * Receives a message about an artifact of this operator; does nothing by default.
     */
    default void message(ArtifactMessage message)
    {
    }
}
