/*
 * Implements a module resolver with an empty search path: every lookup throws
 * ModuleNotFoundException, and both listings are empty and immutable.
 */
package com.melnodor.sb.runtime;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A resolver that knows no module: every lookup fails with {@link ModuleNotFoundException}.
 */
public class EmptyModuleResolver implements ModuleResolver {
    public RunnableText findModule(String name) throws ModuleNotFoundException {
        // Always throws, whatever the name is, including null.
        throw new ModuleNotFoundException(name, "no module search path");
    }

    public File findModuleFile(String name) throws ModuleNotFoundException {
        throw new ModuleNotFoundException(name, "no module search path");
    }

    public Set<String> modulesFound() {
        // Immutable, so callers cannot add to it.
        return Collections.emptySet();
    }

    public List<File> getModuleSearchPath() {
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        return "EmptyModuleResolver";
    }
}
