/*
 * Resolves and checks the node's artifact cache directory. current looks up the path in the
 * service properties and falls back to system properties and then the temporary directory.
 * auditArtifactCacheDirectory confirms the directory can be created and written.
 * createArtifactDirectory makes it on demand. ArtifactFile calls current each time, so a change in
 * the service properties applies to the next file built.
 */
package com.tibco.ep.sb.ads.internal;

import com.tibco.ep.sb.ads.ArtifactException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;

/**
 * The directory where a node keeps the data files of its artifacts.
 */
class ArtifactCacheDirectory
{
    private final Path m_directory;

    ArtifactCacheDirectory(Path directory)
    {
        m_directory = directory;
    }

    /**
     * @return the default cache directory: system property com.tibco.ep.sb.ads.cacheDirectory, or
     * "artifacts" under the node's directory (system property com.tibco.ep.dtm.nodeDirectory,
     * default the temporary directory)
     */
    static String getDefaultArtifactCacheDirectory()
    {
        // Precedence: the explicit cache property first, then "artifacts" under the node directory
        // property, then "artifacts" under <tmpdir>/node-<node name>.
        String configured = System.getProperty("com.tibco.ep.sb.ads.cacheDirectory");
        if (configured != null)
        {
            return configured;
        }
        // Example: with none of these properties set, the result is
        // <java.io.tmpdir>/node-local/artifacts.
        String nodeDirectory = System.getProperty("com.tibco.ep.dtm.nodeDirectory",
            Paths.get(System.getProperty("java.io.tmpdir"),
                "node-" + System.getProperty("com.lanbeto.platform.node.name", "local")).toString());
        return Paths.get(nodeDirectory, "artifacts").toString();
    }

    /**
     * @return the node's cache directory as the service properties name it
     */
    static ArtifactCacheDirectory current()
    {
        // Reads the service properties under a read lock; a stored null directory falls back to
        // the system-property default.
        String dir = ServiceProperties.getOrCreate(com.lanbeto.platform.LockMode.READLOCK).getArtifactCacheDirectory();
        return new ArtifactCacheDirectory(Paths.get(dir == null ? getDefaultArtifactCacheDirectory() : dir));
    }

    Path getPath()
    {
        return m_directory;
    }

    /**
     * Checks that the directory can hold artifacts: it exists (or can be created) as a directory
     * that can be written.
     *
     * @throws ArtifactException if not
     */
    void auditArtifactCacheDirectory() throws ArtifactException
    {
        try
        {
            // Does nothing when the directory exists. createDirectories throws, and the call
            // reports it, when the path exists as a file or cannot be made.
            Files.createDirectories(m_directory);
        }
        catch (IOException e)
        {
            throw new ArtifactException(MessageFormat.format("Artifact cache directory {0} cannot be created: {1}",
                m_directory, e.getMessage()), e);
        }
        // Covers a directory that exists but cannot be written, which createDirectories does not
        // detect.
        if (!Files.isDirectory(m_directory) || !Files.isWritable(m_directory))
        {
            throw new ArtifactException(MessageFormat.format("Artifact cache directory {0} is not a writable directory",
                m_directory));
        }
    }

    /**
     * Creates the directory (and its parents) if needed.
     *
     * @return its path
     * @throws IOException if it cannot be created
     */
    Path createArtifactDirectory() throws IOException
    {
        // Returns the same path whether or not it had to be created.
        return Files.createDirectories(m_directory);
    }
}
