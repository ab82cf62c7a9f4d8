package com.melnodor.sb.runtime;

import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers only; the private constructor keeps it from being instantiated.
 */
public class RuntimeUtil {
    private static final Logger _LOGGER = LoggerFactory.getLogger(RuntimeUtil.class);

    private static final int STREAM_COPY_BUFFER_SIZE = 32768;

    private RuntimeUtil() {
    }

    /**
     * Get the package name of a class
     *
     * @param clazz Class
     * @return package name, or "" for the default package
     */
    public static String getPackageName(final Class<?> clazz) {
        // Nested classes keep their package, e.g. "a.b.C$D" gives "a.b"; a class in the default
        // package has no dot and gives "".
        final String className = clazz.getName();
        final int lastDot = className.lastIndexOf('.');
        return lastDot == -1 ? "" : className.substring(0, lastDot);
    }


    /**
     * Creates a temp file in the directory from {@link CGUtil#createTempDirectory()}
     * rather than in the system-wide temp folder. The file is deleted on exit and
     * at shutdown.
     */
    public static File createTempFile(String prefix, String suffix) throws IOException {
        final File dir = CGUtil.createTempDirectory();
        _LOGGER.trace("creating a temp file with prefix {} and suffix {} in {}", prefix, suffix, dir);
        final File configFile = File.createTempFile(prefix, suffix, dir);
        configFile.deleteOnExit();
        // Shutdown.doShutdown calls run() directly, so this thread is never started. The delete
        // then happens in the caller's thread, before the JVM's own deleteOnExit pass.
        Shutdown.addShutdownHook(new Thread(){
            @Override
            public void run(){configFile.delete();}
        });

        return configFile;
    }

    /**
     * Returns a map of string-to-string for all of the attributes name/value pairs,
     * where the name and value of each is just the toString of the input keys and values
     */
    public static Map<String, String> attributesToStringMap(Attributes entry) {
        // A null entry gives an empty immutable map; otherwise the result is a new mutable
        // HashMap.
        if (entry == null) {
            return Collections.emptyMap();
        }
        Map<String, String> attrMap = new HashMap<String, String>();
        for (Map.Entry<Object, Object> ent : entry.entrySet()) {
            attrMap.put(ent.getKey().toString(), ent.getValue().toString());
        }
        return attrMap;
    }


    public static void ioStreamCopy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[STREAM_COPY_BUFFER_SIZE];
        int size = in.read(buffer);
        // Copies until read reports end of stream (-1). A read of 0 bytes writes nothing and loops
        // again. Neither stream is flushed or closed here.
        while (size >= 0) {
            out.write(buffer, 0, size);
            size = in.read(buffer);
        }
    }

    public static void printWarnings(ProgressMonitorWithWarnings monitor) {
        // A null monitor is a no-op.
        if (monitor == null) {
            return;
        }
        monitor.getWarnings().forEach(w -> {
            _LOGGER.warn(w.formatWithLocation());
        });
    }
}
