/*
 * Joins two resolvers into one object. Module lookups go to the module resolver and resource
 * lookups go to the resource resolver, with results and exceptions passed through unchanged. No
 * state beyond the two delegates is kept.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Joins a module resolver and an operator resource resolver into one.
 */
public class CombinationResolver implements ModuleAndOperatorResourceResolver {
    private final ModuleResolver modules;
    private final OperatorResourceResolver resources;

    /**
     * Neither argument is checked. A null delegate fails only when one of its methods is called.
     */
    public CombinationResolver(ModuleResolver modules, OperatorResourceResolver resources) {
        this.modules = modules;
        this.resources = resources;
    }

    public RunnableText findModule(String name) throws ModuleNotFoundException, StreamBaseException {
        // Pure delegation: ModuleNotFoundException and StreamBaseException come straight from the
        // module resolver.
        return modules.findModule(name);
    }

    public File findModuleFile(String name) throws ModuleNotFoundException, StreamBaseException {
        return modules.findModuleFile(name);
    }

    public Set<String> modulesFound() {
        return modules.modulesFound();
    }

    public List<File> getModuleSearchPath() {
        return modules.getModuleSearchPath();
    }

    /**
     * Pure delegation to the resource resolver, which owns the returned stream.
     */
    public InputStream getResourceContents(String name) throws ResourceNotFoundException, StreamBaseException {
        return resources.getResourceContents(name);
    }

    public File getResourceFile(String name) throws ResourceNotFoundException {
        return resources.getResourceFile(name);
    }

    public Collection<String> resolvedResources() {
        return resources.resolvedResources();
    }

    public List<File> getOperatorResourceSearchPath() {
        return resources.getOperatorResourceSearchPath();
    }

    /**
     * Reflects only the resource resolver. Modules known to the module resolver do not make this
     * false.
     */
    public boolean isEmpty() {
        return resources.isEmpty();
    }

    @Override
    public String toString() {
        // Shows both delegates in constructor order.
        return "CombinationResolver[" + modules + ", " + resources + "]";
    }
}
