/*
 * Describes a container built from an archive that is already compiled. createContainer lets the
 * archive build the container, generate puts the archive itself into the results instead of
 * generating code, and getUnparsedModule always fails because there is no text. The label only
 * names the archive in messages and in toString.
 */
package com.melnodor.sb.containers;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.AppGenResults;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.runtime.OperatorResourceResolver;
import com.melnodor.sb.runtime.RunnableText;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;

/**
 * A container run from a compiled application archive (.sbar, the system application, an
 * archive inside a bundle): nothing is compiled, the archive makes the container.
 */
public class SBARContainerDescriptor extends ContainerDescriptor {
    private final SBARGenerator.SBAR sbar;
    private final String label;

    /**
     * @param label how the archive is named in messages (its file name, "bundle", ...)
     */
    public SBARContainerDescriptor(String containerName, SBARGenerator.SBAR sbar, LocatedItem loc, String label) throws ContainerException {
        super(containerName, label, loc);
        this.sbar = sbar;
        this.label = label;
    }

    public SBARGenerator.SBAR getSBAR() {
        return sbar;
    }

    @Override
    public Container createContainer(ContainerManager cm, ModuleResolver moduleResolver, OperatorResourceResolver opResolver,
                                     ProgressMonitorWithWarnings monitor) throws StreamBaseException {
        // an extracted bundle's resources resolve through the conf it runs with (Container's default)
        return sbar.createContainer(cm, this, opResolver != null || sbar instanceof com.melnodor.sb.runtime.ExtractedBundleSBAR
            ? opResolver : sbar.getResolver());
    }

    @Override
    public AppGenResults generate(AppParseContext ctxt, int moduleUid, ProgressMonitorWithWarnings monitor) throws StreamBaseException {
        // not generated again: the archive itself goes into the results (stored under modules/)
        AppGenResults results = new AppGenResults();
        // No code is generated: the results hold just the archive as a compilable artifact, and
        // moduleUid and monitor play no part.
        results.addCompilableArtifact(sbar);
        return results;
    }

    @Override
    public RunnableText getUnparsedModule() throws StreamBaseException {
        // Always throws: an archive-backed descriptor has no application text to give.
        throw new ContainerException(Msg.format("Container {0}: {1} is a compiled archive and has no application text", getContainerName(), label));
    }

    @Override
    public String toString() {
        return "SBARContainerDescriptor [" + label + "] -> " + super.toString();
    }
}
