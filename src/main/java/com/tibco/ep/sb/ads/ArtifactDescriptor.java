/*
 * Immutable identity of an artifact an operator registers for. It holds type, name, version, and
 * whether engine startup waits for the artifact.
 */
package com.tibco.ep.sb.ads;

/**
 * Identifies an artifact an operator registers for: type, name and version (an empty version
 * means the latest), and whether the engine's startup waits for it.
 */
public class ArtifactDescriptor
{
    private final String m_type;
    private final String m_name;
    private final String m_version;
    private final boolean m_requiredAtStartup;

    /**
     * @param type artifact type
     * @param name artifact name
     * @param version artifact version, "" for the latest
     * @param requiredAtStartup true if the engine's startup waits for the artifact
     */
    public ArtifactDescriptor(String type, String name, String version, boolean requiredAtStartup)
    {
        m_type = type;
        m_name = name;
        // An empty version means the latest version rather than a specific one.
        m_version = version;
        m_requiredAtStartup = requiredAtStartup;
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

    public boolean getRequiredAtStartup()
    {
        return m_requiredAtStartup;
    }

    @Override
    public String toString()
    {
        // Prints only type, name and version, in the same shape as Artifact.toString, so the two
        // line up in messages.
        return "[type=" + m_type + ",name=" + m_name + ",version=" + m_version + "]";
    }
}
