/*
 * Finds module source files and operator resources first as files along a search path, then
 * through the context class loader. The path is built once at construction from the working
 * directory and the directory entries of the class path, and serves both modules and resources.
 * Module lookups try each candidate file name against each directory, then fall back to class
 * loader resources read as UTF-8 text. Each module name found by findModuleFile or findModule is
 * recorded in a set guarded by this object's lock.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Resolves modules and operator resources along the resource path: the working directory and
 * the directories of the Java class path, then the resources of the context class loader.
 */
public class ResourcePathResolver extends FileOperatorResourceResolver
        implements ModuleLocator, ModuleAndOperatorResourceResolver {
    /**
     * Holds the names as requested, not the matched file names.
     */
    private final Set<String> found = new HashSet<String>();

    public ResourcePathResolver() {
        super(defaultPath());
    }

    private static List<File> defaultPath() {
        List<File> ret = new ArrayList<File>();
        // The working directory comes first, so a file there wins over the same file in a class
        // path directory.
        ret.add(new File(System.getProperty("user.dir", ".")));
        String cp = System.getProperty("java.class.path", "");
        for (String entry : cp.split(File.pathSeparator)) {
            File f = new File(entry);
            // Empty entries, jars and other non-directories are skipped, as are repeats.
            if (!entry.isEmpty() && f.isDirectory() && !ret.contains(f)) {
                ret.add(f);
            }
        }
        return ret;
    }

    private static ClassLoader loader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // Falls back to this class's own loader when the thread has no context loader.
        return cl != null ? cl : ResourcePathResolver.class.getClassLoader();
    }

    /** The names a module may be stored under: as given, or dotted name to path plus a suffix. */
    private static List<String> candidates(String name) {
        List<String> ret = new ArrayList<String>();
        // For pkg.Mod the candidates are pkg/Mod plus each suffix; a name already ending in a
        // suffix is tried unchanged first.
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

    public synchronized File findModuleFile(String name) throws ModuleNotFoundException {
        // Candidates form the outer loop, so every directory is searched for one candidate before
        // the next candidate is tried.
        for (String candidate : candidates(name)) {
            for (File dir : getOperatorResourceSearchPath()) {
                File f = new File(dir, candidate);
                if (f.isFile()) {
                    found.add(name);
                    return f;
                }
            }
        }
        // The message lists the searched directories; class loader resources are tried only by
        // findModule and locateModule.
        throw new ModuleNotFoundException(name, getOperatorResourceSearchPath().toString());
    }

    public RunnableText findModule(String name) throws ModuleNotFoundException, StreamBaseException {
        try {
            return new RunnableText(findModuleFile(name), name);
        } catch (ModuleNotFoundException e) {
            for (String candidate : candidates(name)) {
                URL url = loader().getResource(candidate);
                if (url != null) {
                    try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        StringBuilder sb = new StringBuilder();
                        char[] buf = new char[8192];
                        // Reads in 8192-char chunks until the end of the stream.
                        for (int n; (n = in.read(buf)) > 0;) {
                            sb.append(buf, 0, n);
                        }
                        // The method itself is not synchronized, so the lock is taken only to
                        // update the shared set.
                        synchronized (this) {
                            found.add(name);
                        }
                        return new RunnableText(sb, name);
                    } catch (IOException ioe) {
                        // An I/O failure on a found resource is not treated as not-found: it is
                        // wrapped and thrown, ending the search.
                        throw new StreamBaseException(ioe);
                    }
                }
            }
            // When no resource matches either, the not-found exception from the file search is
            // rethrown.
            throw e;
        }
    }

    public URI locateModule(String name) throws ModuleNotFoundException {
        try {
            // Unlike findModule, a module located here only as a resource is not added to the
            // found set.
            return findModuleFile(name).toURI();
        } catch (ModuleNotFoundException e) {
            for (String candidate : candidates(name)) {
                URL url = loader().getResource(candidate);
                if (url != null) {
                    try {
                        return url.toURI();
                    } catch (URISyntaxException use) {
                        // A URL that cannot be turned into a URI ends the resource search, and the
                        // file-search exception is thrown.
                        break;
                    }
                }
            }
            throw e;
        }
    }

    public synchronized Set<String> modulesFound() {
        // Returns a copy, so callers can iterate while lookups continue.
        return new HashSet<String>(found);
    }

    public List<File> getModuleSearchPath() {
        return getOperatorResourceSearchPath();
    }

    @Override
    public InputStream getResourceContents(String name) throws ResourceNotFoundException, StreamBaseException {
        try {
            return super.getResourceContents(name);
        } catch (ResourceNotFoundException e) {
            // Backslashes become slashes because class loader resource names use '/' as separator.
            InputStream in = loader().getResourceAsStream(name.replace('\\', '/'));
            if (in == null) {
                throw e;
            }
            return in;
        }
    }

    @Override
    public boolean isEmpty() {
        // Always false, since the class loader fallback remains even with an empty path.
        return false;
    }

    @Override
    public String toString() {
        return "ResourcePathResolver" + getOperatorResourceSearchPath();
    }
}
