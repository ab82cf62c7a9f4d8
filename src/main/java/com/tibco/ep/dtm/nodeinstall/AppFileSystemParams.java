/*
 * Immutable set of inputs for loading an installation, with one derived value.
 * getSubstitutionProperties merges the substitution file and the inline list into a fresh
 * Properties object on every call, so the file is read again each time.
 */
package com.tibco.ep.dtm.nodeinstall;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * The files and settings a node installation works from: the node directory (if any), the
 * application archive, the node deploy configuration, the substitution variables and the node
 * name.
 */
class AppFileSystemParams
{
    private final Path m_nodeDirectory;
    private final Path m_applicationFile;
    private final Path m_nodeDeployFile;
    private final Path m_substitutionFile;
    private final String m_substitutions;
    private final String m_nodeName;
    private final boolean m_readOnly;

    /**
     * @param nodeDirectory node directory, null when nothing is installed
     * @param applicationFile application archive
     * @param nodeDeployFile node deploy configuration, may be null
     * @param substitutionFile substitution variables in properties format, may be null
     * @param substitutions substitution variables "name=value,...", may be null
     * @param nodeName node name
     * @param readOnly true if nothing is written
     */
    AppFileSystemParams(Path nodeDirectory, Path applicationFile, Path nodeDeployFile, Path substitutionFile,
        String substitutions, String nodeName, boolean readOnly)
    {
        m_nodeDirectory = nodeDirectory;
        m_applicationFile = applicationFile;
        m_nodeDeployFile = nodeDeployFile;
        m_substitutionFile = substitutionFile;
        m_substitutions = substitutions;
        m_nodeName = nodeName;
        m_readOnly = readOnly;
    }

    Path getNodeDirectory()
    {
        return m_nodeDirectory;
    }

    Path getApplicationFile()
    {
        return m_applicationFile;
    }

    Path getNodeDeployFile()
    {
        return m_nodeDeployFile;
    }

    String getNodeName()
    {
        return m_nodeName;
    }

    boolean isReadOnly()
    {
        return m_readOnly;
    }

    /**
     * @return the substitution variables: those of the file, then those given, which win
     * @throws IOException if the file cannot be read
     */
    Properties getSubstitutionProperties() throws IOException
    {
        Properties p = new Properties();
        if (m_substitutionFile != null)
        {
            // Properties.load on a byte stream reads the file as ISO 8859-1 with the usual
            // properties escapes; an unreadable file throws IOException.
            try (InputStream in = Files.newInputStream(m_substitutionFile))
            {
                p.load(in);
            }
        }
        if (m_substitutions != null)
        {
            // Inline values are set after the file's, so a name given in both takes the inline
            // value. Each piece is split at its first "=" only and trimmed, so "a=1, b=x=y" gives
            // a = "1" and b = "x=y". A piece without "=" is skipped, and a value cannot contain a
            // comma.
            for (String nv : m_substitutions.split(","))
            {
                String[] pair = nv.split("=", 2);
                if (pair.length == 2)
                {
                    p.setProperty(pair[0].trim(), pair[1].trim());
                }
            }
        }
        return p;
    }
}
