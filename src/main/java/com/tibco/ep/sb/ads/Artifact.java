/*
 * Carries an artifact to an operator's notifier. Its identity, in-line data, metadata and encoding
 * are fixed when it is built. The file path and input stream stay null until setInputStream sets
 * them, and they can be replaced later. Data arrives either as the in-line string or, when that is
 * null, through the file and stream.
 */
package com.tibco.ep.sb.ads;

import java.io.InputStream;

/**
 * An artifact delivered to an operator: its identity, its data (in-line text, or a file when it
 * is large), metadata and encoding.
 */
public class Artifact
{
    private final String m_type;
    private final String m_name;
    private final String m_version;
    private final boolean m_latest;
    private final String m_data;
    private final String m_metadata;
    private final String m_encoding;
    /**
     * Mutable, unlike the other fields; only setInputStream changes it, always together with
     * m_inputStream.
     */
    private String m_filePath;
    private InputStream m_inputStream;

    /**
     * @param type artifact type
     * @param name artifact name
     * @param version artifact version
     * @param latest true if this is the latest version of the artifact
     * @param data in-line data, or null when the data is in a file
     * @param metadata metadata text, may be null
     * @param encoding character encoding of the data, may be null
     */
    public Artifact(String type, String name, String version, boolean latest, String data, String metadata,
        String encoding)
    {
        m_type = type;
        m_name = name;
        m_version = version;
        m_latest = latest;
        // Null signals that the data is in the file named by m_filePath.
        m_data = data;
        m_metadata = metadata;
        m_encoding = encoding;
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

    public boolean isLatest()
    {
        return m_latest;
    }

    /**
     * @return the in-line data, or null when the data is in a file
     */
    public String getData()
    {
        return m_data;
    }

    public String getMetadata()
    {
        return m_metadata;
    }

    public String getEncoding()
    {
        return m_encoding;
    }

    /**
     * @return the path of the file holding the data, or null when the data is in-line
     */
    public String getFilePath()
    {
        return m_filePath;
    }

    /**
     * @return the data as a stream (valid while the notifier runs)
     */
    public InputStream getInputStream()
    {
        return m_inputStream;
    }

    /**
     * Sets where the data is read from.
     *
     * @param filePath file holding the data, or null for in-line data
     * @param inputStream stream over the data
     */
    public void setInputStream(String filePath, InputStream inputStream)
    {
        // Both values are replaced together; a null filePath marks the stream as reading in-line
        // data.
        m_filePath = filePath;
        m_inputStream = inputStream;
    }

    @Override
    public String toString()
    {
        // Only the identity is printed; the data, metadata and encoding are left out, so large
        // data never reaches a log.
        return "[type=" + m_type + ",name=" + m_name + ",version=" + m_version + "]";
    }
}
