/*
 * Declares how operators and adapters find resource files by relative name, either as an open
 * stream or as a File, along with a record of which names were resolved and which directories were
 * searched. EMPTY_RESOLVER is a shared implementation that fails every lookup with
 * ResourceNotFoundException and reports empty collections.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Finds the resource files that Java operators and adapters read (through
 * {@code Operator.getResourceContents/getResourceFile}) by a relative path.
 */
public interface OperatorResourceResolver {
    /** @return the contents of the resource; the caller closes the stream */
    InputStream getResourceContents(String name) throws ResourceNotFoundException, StreamBaseException;

    /** @return a file holding the resource */
    File getResourceFile(String name) throws ResourceNotFoundException;

    /** @return the names of the resources resolved so far */
    Collection<String> resolvedResources();

    /** @return the directories searched for resources (also put on the class path) */
    List<File> getOperatorResourceSearchPath();

    /** @return whether the resolver can resolve nothing */
    boolean isEmpty();

    /** A resolver that resolves nothing. */
    OperatorResourceResolver EMPTY_RESOLVER = new OperatorResourceResolver() {
        // Fails for every name, so callers of any resolver must handle ResourceNotFoundException.
        public InputStream getResourceContents(String name) throws ResourceNotFoundException {
            throw new ResourceNotFoundException(name);
        }

        public File getResourceFile(String name) throws ResourceNotFoundException {
            throw new ResourceNotFoundException(name);
        }

        public Collection<String> resolvedResources() {
            // Immutable empty collections; callers cannot add to them.
            return Collections.emptySet();
        }

        public List<File> getOperatorResourceSearchPath() {
            return Collections.emptyList();
        }

        // Always true, setting this resolver apart from those that search a path.
        public boolean isEmpty() {
            return true;
        }

        @Override
        public String toString() {
            return "EMPTY_RESOLVER";
        }
    };
}
