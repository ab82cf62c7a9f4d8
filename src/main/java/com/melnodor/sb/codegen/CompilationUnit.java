/*
 * Gathers what one compile needs: top level class declarations, auxiliary content keyed by path,
 * and manifest attributes. compile then hands these to CGCompiler and wraps the outcome in
 * CGCompilationResults. Compilables are added at most once each, by identity, and each one adds
 * its own parts through addToCompilationUnit. compile inserts a generated manifest unless content
 * already sits at the manifest path. It then takes the in-memory branch when CGCompiler returns
 * class definitions, and the directory branch otherwise. Static counters collect refactoring time,
 * compile time and unit count across all units until they are read and reset.
 */
package com.melnodor.sb.codegen;

import com.melnodor.sb.classloader.AuxData;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;
import com.melnodor.sb.runtime.CompilationInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.codehaus.commons.compiler.CompileException;

/**
 * Everything that goes into one compilation: the generated top level classes and the auxiliary
 * content (resources, nested archives, the manifest) that is packed with them.
 */
public class CompilationUnit {

    /** Something that can add itself (classes and/or content) to a compilation. */
    public interface Compilable {
        void addToCompilationUnit(CompilationUnit compUnit);

        String getName();
    }

    /**
     * Passed to CGCompilationResults, and used to filter content only on the directory branch; the
     * in-memory branch keeps all auxiliary content whatever the value.
     */
    public enum WhatToCompile {
        /** Classes and all auxiliary content. */
        EVERYTHING,
        /** Classes and only the auxiliary content that is not itself compiled. */
        ONLY_SOURCE
    }

    /**
     * Process-wide statistics, kept atomic so concurrent updates are not lost; the getAndReset
     * methods read and zero them.
     */
    private static final AtomicLong REFACTORING_MILLIS = new AtomicLong();
    private static final AtomicLong COMPILATION_MILLIS = new AtomicLong();
    private static final AtomicLong COMPILATION_UNITS = new AtomicLong();
    /**
     * Numbers each compile's working directories so that repeated or concurrent compiles never
     * share one.
     */
    private static final AtomicLong UNIQUE = new AtomicLong();

    private final List<TopClassDecl> topClassDecls = new ArrayList<>();
    private final Map<String, AuxData> auxContent = new LinkedHashMap<>();
    /**
     * Identity-based, so two equal but distinct compilables are both added.
     */
    private final Set<Compilable> added = Collections.newSetFromMap(new IdentityHashMap<Compilable, Boolean>());
    /**
     * Maps a section name to its attributes, with the empty key standing for the main section; the
     * linked maps keep insertion order in the written manifest.
     */
    private final Map<String, Map<String, String>> manifestEntries = new LinkedHashMap<>();

    public CompilationUnit() {
    }

    public CompilationUnit(Compilable... compilables) {
        for (Compilable c : compilables) {
            add(c);
        }
    }

    /** Adds a compilable once; adding the same one again does nothing. */
    public void add(Compilable compilable) {
        // Set.add reports whether the compilable is new, so addToCompilationUnit runs once per
        // object.
        if (added.add(compilable)) {
            compilable.addToCompilationUnit(this);
        }
    }

    public void addAll(Collection<? extends Compilable> compilables) {
        for (Compilable c : compilables) {
            add(c);
        }
    }

    public void addTopClassDecl(TopClassDecl decl) {
        // The linear contains check keeps the list free of duplicates (by equals) while keeping
        // the order of first addition.
        if (!topClassDecls.contains(decl)) {
            topClassDecls.add(decl);
        }
    }

    public List<TopClassDecl> getTopClassDecls() {
        return topClassDecls;
    }

    public void clearTopClassDecls() {
        topClassDecls.clear();
    }

    /** Adds content under its path; a later entry with the same path replaces the earlier one. */
    public void addAuxContent(AuxData aux) {
        // Replacing an existing path keeps that entry's original position in the LinkedHashMap.
        auxContent.put(aux.getPath(), aux);
    }

    public Map<String, AuxData> getAuxContent() {
        return auxContent;
    }

    /**
     * Adds an attribute to the manifest written with the classes. An empty or null section means
     * the main attributes.
     */
    public void addManifestEntry(String section, String key, String value) {
        // A null section and an empty section both map to the main-section key "".
        manifestEntries.computeIfAbsent(section == null ? "" : section, k -> new LinkedHashMap<>()).put(key, value);
    }

