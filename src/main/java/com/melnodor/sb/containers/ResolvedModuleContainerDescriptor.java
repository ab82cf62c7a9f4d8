/*
 * Describes a container whose application text is fetched by module name from a ModuleResolver
 * each time it is asked for. Such a module is always text, so isJar is false and asking for a jar
 * throws a ContainerException.
 */
package com.melnodor.sb.containers;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.runtime.RunnableText;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Msg;

import java.io.File;

/**
 * A container whose application is a module found by name through the module search path (a
 * conf's {@code <application module="a.b.App">}).
 */
public class ResolvedModuleContainerDescriptor extends BaseContainerDescriptor {
    private final String moduleName;
    private final ModuleResolver resolver;

    public ResolvedModuleContainerDescriptor(String containerName, String moduleName, ModuleResolver resolver, LocatedItem loc)
        throws ContainerException {
        super(containerName, moduleName, loc);
        this.moduleName = moduleName;
        this.resolver = resolver;
    }

    @Override
    protected boolean isJar() {
        // A module found by name is always application text, never a compiled archive.
        return false;
    }

    @Override
    protected File getJarInTmpDir(ContainerManager cm) throws ContainerException {
        // Always throws: with isJar false, there is no archive to write for this descriptor.
        throw new ContainerException(Msg.format("Container {0}: module {1} is application text", getContainerName(), moduleName));
    }

    @Override
    public RunnableText getUnparsedModule() throws StreamBaseException {
        // The resolver is asked on every call; nothing is cached in this descriptor.
        return resolver.findModule(moduleName);
    }

    @Override
    public String toString() {
        return "ResolvedModuleContainerDescriptor [module=" + moduleName + "] -> " + super.toString();
    }
}
