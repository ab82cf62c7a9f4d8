/*
 * Holds the outcome of one CompilationUnit.compile, which fills in either in-memory class
 * definitions or a class directory, never both. Every operation branches on which of the two is
 * present. Class loaders come from InMemoryClassDefs or from a URLClassLoader on the directory,
 * jars and SBARs are written from either source, and cleanup deletes only the directory.
 * getClassLoader() caches one loader over the parent that was given to the compile, while
 * getClassLoader(parent) builds a new loader on each call.
 */
package com.melnodor.sb.codegen;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.classloader.JarClassLoader;
import com.melnodor.sb.runtime.RuntimeUtil;
import com.melnodor.sb.runtime.SBARGenerator;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * The outcome of compiling a {@link CompilationUnit}: the classes (in memory, or in a directory
 * when CODEGEN.KEEP_CLASSES or javac mode put them there) plus the auxiliary content.
 */
public class CGCompilationResults {
    private final CGCompiler.InMemoryClassDefs classDefs;
    private final File binDir;
    private final ClassLoader parentLoader;
    private final CompilationUnit.WhatToCompile what;
    /**
     * Created lazily by getClassLoader() under the object lock, then reused.
     */
    private ClassLoader loader;

    CGCompilationResults(CGCompiler.InMemoryClassDefs classDefs, File binDir, ClassLoader parentLoader,
            CompilationUnit.WhatToCompile what) {
        this.classDefs = classDefs;
        this.binDir = binDir;
        this.parentLoader = parentLoader;
        this.what = what;
    }

    public boolean inMemory() {
        // A non-null classDefs selects the in-memory branch in every method below; binDir is then
        // null.
        return classDefs != null;
    }

    public CGCompiler.InMemoryClassDefs getClassDefs() {
        return classDefs;
    }

    /** The directory holding the classes, or null when they are in memory. */
    public File getBinDir() {
        return binDir;
    }

    /** A loader of the compiled classes over the loader given to the compile; made once. */
    public synchronized ClassLoader getClassLoader() {
        if (loader == null) {
            // Repeated calls return the same loader, so the classes are defined once per results
            // object; call getClassLoader(parent) to get a separate loader.
            loader = getClassLoader(parentLoader);
        }
        return loader;
    }

    /** A new loader of the compiled classes over the given parent. */
    public ClassLoader getClassLoader(ClassLoader parent) {
        if (classDefs != null) {
            return classDefs.newClassLoader(parent);
        }
        try {
            // The directory's URL is the only classpath entry; a malformed-URL failure is not
            // expected here, so it is rethrown unchecked.
            return new URLClassLoader(new URL[] {binDir.toURI().toURL()}, parent);
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes the classes and content to a jar: to outputJar, or to a new temporary file when it is
     * null. Returns the jar written.
     */
    public File createJar(File outputJar) throws StreamBaseException {
        try {
            // A null outputJar gets a temporary file from RuntimeUtil.
            File jar = outputJar != null ? outputJar : RuntimeUtil.createTempFile("compiled", ".jar");
            if (classDefs != null) {
                classDefs.createJar(jar);
                return jar;
            }
            // Directory results are packed by CGCompiler, which returns the jar it wrote.
            return CGCompiler.createJar(binDir, jar);
        } catch (IOException e) {
            throw new StreamBaseException(e);
        }
    }

    /** The compiled application as an SBAR named name. */
    public SBARGenerator.SBAR createSBAR(String name) throws StreamBaseException {
        if (classDefs != null) {
            // In-memory classes are wrapped as they are, without writing a jar.
            return new InMemorySBAR(classDefs, name);
        }
        // Directory results go through a temporary jar, which is marked TEMPORARY for the loader.
        return new FileSBAR(createJar(null), JarClassLoader.IsTemp.TEMPORARY);
    }

    /** Removes the class directory of an on-disk compile unless classes are to be kept. */
    public void cleanup() {
        // Only directory results have anything to delete, and nothing is deleted when KEEP_CLASSES
        // is set.
        if (binDir != null && !com.melnodor.sb.runtime.CompilerProperties.getInstance().CODEGEN.KEEP_CLASSES) {
            com.melnodor.sb.util.Util.deleteDir(binDir);
        }
    }

    public CompilationUnit.WhatToCompile getWhatToCompile() {
        return what;
    }
}
