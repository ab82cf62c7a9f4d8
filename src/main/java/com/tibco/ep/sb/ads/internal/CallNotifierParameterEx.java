/*
 * Carries one notification about an artifact. The operator, artifact identity and notifier kind
 * are fixed at construction, while the artifact's details and those of any replaced artifact are
 * filled in afterwards. setArtifact copies the checksum, metadata and encoding of the notified
 * artifact, and setReplacedArtifact copies the full identity and details of the one being replaced
 * and raises m_latestDataSet. The non-final fields are package-private, so callers may also set
 * them directly.
 */
package com.tibco.ep.sb.ads.internal;

import com.lanbeto.platform.annotation.Managed;
import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;

/**
 * A notification to the engine of an operator about one of its artifacts: the kind of
 * notification, the new artifact and, when one is being replaced, the artifact it replaces. An
 * artifact's data travels in-line ({@code m_artifactData}) or, when a checksum is set, in the
 * artifact's file in the cache directory.
 */
@Managed
@SuppressWarnings("serial")
class CallNotifierParameterEx extends DirectedTargetParameter
{
    private final String m_operatorName;
    private final String m_artifactType;
    private final String m_artifactName;
    private final String m_artifactVersion;
    private final ArtifactTarget.NotifierKind m_notifierKind;

    /**
     * The fields from here on are package-private and mutable, unlike the identity fields above.
     */
    String m_artifactChecksum;
    /**
     * Neither setter touches this field; a caller sets it directly when the data travels in-line.
     */
    String m_artifactData;
    boolean m_artifactLatest;
    String m_artifactMetadata;
    String m_artifactEncoding;

    /**
     * Stays false unless setReplacedArtifact runs, which marks the m_latest fields as filled.
     */
    boolean m_latestDataSet;
    String m_latestArtifactType;
    String m_latestArtifactName;
    String m_latestArtifactVersion;
    String m_latestArtifactChecksum;
    /**
     * setReplacedArtifact leaves this null, so replaced data travels only when a caller sets it
     * directly.
     */
    String m_latestArtifactData;
    boolean m_latestArtifactLatest;
    String m_latestArtifactMetadata;
    String m_latestArtifactEncoding;

    CallNotifierParameterEx(String operatorName, String artifactType, String artifactName, String artifactVersion,
        ArtifactTarget.NotifierKind notifierKind)
    {
        m_operatorName = operatorName;
        m_artifactType = artifactType;
        m_artifactName = artifactName;
        m_artifactVersion = artifactVersion;
        m_notifierKind = notifierKind;
    }

    /**
     * Sets the artifact the notification is about.
     */
    void setArtifact(ArtifactManaged artifact, boolean latest)
    {
        // Identity is not copied from the artifact, so the caller must construct this parameter
        // with matching type, name and version.
        m_artifactChecksum = artifact.getChecksum();
        m_artifactMetadata = artifact.getMetadata();
        m_artifactEncoding = artifact.getEncoding();
        m_artifactLatest = latest;
    }

    /**
     * Sets the artifact being replaced.
     */
    void setReplacedArtifact(ArtifactManaged artifact)
    {
        m_latestDataSet = true;
        m_latestArtifactType = artifact.getType();
        m_latestArtifactName = artifact.getName();
        m_latestArtifactVersion = artifact.getVersion();
        m_latestArtifactChecksum = artifact.getChecksum();
        m_latestArtifactMetadata = artifact.getMetadata();
        m_latestArtifactEncoding = artifact.getEncoding();
        // The replaced artifact is always sent as not latest, whatever its stored state.
        m_latestArtifactLatest = false;
    }

    String getOperatorName()
    {
        return m_operatorName;
    }

    String getArtifactType()
    {
        return m_artifactType;
    }

    String getArtifactName()
    {
        return m_artifactName;
    }

    String getArtifactVersion()
    {
        return m_artifactVersion;
    }

    ArtifactTarget.NotifierKind getNotifierKind()
    {
        return m_notifierKind;
    }
}