    private byte[] buildManifest() throws IOException {
        Manifest man = new Manifest();
        man.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // what CompilationInfo checks when the classes are loaded as an application archive
        Attributes main = man.getMainAttributes();
        main.putValue(CompilationInfo.MANIFEST_STREAM_BASE_VERSION, com.melnodor.sb.util.Version.VERSION);
        main.putValue(CompilationInfo.MANIFEST_STREAM_BASE_JVM_VENDOR, System.getProperty("java.vendor"));
        // The generation date and a fresh UUID make every manifest differ, even for identical
        // classes.
        main.putValue(CompilationInfo.MANIFEST_STREAM_BASE_GENERATION_DATE, new java.util.Date().toString());
        main.putValue(CompilationInfo.MANIFEST_STREAM_BASE_JAR_UUID, java.util.UUID.randomUUID().toString());
        main.putValue(CompilationInfo.MANIFEST_STREAM_BASE_ERROR_STREAM_VER,
                Integer.toString(com.melnodor.sb.runtime.CompilerProperties.getInstance().APPGEN.ERROR_SCHEMA_VERSION));
        // Caller entries are applied after the defaults, so a main-section entry with the same key
        // replaces the default value.
        for (Map.Entry<String, Map<String, String>> sec : manifestEntries.entrySet()) {
            Attributes attrs;
            if (sec.getKey().isEmpty()) {
                attrs = man.getMainAttributes();
            } else {
                // Named sections are created on first use.
                attrs = man.getEntries().computeIfAbsent(sec.getKey(), k -> new Attributes());
            }
            for (Map.Entry<String, String> e : sec.getValue().entrySet()) {
                attrs.putValue(e.getKey(), e.getValue());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        man.write(out);
        return out.toByteArray();
    }

    public CGCompilationResults compile(ClassLoader parentLoader) throws CompilationException {
        return compile(parentLoader, WhatToCompile.EVERYTHING);
    }

    /**
     * Compiles the classes (into memory or into a directory, as the CODEGEN properties say) and
     * collects the auxiliary content with a manifest. The class declarations are consumed.
     */
    public CGCompilationResults compile(ClassLoader parentLoader, WhatToCompile what) throws CompilationException {
        // Counted even when the compile then fails.
        COMPILATION_UNITS.incrementAndGet();
        if (parentLoader == null) {
            // the loader of the shared generated classes (data classes ...) the code refers to
            parentLoader = com.melnodor.sb.appgen.BinDirManager.getManager().getClassLoader();
        }
        // separate directories: the javac path deletes its source directory afterwards
        String relative = "cg" + UNIQUE.incrementAndGet();
        // Example: the fifth compile in the process uses cg5-src and cg5-bin.
        String relativeSrc = relative + "-src";
        String relativeBin = relative + "-bin";
        try {
            // Content already placed at the manifest path is kept as it is; buildManifest runs
            // only when there is none.
            if (!auxContent.containsKey(CGCompiler.MANIFEST_PATH)) {
                auxContent.put(CGCompiler.MANIFEST_PATH, new AuxData.ByteAux(CGCompiler.MANIFEST_PATH, buildManifest()));
            }
            // A null result means the classes were written to the directory named by relativeBin.
            CGCompiler.InMemoryClassDefs defs = CGCompiler.generateBinaryClasses(this, parentLoader, relativeSrc, relativeBin);
            if (defs != null) {
                // A copy, so content added to this unit later does not change the results.
                defs.setAuxContent(new LinkedHashMap<>(auxContent));
                return new CGCompilationResults(defs, null, parentLoader, what);
            }
            java.io.File binDir = CGCompiler.getBinDir(relativeBin);
            // Only this branch filters the auxiliary content by what.
            CGCompiler.generateAuxFiles(auxContent, binDir, what);
            return new CGCompilationResults(null, binDir, parentLoader, what);
        } catch (CompilationException e) {
            // Rethrown as it is; otherwise the StreamBaseException catch below would wrap it a
            // second time.
            throw e;
        } catch (CompileException e) {
            // The compiler's message is kept as the compiler output of the new exception.
            throw new CompilationException("compilation errors", e.getMessage());
        } catch (IOException | com.melnodor.sb.StreamBaseException e) {
            throw new CompilationException(e);
        }
    }

    /** Compiles one class (with what it brings along). */
    public static CGCompilationResults compile(TopClassDecl decl, ClassLoader parentLoader) throws CompilationException {
        // A fresh unit for each call, so nothing is shared with other compiles.
        return new CompilationUnit(decl).compile(parentLoader, WhatToCompile.EVERYTHING);
    }

    /** Adds the time spent refactoring (splitting) generated methods. */
    public static void addRefactoringTime(long millis) {
        REFACTORING_MILLIS.addAndGet(millis);
    }

    /**
     * Package-private: fed by OptimizationContext.doneCompiling.
     */
    static void addCompilationTime(long millis) {
        COMPILATION_MILLIS.addAndGet(millis);
    }

    /**
     * Reads and zeroes in one atomic step, so time added concurrently lands in this reading or the
     * next, never neither.
     */
    public static long getAndResetRefactoringTimeMilliseconds() {
        return REFACTORING_MILLIS.getAndSet(0);
    }

    public static long getAndResetCompilationTimeMilliseconds() {
        return COMPILATION_MILLIS.getAndSet(0);
    }

    public static long getAndResetCompilationUnits() {
        return COMPILATION_UNITS.getAndSet(0);
    }
}
