/*
 * Keeps one process-wide class loader for the generated artifacts every application shares, and
 * compiles each artifact into it at most once per hash. submitArtifactCompilation and
 * compileImmediately both hand the builder a promise, complete it after buildArtifact and before
 * compiling, then pass the compiled results to addResults. addResults extends the shared loader
 * and, for results compiled in memory, records their class bytes. saveIntoJar later writes those
 * bytes out, and loadJarOrDirectoryForContainer reads the same package directories back into the
 * loader. The public methods that change state are synchronized on the single instance, which is
 * what guards the plain classBytes map.
 */
package com.melnodor.sb.appgen;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.classloader.JarClassLoader;
import com.melnodor.sb.codegen.CGCompilationResults;
import com.melnodor.sb.codegen.CompilationException;
import com.melnodor.sb.codegen.CompilationUnit;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compiles the artifacts shared by all applications of this process (data classes, tuple classes,
 * transformers ...) and keeps them in one class loader, the parent of the applications' loaders.
 * Each artifact is compiled once, identified by its builder's hash; its class bytes are kept so
 * that they can be written into an archive (saveIntoJar).
 */
public final class BinDirManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(BinDirManager.class);
    /**
     * Built eagerly when the class initializes, so the shared loader exists and is registered with
     * Type before any caller can reach getManager.
     */
    private static final BinDirManager INSTANCE = new BinDirManager();

    private final JarClassLoader loader;
    /**
     * Generator per artifact hash. A hash is entered only after its compilation succeeded, so a
     * failed artifact is built again on its next submission. ConcurrentHashMap rejects null
     * values, so getGenerator must not return null here.
     */
    private final Map<String, Object> generators = new ConcurrentHashMap<>();
    /**
     * Class name to bytes of the artifacts compiled in memory, kept in the order they were added,
     * which is the order saveIntoJar writes them.
     */
    private final Map<String, byte[]> classBytes = new LinkedHashMap<>();

    /**
     * volatile so that a flag set by one thread is seen by readers on other threads; nothing else
     * in this class reads it.
     */
    private static volatile boolean throttleAsyncSubmissions;

    /** Where the shared artifacts' classes lie in an archive: data classes and functions, dynamic aggregates. */
    private static final String[] SHARED_PACKAGE_DIRS = { "com/melnodor/cache", "com/tibco/dynagg" };

    /**
     * Asks that artifact compilations submitted from now on be throttled (e.g. while a whole
     * application is generated). Compilations here run one at a time at submission, so they are
     * always throttled; the request is recorded for isThrottlingAsyncCompilationSubmissions.
     */
    public static void setThrottleAsyncCompilationSubmissions(boolean throttle) {
        throttleAsyncSubmissions = throttle;
    }

    public static boolean isThrottlingAsyncCompilationSubmissions() {
        return throttleAsyncSubmissions;
    }

    private BinDirManager() {
        ClassLoader parent = BinDirManager.class.getClassLoader();
        loader = new JarClassLoader(parent, "Shared Generated Artifacts Class Loader");
        // Makes the shared loader the default runtime loader of Type; the supplier returns the
        // same loader on every call.
        Type.setDefaultRuntimeLoader(() -> loader);
    }

    public static BinDirManager getManager() {
        return INSTANCE;
    }

    /** The loader of all shared artifacts compiled so far. */
    public JarClassLoader getClassLoader() {
        return loader;
    }

    /**
     * Builds and compiles the artifact unless one with the same hash was compiled before, and
     * returns its generator (the earlier one for a known hash). Compilation errors surface as
     * StreamBaseRuntimeException.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T submitArtifactCompilation(ArtifactBuilder<T> builder) {
        String hash = builder.getHash();
        // A known hash returns the earlier generator without calling buildArtifact or
        // setBuildPromise on this builder.
        Object known = generators.get(hash);
        if (known != null) {
            return (T) known;
        }
        CompletableFuture<Object> promise = new CompletableFuture<>();
        builder.setBuildPromise(promise);
        try {
            TopClassDecl decl = builder.buildArtifact();
            // complete before compiling: the artifact's own classes refer to its type, and its
            // compile waits on every promised type (OptimizationContext.forceAllTypePromises)
            promise.complete(null);
            // compileInto also turns an IOException into a CompilationException, so either failure
            // fails the promise and reaches the caller unchecked.
            compileInto(decl, loader);
        } catch (CompilationException e) {
            promise.completeExceptionally(e);
            throw new StreamBaseRuntimeException(e);
        }
        T gen = builder.getGenerator();
        // Recorded only after a successful compile, so the first submitter and every later one
        // with the same hash get the same generator object.
        generators.put(hash, gen);
        return gen;
    }

    /**
     * Builds and compiles the artifact now, over the given parent loader. With addToShared the
     * classes also join the shared loader.
     */
    public synchronized CGCompilationResults compileImmediately(ClassLoader parent, ArtifactBuilder<?> builder,
            boolean addToShared) throws StreamBaseException, IOException {
        CompletableFuture<Object> promise = new CompletableFuture<>();
        builder.setBuildPromise(promise);
        TopClassDecl decl = builder.buildArtifact();
        // Completed before compiling, for the same reason as in submitArtifactCompilation.
        promise.complete(null);
        // Compiled over the caller's parent loader rather than the shared one, and with no hash
        // check, so an artifact that is already known is compiled again.
        CGCompilationResults results = CompilationUnit.compile(decl, parent);
        if (addToShared) {
            addResults(results);
            // Replaces any generator recorded earlier for this hash. Without addToShared the
            // results are only returned: nothing joins the loader, classBytes or generators.
            generators.put(builder.getHash(), builder.getGenerator());
        }
        return results;
    }

    private void compileInto(TopClassDecl decl, ClassLoader parent) throws CompilationException {
        try {
            addResults(CompilationUnit.compile(decl, parent));
        } catch (IOException e) {
            throw new CompilationException(e);
        }
    }

    /** Makes the compiled classes loadable through the shared loader (IOException: a bin dir can't be read). */
    private void addResults(CGCompilationResults results) throws IOException {
        // In-memory results keep their bytes so that saveIntoJar can archive them; results written
        // to a bin dir are only put on the loader's class path and are never archived.
        if (results.inMemory()) {
            Map<String, byte[]> classes = results.getClassDefs().getClasses(false, "");
            classBytes.putAll(classes);
            loader.addToClassPath(classes, null);
        } else {
            loader.addToClassPath(results.getBinDir(), JarClassLoader.IsTemp.NOT_TEMPORARY);
        }
    }

    /** Compilations run at submission, so there is nothing left to wait for. */
    public void finishAllCompilations() {
        // Only logs how many generators are recorded.
        LOGGER.trace("{} shared artifacts compiled", generators.size());
    }

    /**
     * Makes the shared classes of an application archive or directory loadable (those that
     * saveIntoJar wrote). The application's own classes stay with its container's loader, which
     * sees the conf's java-vm class path.
     */
    public synchronized void loadJarOrDirectoryForContainer(File jarOrDir) {
        Map<String, byte[]> shared = new HashMap<>();
        // A directory is read in place, and any other file is opened as a zip file system.
        // try-with-resources accepts a null resource and simply does not close it.
        try (FileSystem jar = jarOrDir.isDirectory() ? null : FileSystems.newFileSystem(jarOrDir.toPath())) {
            Path root = jar == null ? jarOrDir.toPath() : jar.getPath("/");
            for (String dir : SHARED_PACKAGE_DIRS) {
                // Package directories that the archive lacks are skipped, so an archive with none
                // of them adds an empty map.
                if (!Files.isDirectory(root.resolve(dir))) {
                    continue;
                }
                try (Stream<Path> files = Files.walk(root.resolve(dir))) {
                    for (Path f : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                        // Gives the path relative to the root with '/' separators, e.g.
                        // com/melnodor/cache/Foo.class, which the next line turns into the class
                        // name com.melnodor.cache.Foo.
                        String name = root.relativize(f).toString().replace(root.getFileSystem().getSeparator(), "/");
                        shared.put(name.substring(0, name.length() - ".class".length()).replace('/', '.'), Files.readAllBytes(f));
                    }
                }
            }
        } catch (IOException e) {
            // Read failures surface unchecked, and nothing reaches the loader, because the add
            // comes after the try.
            throw new UncheckedIOException(e);
        }
        // These classes join the loader but not classBytes, so a later saveIntoJar does not write
        // them.
        loader.addToClassPath(shared, null);
    }

    /** Writes the class files of all shared artifacts compiled in memory into the archive. */
    public synchronized void saveIntoJar(JarOutputStream jarOut) throws IOException {
        for (Map.Entry<String, byte[]> e : classBytes.entrySet()) {
            // Entries follow insertion order, and the name reverses the class naming:
            // com.melnodor.cache.Foo becomes com/melnodor/cache/Foo.class.
            jarOut.putNextEntry(new ZipEntry(e.getKey().replace('.', '/') + ".class"));
            jarOut.write(e.getValue());
            jarOut.closeEntry();
        }
    }
}
