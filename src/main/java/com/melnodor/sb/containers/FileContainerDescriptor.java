package com.melnodor.sb.containers;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.AppGenerationException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.FileModuleLocator;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.runtime.MultipleModuleResolver;
import com.melnodor.sb.runtime.OperatorResourceResolver;
import com.melnodor.sb.runtime.RunnableText;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.IOException;

/**
 * Descriptor specific to a container that is defined by a file.  This may be a 
 * text file (SSQL or XML) or a jar.
 */
public class FileContainerDescriptor extends BaseContainerDescriptor {
    private final File moduleFilePath;

    public FileContainerDescriptor(final String containerName,
            final File moduleFilePath, final LocatedItem loc) throws ContainerException {
        // The module name is the file's last path component. Readability is checked at
        // construction, so a bad path fails here.
        super(containerName, moduleFilePath.getName(), loc);
        this.moduleFilePath = moduleFilePath;
        applicationIsReadable(containerName, moduleFilePath);
    }

    @Override
    public Container createContainer(final ContainerManager cm,
            final ModuleResolver moduleResolver,
            final OperatorResourceResolver opResolver,
            final ProgressMonitorWithWarnings monitor) throws ContainerException, TypecheckException, AppGenerationException, StreamBaseException {
        // The absolute file is used so that a bare relative name still has a parent directory.
        final String moduleDirectory = moduleFilePath.getAbsoluteFile().getParentFile().getAbsolutePath();

        // Adds a locator over the module file's own directory to the given resolver, so modules
        // next to the file can be found.
        return super.createContainer(cm,
                                       new MultipleModuleResolver(new FileModuleLocator(new File(moduleDirectory)), moduleResolver),
                                       opResolver,
                                       monitor);
    }

    public File getAppPath() {
        return moduleFilePath;
    }

    /**
     * Known text extensions return false without reading the file. Known jar extensions must read
     * successfully, and a ContainerException propagates. Any other extension falls back to text if
     * reading fails.
     */
    @Override
    protected boolean isJar() throws ContainerException {
        // We check on the filename first and then get the app info.
        // This gives an error if we initially guess wrong.
        final String lowerAppName = moduleFilePath.getAbsolutePath().toLowerCase();
        if (lowerAppName.endsWith(".ssql") || lowerAppName.endsWith(".sbapp"))
            return false;
        if (lowerAppName.endsWith(".sbar") || lowerAppName.endsWith(".jar")) {
            Container.readCompilationInfo(getAppPath());
            return true;
        }

        // We don't know the type from the file name.  So we'll try reading it as a jar
        // and if that fails we'll treat it as a text file
        try {
            Container.readCompilationInfo(getAppPath());
            return true;
        } catch (ContainerException e) {
            Msg.debug("Container {0}, file {1} does not appear to be a jar: {2}", getContainerName(), getAppPath(), e);
            return false;
        }
    }

    @Override
    protected File getJarInTmpDir(final ContainerManager cm) throws ContainerException {
        final File newJarName = cm.createSBARFileName(getContainerName());
        File appJar = getAppPath();

        // A jar already at the target name is returned unchanged.
        if (!appJar.equals(newJarName)) {
            // a jar already inside the container manager's jar parent directory is renamed,
            // otherwise (or if the rename fails) it is copied there
            if (!appJar.getAbsolutePath().startsWith(cm.getJarParentDirectory().getAbsolutePath()) || !appJar.renameTo(newJarName)) {
                try {
                    Msg.debug("addContainer: making copy of: {0} to {1}", appJar, newJarName);
                    Util.copyFile(appJar, newJarName);
                } catch (final IOException e) {
                    throw new ContainerException(Msg.format("Unable to copy jar from: {0} to: {1}", appJar, newJarName), e);
                }
            }
            else {
                Msg.debug("addContainer: renamed: {0} to {1}", appJar, newJarName);
            }
            appJar = newJarName;
        }
        return appJar;
    }

    @Override
    public RunnableText getUnparsedModule() throws StreamBaseException {
        return new RunnableText(getAppPath());
    }

    @Override
    public String getAppName() {
        // we use file name when reported as a server app name
        return getAppPath().getName();
    }

    @Override
    public String toString() {
        return "FileContainerDescriptor [moduleFilePath=" + moduleFilePath + "] -> " + super.toString();
    }
}
