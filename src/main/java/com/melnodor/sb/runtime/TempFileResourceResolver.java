/*
 * Finds modules and operator resources in an archive that subclasses open through getContents,
 * trying several entry names for each module. A module is returned either as text, read fully into
 * memory, or as an extracted temporary file. A resource is returned either as a stream or as an
 * extracted file. tempFiles caches extracted files by entry path, so a repeated request reuses the
 * same file while it still exists. modules and resources record the names that resolved, and
 * modulesFound and resolvedResources hand out copies of them. These three collections are guarded
 * by the instance lock. Both search paths are empty, and isEmpty is always false.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Resolves modules and operator resources held inside an application archive: modules under
 * {@value SBARGenerator#BUNDLE_MODULE_SECTION}/, resources under
 * {@value SBARGenerator#BUNDLE_OPERATOR_RESOURCE_SECTION}/. Subclasses read an archive entry
 * ({@link #getContents}); a resource asked for as a file is copied once to a temporary file,
 * deleted when the JVM exits.
 */
public abstract class TempFileResourceResolver implements ModuleAndOperatorResourceResolver {
    /**
     * Keyed by the entry's path inside the archive, not by the name the caller asked for.
     */
    private final Map<String, File> tempFiles = new HashMap<String, File>();
    private final Set<String> modules = new HashSet<String>();
    /**
     * A LinkedHashSet keeps resources in the order they first resolved and stores a repeated name
     * once.
     */
    private final Set<String> resources = new LinkedHashSet<String>();

    /**
     * @param internalPath the path of the entry inside the archive
     * @return the entry's contents
     * @throws ResourceNotFoundException when there is no such entry
     */
    public abstract InputStream getContents(File internalPath) throws ResourceNotFoundException, StreamBaseException;

    /**
     * try-with-resources closes the stream even when reading fails. By the InputStream contract,
     * read on a non-empty buffer returns at least one byte or -1, so the loop ends only at end of
     * stream.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = i.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * A name that already ends in a standard suffix is tried as given first. Then every name is
     * tried with its dots turned into slashes, followed by each suffix. For example, "com.x.Mod"
     * becomes "com/x/Mod" plus a suffix. A name that already has a suffix also loses that suffix's
     * dot in these later forms.
     */
    private static List<String> moduleCandidates(String name) {
        List<String> ret = new ArrayList<String>();
        for (String ext : App.STANDARD_APP_SUFFIXES) {
            if (name.endsWith(ext)) {
                ret.add(name);
            }
        }
        for (String ext : App.STANDARD_APP_SUFFIXES) {
            ret.add(name.replace('.', '/') + ext);
        }
        return ret;
    }

    public RunnableText findModule(String name) throws ModuleNotFoundException, StreamBaseException {
        for (String candidate : moduleCandidates(name)) {
            try {
                // A ResourceNotFoundException moves on to the next candidate, while a
                // StreamBaseException from getContents stops the search.
                InputStream in = getContents(new File(SBARGenerator.BUNDLE_MODULE_SECTION, candidate));
                byte[] bytes = readAll(in);
                // The name is recorded as asked for, not as the candidate entry, and only after
                // the entry was fully read.
                synchronized (this) {
                    modules.add(name);
                }
                // The text is named by the requested module name, not by its path inside the
                // archive.
                return new RunnableText(new String(bytes, StandardCharsets.UTF_8), name);
            } catch (ResourceNotFoundException e) {
                // next candidate
            } catch (IOException e) {
                // An I/O error while reading an entry that was found ends the search instead of
                // trying the remaining candidates.
                throw new StreamBaseException(e);
            }
        }
        // Reached only when every candidate entry is missing.
        throw new ModuleNotFoundException(name, "archive section " + SBARGenerator.BUNDLE_MODULE_SECTION);
    }

    public File findModuleFile(String name) throws ModuleNotFoundException, StreamBaseException {
        for (String candidate : moduleCandidates(name)) {
            try {
                // Unlike findModule, this path does not add the name to modules.
                return extract(new File(SBARGenerator.BUNDLE_MODULE_SECTION, candidate), candidate);
            } catch (ResourceNotFoundException e) {
                // next candidate
            }
        }
        throw new ModuleNotFoundException(name, "archive section " + SBARGenerator.BUNDLE_MODULE_SECTION);
    }

    /**
     * Synchronised, so two threads asking for the same entry share one temporary file. A cached
     * file is reused only while it still exists; if it was deleted, the entry is extracted again
     * to a new temporary file.
     */
    private synchronized File extract(File internal, String name) throws ResourceNotFoundException, StreamBaseException {
        String key = internal.getPath();
        File f = tempFiles.get(key);
        if (f != null && f.isFile()) {
            return f;
        }
        try (InputStream in = getContents(internal)) {
            // Only the last part of the name becomes the suffix, so "dir/x.jar" gives a file named
            // like sbres…-x.jar that keeps its extension.
            String base = new File(name).getName();
            f = File.createTempFile("sbres", "-" + base);
            // The file is removed at normal JVM exit only.
            f.deleteOnExit();
            // REPLACE_EXISTING is needed because createTempFile has already created the empty
            // file.
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // The file is cached only after the copy has succeeded.
            tempFiles.put(key, f);
            return f;
        } catch (IOException e) {
            throw new StreamBaseException(e);
        }
    }

    public InputStream getResourceContents(String name) throws ResourceNotFoundException, StreamBaseException {
        // Backslashes become forward slashes to form the entry path, but the name recorded below
        // is the one passed in. The caller must close the returned stream.
        InputStream in = getContents(new File(SBARGenerator.BUNDLE_OPERATOR_RESOURCE_SECTION, name.replace('\\', '/')));
        synchronized (this) {
            resources.add(name);
        }
        return in;
    }

    public File getResourceFile(String name) throws ResourceNotFoundException {
        try {
            File f = extract(new File(SBARGenerator.BUNDLE_OPERATOR_RESOURCE_SECTION, name.replace('\\', '/')), name);
            synchronized (this) {
                resources.add(name);
            }
            return f;
        } catch (ResourceNotFoundException e) {
            throw e;
        } catch (StreamBaseException e) {
            // Any other failure, such as an I/O error while copying, reaches callers only as not
            // found for this name.
            throw new ResourceNotFoundException(name);
        }
    }

    public synchronized Set<String> modulesFound() {
        // A copy, so callers can iterate over it while lookups go on adding names.
        return new HashSet<String>(modules);
    }

    public List<File> getModuleSearchPath() {
        return Collections.emptyList();
    }

    public synchronized Collection<String> resolvedResources() {
        return new ArrayList<String>(resources);
    }

    public List<File> getOperatorResourceSearchPath() {
        return Collections.emptyList();
    }

    public boolean isEmpty() {
        return false;
    }
}
