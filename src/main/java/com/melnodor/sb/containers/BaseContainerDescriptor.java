/*
 * Builds a container from a descriptor, either by loading a prebuilt jar or by compiling the
 * descriptor's unparsed module text. The subclass decides which through isJar and supplies the jar
 * copy through getJarInTmpDir. The text path goes through an SBARGenerator that receives the
 * container and module scope parameters. generate compiles the same module text into an App and
 * code-generation results without creating a container. The jar path hands a temporary copy of the
 * jar, with the descriptor's connections, enqueue and dequeue status, type, data directory and
 * trace options, to the ContainerManager.
 */
package com.melnodor.sb.containers;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.AppGenResults;
import com.melnodor.sb.appgen.AppGenerationException;
import com.melnodor.sb.appgen.AppGenerator;
import com.melnodor.sb.classloader.JarClassLoader;
import com.melnodor.sb.codegen.CompilationException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.ModuleParseContext;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.runtime.OperatorResourceResolver;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;

import java.io.File;

/**
 * Abstract class that captures common container creation for descriptors backed either by a jar
 * or by a textual representation.
 */
public abstract class BaseContainerDescriptor extends ContainerDescriptor {

    public BaseContainerDescriptor(String containerName, String appName, LocatedItem loc)
            throws ContainerException {
        super(containerName, appName, loc);
    }

    /**
     * Returns true if this {@link BaseContainerDescriptor} is backed by a jar, and false if it
     * corresponds to a textual representation that needs to be compiled.
     */
    protected abstract boolean isJar() throws ContainerException;

    /**
     * isJar is asked on every call, so the path follows the subclass's current answer; only the
     * text path uses the progress monitor.
     */
    @Override
    public Container createContainer(ContainerManager cm, ModuleResolver modResolver,
            OperatorResourceResolver opResolver, ProgressMonitorWithWarnings monitor)
                    throws ContainerException, TypecheckException, AppGenerationException,
                    StreamBaseException {
        if (isJar()) {
            return createContainerFromJar(cm, modResolver, opResolver);
        } else {
            return createContainerFromText(cm, modResolver, opResolver, monitor);
        }
    }

    /**
     * Construct the described container from text specification.
     */
    private Container createContainerFromText(ContainerManager cm, ModuleResolver modResolver,
            OperatorResourceResolver opResolver, ProgressMonitorWithWarnings monitor)
                    throws TypecheckException, AppGenerationException, CompilationException,
                    StreamBaseException {
        SBARGenerator sbarGenerator = new SBARGenerator(cm.getEnv(),
                makeAppParseContext(cm, modResolver, opResolver),
                getContainerScopeParams(), getModuleScopeParams(), 1);
        // The generator compiles the unparsed module under the container's name, and the resulting
        // archive then builds the container, with this descriptor passed along.
        SBARGenerator.SBAR sbar = sbarGenerator.create(getContainerName(), getUnparsedModule(), monitor);
        return sbar.createContainer(cm, this, opResolver);
    }


    @Override
    public AppGenResults generate(AppParseContext ctxt, int appFlags,
            ProgressMonitorWithWarnings compilerMonitor) throws StreamBaseException {
        // Unlike the text path, the caller's parse context supplies the module resolver and
        // typecheck environment, and appFlags reaches both module parsing and code generation.
        App app = App.create(getUnparsedModule(),
                makeAppParseContext(ctxt.getModuleResolver(), ctxt.getTypecheckEnv()),
                new ModuleParseContext(getContainerScopeParams(), getModuleScopeParams(), appFlags),
                compilerMonitor);
        return AppGenerator.generate(app,
                SBARGenerator.createClassName(getContainerName(), app),
                ctxt.getTypecheckEnv(), appFlags);
    }

    /**
     * Construct the described container from a bytecode jar file.
     */
    protected Container createContainerFromJar(ContainerManager cm, ModuleResolver modResolver,
            OperatorResourceResolver opResolver) throws TypecheckException, AppGenerationException,
            CompilationException, StreamBaseException {

        File jarCopy = getJarInTmpDir(cm);
        // Set only after newContainer returns, so the finally block deletes the temporary copy
        // only when container creation threw. On success the file stays for the new container,
        // which is told it is temporary.
        boolean success = false;
        try {
            Container c = cm.newContainer(getContainerName(), jarCopy, JarClassLoader.IsTemp.TEMPORARY,
                    getContainerConnections(), getEnqueueStatus(), getDequeueStatus(),
                    getContainerType(), getDatadir(), getTraceOptions(), opResolver);
            success = true;
            return c;
        } finally {
            if (!success) {
                Msg.debug("Deleting {0}", jarCopy);
                // The result of delete is ignored, so a copy that cannot be removed stays behind
                // without an error.
                jarCopy.delete();
            }
        }
    }

    /**
     * Return a temporary copy of the jar file for the current container, for use with the given
     * {@link ContainerManager}.
     */
    protected abstract File getJarInTmpDir(ContainerManager cm) throws ContainerException;
}
