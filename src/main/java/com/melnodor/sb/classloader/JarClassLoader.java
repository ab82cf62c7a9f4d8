/*
 * A URL class loader whose search path grows while it is in use. Files are checked and appended as
 * URLs, and jars inside other jars are copied to temporary files and appended the same way.
 * Compiled classes and resources can also be registered as byte maps. For classes, findClass runs
 * only after the parent misses, and it tries the in-memory classes before the URL path.
 * getResourceAsStream tries the in-memory resources and classes before the parent and the URL
 * path. The in-memory maps are guarded by the loader's own monitor, the file lists by their
 * synchronized wrappers, and closeAll ends the loader's use.
 */
package com.melnodor.sb.classloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class loader whose class path grows: jars and directories, jars nested in other jars
 * (copied out to temporary files), and classes and resources held in memory. Classes are
 * looked for in the parent first. Temporary files it was given can be deleted when it is
 * closed.
 */
public class JarClassLoader extends URLClassLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger(JarClassLoader.class);

    static {
        // Registering lets class loading lock per class name instead of on the whole loader, so
        // several threads can load different classes at once.
        ClassLoader.registerAsParallelCapable();
    }

    /** Whether a file added to the class path is this loader's to delete. */
    public enum IsTemp {
        TEMPORARY,
        NOT_TEMPORARY
    }

    private final String description;
    /**
     * Kept beside the URLs only so getClassPath can hand back the Files; URLClassLoader itself
     * searches the URLs added by addURL.
     */
    private final List<File> classPath = Collections.synchronizedList(new ArrayList<File>());
    /**
     * Files marked TEMPORARY, deleted by closeAll(true) and then forgotten.
     */
    private final List<File> tempFiles = Collections.synchronizedList(new ArrayList<File>());
    /**
     * Binary class name to class bytes; read and written only while holding this loader's monitor,
     * like memoryResources.
     */
    private final Map<String, byte[]> memoryClasses = new HashMap<String, byte[]>();
    private final Map<String, AuxData> memoryResources = new HashMap<String, AuxData>();

    public JarClassLoader(ClassLoader parent, String description) {
        super(new URL[0], parent);
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /** Adds a jar or a class directory. */
    public void addToClassPath(File file, IsTemp isTemp) throws IOException {
        // Checked before anything is recorded, so a missing path leaves both the URL list and
        // classPath unchanged.
        if (!file.exists())
            throw new IOException("No such file or directory: " + file);
        addURL(toURL(file));
        classPath.add(file);
        if (isTemp == IsTemp.TEMPORARY)
            tempFiles.add(file);
    }

    public void addToClassPath(List<File> files, IsTemp isTemp) throws IOException {
        // Files are added one at a time, so if one is missing, those before it stay on the class
        // path and the rest are not added.
        for (File f : files)
            addToClassPath(f, isTemp);
    }

    /** Adds a jar held inside another jar: it is copied to a temporary file first. */
    public void addToClassPath(JarFile outer, String entryPath) throws IOException {
        JarEntry e = outer.getJarEntry(entryPath);
        if (e == null)
            throw new IOException("No entry " + entryPath + " in " + outer.getName());
        // Only the entry's last path segment goes into the temporary name, e.g. "lib/a.jar" gives
        // a file named like "nested-…-a.jar".
        String name = new File(entryPath).getName();
        File tmp = File.createTempFile("nested-", "-" + name);
        // Removed on JVM exit even if closeAll(true) is never called.
        tmp.deleteOnExit();
        try (InputStream in = outer.getInputStream(e); OutputStream out = new FileOutputStream(tmp)) {
            in.transferTo(out);
        }
        // Added only after the copy completes and the streams are closed, so the loader never
        // opens a partly written jar.
        addToClassPath(tmp, IsTemp.TEMPORARY);
    }

    /**
     * Adds classes compiled in memory (by binary name) and resources held in memory (by path);
     * either map may be null.
     */
    public synchronized void addToClassPath(Map<String, byte[]> classes, Map<String, AuxData> resources) {
        // Later maps replace earlier entries of the same name.
        if (classes != null)
            memoryClasses.putAll(classes);
        if (resources != null)
            memoryResources.putAll(resources);
    }

    /** The jars and directories on the class path, in the order added. */
    public List<File> getClassPath() {
        synchronized (classPath) {
            // Copying iterates the list, which a synchronized list leaves to the caller to lock;
            // the copy lets callers iterate without holding it.
            return new ArrayList<File>(classPath);
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] b;
        synchronized (this) {
            // Only the map lookup is locked; defineClass runs outside this monitor.
            b = memoryClasses.get(name);
        }
        if (b != null)
            return defineClass(name, b, 0, b.length);
        // Falls back to the jars and directories added as URLs.
        return super.findClass(name);
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        AuxData aux;
        byte[] cls;
        // Example: "/com/x/a.txt" is looked up as "com/x/a.txt", the form ClassLoader resource
        // names use.
        if (name.startsWith("/")) {
            // a name from the class path root, as Class.getResourceAsStream takes it (preload files)
            name = name.substring(1);
        }
        synchronized (this) {
            aux = memoryResources.get(name);
            // A ".class" name is mapped back to a binary class name, e.g. "com/x/A.class" becomes
            // "com.x.A", so in-memory classes can be read as resources too.
            cls = name.endsWith(".class") ? memoryClasses.get(name.substring(0, name.length() - 6).replace('/', '.')) : null;
        }
        try {
            if (aux != null)
                return aux.getContentStream();
        } catch (IOException e) {
            // A failed in-memory resource falls through to the in-memory class and then to the
            // normal lookup instead of failing the call.
            LOGGER.debug("Cannot read in-memory resource {}", name, e);
        }
        if (cls != null)
            return new java.io.ByteArrayInputStream(cls);
        // The parent-first lookup of the parent and the URL path.
        return super.getResourceAsStream(name);
    }

    /**
     * Closes the loader's jars; deletes the temporary files it was given when asked. The loader
     * must not be used afterwards.
     */
    public void closeAll(boolean deleteTemp) {
        try {
            // Closing releases the open jar files, which on some platforms must happen before the
            // temporary files can be deleted.
            close();
        } catch (IOException e) {
            LOGGER.debug("Error closing class loader {}", description, e);
        }
        if (deleteTemp) {
            synchronized (tempFiles) {
                for (File f : tempFiles) {
                    try {
                        // Deletion problems are only logged, so one undeletable file does not stop
                        // the others.
                        Files.deleteIfExists(f.toPath());
                    } catch (IOException e) {
                        LOGGER.debug("Cannot delete {}", f, e);
                    }
                }
                tempFiles.clear();
            }
        }
    }

    private static URL toURL(File f) throws MalformedURLException {
        // Made absolute first so a relative path does not depend on the working directory at load
        // time.
        return f.getAbsoluteFile().toURI().toURL();
    }

    @Override
    public String toString() {
        return "JarClassLoader(" + description + ")";
    }
}
