/*
 * Carries one message about an artifact to an operator: the operator name, the artifact's type,
 * name and version, and a message code, severity, text and source. Every field is final and is set
 * only by the constructor, so the getters return exactly the values given.
 */
package com.tibco.ep.sb.ads.internal;

import com.lanbeto.platform.annotation.Managed;
import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;
import com.tibco.ep.sb.ads.ArtifactMessage.Severity;

/**
 * A message about an artifact, sent to the engine of the operator that registered for it.
 */
@Managed
@SuppressWarnings("serial")
class CallMessageNotifierParameter extends DirectedTargetParameter
{
    private final String m_operatorName;
    private final String m_artifactType;
    private final String m_artifactName;
    private final String m_artifactVersion;
    private final String m_messageCode;
    private final Severity m_severity;
    private final String m_message;
    private final String m_source;

    /**
     * No argument is checked, so null values pass through to the getters unchanged.
     */
    CallMessageNotifierParameter(String operatorName, String artifactType, String artifactName,
        String artifactVersion, String messageCode, Severity severity, String message, String source)
    {
        m_operatorName = operatorName;
        m_artifactType = artifactType;
        m_artifactName = artifactName;
        m_artifactVersion = artifactVersion;
        m_messageCode = messageCode;
        m_severity = severity;
        m_message = message;
        m_source = source;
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

    String getMessageCode()
    {
        return m_messageCode;
    }

    Severity getSeverity()
    {
        return m_severity;
    }

    String getMessage()
    {
        return m_message;
    }

    String getSource()
    {
        return m_source;
    }
}
