/*
 * Loads plugin shared libraries into the JVM and turns load failures into a StreamBaseException
 * that names the library. The one-argument form needs an existing file. The two-argument form
 * resolves a name against a directory and, when no such file exists, passes the bare name to
 * System.loadLibrary. LIB_EXTENSION picks the platform's shared library suffix from os.name.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Msg;

import java.io.File;

/**
 * Loads native plugin libraries (shared libraries holding native code of plugins).
 */
public final class Native {
    private Native() {
    }

    /** The file name extension of shared libraries on this platform. */
    public static final String LIB_EXTENSION = libExtension();

    private static String libExtension() {
        // A missing property gives "", which falls through to ".so". Lowercasing lets names such
        // as "Windows 10" or "Mac OS X" match.
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.startsWith("windows")) {
            return ".dll";
        }
        if (os.startsWith("mac")) {
            return ".dylib";
        }
        // Every other system, for example "linux", gets ".so".
        return ".so";
    }

    /** Loads the library file. */
    public static void loadPluginLibrary(File lib) throws StreamBaseException {
        // Checked first, so a missing file gets a plain message instead of an
        // UnsatisfiedLinkError.
        if (!lib.isFile()) {
            throw new StreamBaseException(Msg.format("Native plugin library {0} does not exist", lib.getPath()));
        }
        try {
            // System.load requires an absolute path, hence getAbsolutePath.
            System.load(lib.getAbsolutePath());
            Msg.debug("Loaded native plugin library {0}", lib.getAbsolutePath());
        } catch (UnsatisfiedLinkError | SecurityException e) {
            throw new StreamBaseException(Msg.format("Cannot load native plugin library {0}: {1}", lib.getPath(),
                e.getMessage()), e);
        }
    }

    /**
     * Loads a library given by file name: a path (relative to dir, or to the working directory
     * when dir is null), or else a bare library name looked up on the library path.
     */
    public static void loadPluginLibrary(File dir, String file) throws StreamBaseException {
        File f = new File(file);
        // An absolute name ignores dir; a relative one with a null dir is resolved against the
        // working directory.
        if (!f.isAbsolute() && dir != null) {
            f = new File(dir, file);
        }
        if (f.isFile()) {
            loadPluginLibrary(f);
            return;
        }
        try {
            // loadLibrary maps the name to the platform's file name itself, for example "foo" to
            // "libfoo.so" on Linux, so this branch expects a bare name.
            System.loadLibrary(file);
        } catch (UnsatisfiedLinkError | SecurityException e) {
            throw new StreamBaseException(Msg.format("Cannot load native plugin library {0}: {1}", file,
                e.getMessage()), e);
        }
    }
}
