/*
 * Resolves operator resource names to files. An absolute name is accepted only if it names an
 * existing file. A relative name is tried below each search directory in order, and the first
 * existing file wins. Every name that resolves is recorded once, in first-resolution order, so
 * resolvedResources can later report what was used. getResourceContents opens the file found by
 * the same lookup.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Finds operator resources as files below a list of directories (searched in order); an absolute
 * name that exists is used as it is.
 */
public class FileOperatorResourceResolver implements OperatorResourceResolver {
    private final List<File> directories;
    /**
     * Synchronized so lookups on several threads can record names, and insertion-ordered so the
     * report keeps first-resolution order.
     */
    private final Collection<String> resolved = Collections.synchronizedSet(new LinkedHashSet<String>());

    public FileOperatorResourceResolver(List<File> directories) {
        // Copied so later changes to the caller's list do not change the search path.
        this.directories = new ArrayList<File>(directories);
    }

    public File getResourceFile(String name) throws ResourceNotFoundException {
        // Backslashes become slashes before the lookup, but the name recorded is the one the
        // caller passed.
        String relative = name.replace('\\', '/');
        File f = new File(relative);
        if (f.isAbsolute()) {
            if (f.isFile()) {
                resolved.add(name);
                return f;
            }
            throw new ResourceNotFoundException(name);
        }
        for (File dir : directories) {
            File candidate = new File(dir, relative);
            if (candidate.isFile()) {
                resolved.add(name);
                return candidate;
            }
        }
        throw new ResourceNotFoundException(name);
    }

    public InputStream getResourceContents(String name) throws ResourceNotFoundException, StreamBaseException {
        File f = getResourceFile(name);
        try {
            return new FileInputStream(f);
        } catch (FileNotFoundException e) {
            // The file can vanish or become unreadable between the lookup and the open, and that
            // is reported as not found too.
            throw new ResourceNotFoundException(name);
        }
    }

    public Collection<String> resolvedResources() {
        synchronized (resolved) {
            // A synchronizedSet must be iterated under its own lock, so the copy is made there and
            // callers get a snapshot.
            return new ArrayList<String>(resolved);
        }
    }

    public List<File> getOperatorResourceSearchPath() {
        return Collections.unmodifiableList(directories);
    }

    public boolean isEmpty() {
        return directories.isEmpty();
    }

    @Override
    public String toString() {
        return "FileOperatorResourceResolver" + directories;
    }
}
