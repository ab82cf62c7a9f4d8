/*
 * Immutable message about one artifact, addressed to the operator that registered for it. It
 * carries the artifact's identity, a code, a severity, text and its source.
 */
package com.tibco.ep.sb.ads;

/**
 * A message about an artifact (a load or validation result, a warning) sent to the operator that
 * registered for it.
 */
public class ArtifactMessage
{
    /** Importance of a message. */
    public enum Severity
    {
        /**
         * Declared from least to most severe, so ordinal and compareTo order severities that way;
         * for example, WARN compares above INFO.
         */
        TRACE, DEBUG, INFO, WARN, ERROR
    }

    private final String m_type;
    private final String m_name;
    private final String m_version;
    private final String m_messageCode;
    private final Severity m_severity;
    private final String m_message;
    private final String m_source;

    public ArtifactMessage(String type, String name, String version, String messageCode, Severity severity,
        String message, String source)
    {
        m_type = type;
        m_name = name;
        m_version = version;
        m_messageCode = messageCode;
        m_severity = severity;
        m_message = message;
        m_source = source;
    }

    public String getType()
    {
        return m_type;
    }

    public String getName()
    {
        return m_name;
    }

    public String getVersion()
    {
        return m_version;
    }

    public String getMessageCode()
    {
        return m_messageCode;
    }

    public Severity getSeverity()
    {
        return m_severity;
    }

    public String getMessage()
    {
        return m_message;
    }

    public String getSource()
    {
        return m_source;
    }

    @Override
    public String toString()
    {
        // Example output: "node1: WARN W01 [type=t,name=n,version=1]: text"; null fields print as
        // "null".
        return m_source + ": " + m_severity + " " + m_messageCode + " [type=" + m_type + ",name=" + m_name
            + ",version=" + m_version + "]: " + m_message;
    }
}
