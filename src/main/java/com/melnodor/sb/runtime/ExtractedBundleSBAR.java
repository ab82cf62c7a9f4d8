/*
 * Represents an application bundle already unpacked into a directory, serving its manifest,
 * deployment configuration and container from files under that root. Each getCompilationInfo call
 * rereads META-INF/MANIFEST.MF from disk, and getRuntimeConf uses the deployment path from that
 * info to open the deployment file relative to the root. Adding the bundle to a compilation unit
 * always throws, and the resolver it hands out is only an empty fallback that is logged with a
 * warning.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.codegen.CompilationUnit;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.ContainerDescriptor;
import com.melnodor.sb.containers.ContainerException;
import com.melnodor.sb.containers.ContainerManager;
import com.melnodor.sb.sbd.DeployConf;
import com.melnodor.sb.sbd.RuntimeConf;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.Msg;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.jar.Manifest;

/**
 * A small struct to encapsulate an SBAR bundle that exists in directory form on disk.
 */
public class ExtractedBundleSBAR implements SBARGenerator.SBAR {

    /**
     * Bundle directory; the manifest and deployment file paths are both resolved against it.
     */
    private File root;

    public ExtractedBundleSBAR(File rootFolder) {
        this.root = rootFolder;
    }

    @Override
    public void addToCompilationUnit(CompilationUnit compUnit) {
        throw new RuntimeException("No support for directory-based SBAR on file system to be added to a compilation unit"); //$NON-NLS-1$
    }

    @Override
    public Container createContainer(ContainerManager containerManager, ContainerDescriptor app, OperatorResourceResolver resolver) throws ContainerException {
        return containerManager.newContainer(app, root, this, resolver);
    }

    @Override
    public RuntimeConf getRuntimeConf(RuntimeConf fallbackConf) throws StreamBaseException {

        // The manifest is read first, so a missing or unreadable manifest fails with
        // ContainerException before the deployment file is opened.
        String deployPath = getCompilationInfo().getDeploymentPath();

        try {
            return new DeployConf(new FileInputStream(new File(root, deployPath)), this, fallbackConf);
        } catch (IOException e) {
            throw new StreamBaseException(e);
        }
    }

    private Manifest getManifest() throws IOException {

        // A new stream is opened on every call, so each caller parses the manifest again.
        FileInputStream manifestFileInputStream = new FileInputStream(new File(root,
                "META-INF/MANIFEST.MF")); //$NON-NLS-1$

        return new Manifest(manifestFileInputStream);
    }

    @Override
    public CompilationInfo getCompilationInfo() throws StreamBaseException {

        try {
            return new CompilationInfo(getManifest(), root.getAbsolutePath());
        } catch (IOException e) {
            throw new ContainerException(Msg.format("Error accessing extracted bundle directory {0} manifest", root.getAbsolutePath()), e); //$NON-NLS-1$
        }
    }

    /**
     * Returns true only when the Streambase-Include-Compile attribute is "true" (case-insensitive;
     * absent gives false) and a CompilationInfo can be built from the manifest. An IOException
     * while reading the manifest propagates.
     */
    public boolean hasAndCanUseGeneratedCode() throws IOException {
        final Manifest manifest = getManifest();
        final Map<String, String> mainAttributes = RuntimeUtil
                .attributesToStringMap(manifest.getMainAttributes());

        final String includeCompile = mainAttributes.get("Streambase-Include-Compile"); //$NON-NLS-1$

        if (Boolean.parseBoolean(includeCompile)) {
            try {
                // Built only to check that the manifest is usable; the object is discarded, and a
                // ContainerException is logged and turns into false.
                new CompilationInfo(manifest, "Bundle"); //$NON-NLS-1$

                return true;
            } catch (ContainerException e) {
                Msg.warn(ErrorFormatter.format(e));
            }
        }
        return false;
    }

    @Override
    public ModuleAndOperatorResourceResolver getResolver() {
        // The stack trace in the warning shows which caller requested the resolver; the returned
        // resolver has no modules and no operator resource locations.
        Msg.warn(new StreamBaseException("ExtractedBundleSBAR resolver requested, but resolver should be based on invoking configuration file").fillInStackTrace()); //$NON-NLS-1$
        return new CombinationResolver(new EmptyModuleResolver(),
                new FileOperatorResourceResolver(Collections.emptyList())
        );
    }

    @Override
    public boolean inMemory() {
        return false;
    }

    @Override
    public String getName() {
        return "ExtractedBundle: " + root.getAbsolutePath(); //$NON-NLS-1$
    }
}
