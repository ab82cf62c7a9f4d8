/*
 * Resolves module names to resources under an optional directory through a class loader.
 * findModule reads the whole resource into a RunnableText and records the name in modulesFound;
 * findModuleFile copies the resource to a temporary file instead. It has no file search path.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A module resolver that uses a ClassLoader to resolve over the normal java class path.
 * Resource names are looked up under the given directory.
 * If there is no directory, just pass an empty or null String for the directory.
 */
public class ClassLoaderModuleResolver implements ModuleResolver {
    private final ClassLoader loader;
    private final String directory;

    private final Set<String> modulesFound = new HashSet<>();

    public ClassLoaderModuleResolver(ClassLoader loader,
            String directory)
    {
        this.loader = loader;
        this.directory = directory;
    }

    @Override
    public RunnableText findModule(String name)
        throws ModuleNotFoundException, StreamBaseException {
        final String file = getResource(name);
        // A missing resource yields null here, which is reported as not found using the full
        // resource path.
        InputStream in = loader.getResourceAsStream(file);

        if (in == null) {
            throw new ModuleNotFoundException(file, Location.NOWHERE);
        }

        try {
            // InputStreamReader without a charset decodes with the platform default. The
            // RunnableText carries the requested name, not the resource path.
            RunnableText ret = new RunnableText(Util.readStream(new InputStreamReader(in)), name);
            // Recorded only after a successful read; findModuleFile never adds to this set.
            modulesFound.add(name);
            return ret;
        } catch (IOException e) {
            throw new StreamBaseException(Msg.format("Error reading module {0}", file), e);
        } finally {
            // Runs on success and on read failure alike.
            Util.close(in);
        }
    }

    private String getResource(String name)
    {
        final String file;
        // For example, directory mods and name a.x give mods/a.x; a null or empty directory leaves
        // the name as is.
        if (Util.isEmpty(directory)) {
            file = name;
        } else {
            file = directory + "/" + name;
        }
        return file;
    }

    @Override
    public String toString()
    {
        return MessageFormat.format("ClassLoaderModuleResolver directory: {0}",
                                    directory);
    }

    @Override
    public Set<String> modulesFound()
    {
        // Returns the live set, which grows with later successful findModule calls.
        return modulesFound;
    }

    /** Copies the module resource to a temporary file and returns that file. */
    @Override
    public File findModuleFile(String name) throws ModuleNotFoundException,
            StreamBaseException {
        final String resourceName = getResource(name);
        final InputStream in = loader.getResourceAsStream(resourceName);
        if (in == null) {
            throw new ModuleNotFoundException(resourceName, Location.NOWHERE);
        }
        OutputStream out = null;
        try {
            // The temporary file's name is derived from the resource name.
            final File f = RuntimeUtil.createTempFile("classloadermodule", resourceName);
            out = new FileOutputStream(f);
            RuntimeUtil.ioStreamCopy(in, out);
            in.close();
            out.close();
            return f;
        } catch (IOException e) {
            throw new StreamBaseException(e);
        }
    }

    /** A class loader resolver has no file search path. */
    @Override
    public List<File> getModuleSearchPath()
    {
        // Modules come only from the class loader, so callers walking a search path find nothing
        // here.
        return Collections.emptyList();
    }
}
