/*
 * Locates and manages artifact data files in the cache directory. createTempFile copies incoming
 * data into <cache>/tmp, and installFrom then moves such a file to the artifact's final path,
 * replacing an older copy. calculateChecksum produces a hex SHA-256 digest of a stream, and delete
 * removes a file and ignores failures. Each path part is sanitized, so artifact names cannot add
 * directory levels.
 */
package com.tibco.ep.sb.ads.internal;

import com.tibco.ep.sb.ads.ArtifactException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;

/**
 * The data file of an artifact in the node's cache directory
 * ({@code <cache>/<type>/<name>/<version>}, each part with unsafe characters replaced), or a
 * temporary file data is copied into before it is installed.
 */
class ArtifactFile
{
    private final Path m_path;

    /**
     * The cached data file of an artifact.
     */
    ArtifactFile(String type, String name, String version)
    {
        // The cache directory is looked up when the object is built, not when it is used.
        Path cache = ArtifactCacheDirectory.current().getPath();
        // Example: type "a b", name "x/y" and version "" give <cache>/a_b/x_y/_. An empty version
        // becomes "_", because resolving "" would point to the name directory itself.
        m_path = cache.resolve(safe(type)).resolve(safe(name)).resolve(version.isEmpty() ? "_" : safe(version));
    }

    private ArtifactFile(Path path)
    {
        m_path = path;
    }

    private static String safe(String part)
    {
        // Every character other than ASCII letters, digits, dot, underscore and hyphen becomes
        // "_", so "/" and "\" cannot add levels. A part such as ".." is kept as it is.
        return part.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    Path getFileSystemPath()
    {
        return m_path;
    }

    /**
     * @return the file's path as text
     */
    String getArtifactFile()
    {
        return m_path.toString();
    }

    boolean exists()
    {
        // False for a directory or a missing path.
        return Files.isRegularFile(m_path);
    }

    /**
     * Copies data into a new temporary file in the cache directory.
     *
     * @throws IOException if the data cannot be written
     */
    static ArtifactFile createTempFile(InputStream data) throws IOException
    {
        if (data == null)
        {
            throw new IOException("no data");
        }
        // Temporary files live in a "tmp" subdirectory of the cache, which is created along with
        // the cache when missing.
        Path dir = ArtifactCacheDirectory.current().createArtifactDirectory().resolve("tmp");
        Files.createDirectories(dir);
        // Creates an empty file with a unique name, for example artifact123.tmp.
        Path temp = Files.createTempFile(dir, "artifact", ".tmp");
        // REPLACE_EXISTING is needed because createTempFile has already created the file; without
        // it, Files.copy would throw FileAlreadyExistsException. The stream is read to its end but
        // not closed; the caller keeps ownership.
        Files.copy(data, temp, StandardCopyOption.REPLACE_EXISTING);
        return new ArtifactFile(temp);
    }

    /**
     * Moves a file (a temporary copy) into place as this artifact's data file.
     *
     * @throws ArtifactException if it cannot be moved
     */
    void installFrom(Path source) throws ArtifactException
    {
        try
        {
            // Creates the type and name directories, which may not exist yet for a new artifact.
            Files.createDirectories(m_path.getParent());
            // Replaces any existing data file for this artifact. On success the source no longer
            // exists at its old path.
            Files.move(source, m_path, StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e)
        {
            throw new ArtifactException(MessageFormat.format("cannot store artifact data in {0}: {1}", m_path,
                e.getMessage()), e);
        }
    }

    void delete()
    {
        try
        {
            // A missing file is not an error.
            Files.deleteIfExists(m_path);
        }
        catch (IOException e)
        {
            // a file that cannot be removed is left behind
        }
    }

    /**
     * @param resourcePath where the data comes from (for messages)
     * @param inputStream the data
     * @return the hex SHA-256 digest of the data
     * @throws ArtifactException if the data cannot be read
     */
    static String calculateChecksum(String resourcePath, InputStream inputStream) throws ArtifactException
    {
        try
        {
            // A fresh digest on every call, so concurrent calls share no state.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            // Reads in 8 KiB chunks until read returns -1; a read of 0 bytes adds nothing and the
            // loop continues. The stream is left open.
            for (int n = inputStream.read(buffer); n >= 0; n = inputStream.read(buffer))
            {
                digest.update(buffer, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest())
            {
                // Two lowercase hex digits per byte, so the result is always 64 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        }
        catch (IOException | NoSuchAlgorithmException e)
        {
            throw new ArtifactException(MessageFormat.format("cannot calculate the checksum of {0}: {1}", resourcePath,
                e.getMessage()), e);
        }
    }
}
