// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform.internal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the node's classes from the class path, asking the JDK's loader first (so that no jar
 * shadows a JDK package), passing each class file through
 * {@link ManagedClassTransformer} so that managed objects are registered when constructed.
 */
public final class ManagedClassLoader extends URLClassLoader {
    static {
        registerAsParallelCapable();
    }

    public ManagedClassLoader(URL[] urls) {
        super(urls, ClassLoader.getPlatformClassLoader());
    }

    /** @return a loader over the entries of the java.class.path system property */
    public static ManagedClassLoader forClassPath() throws MalformedURLException {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (!entry.isEmpty()) {
                urls.add(new File(entry).toURI().toURL());
            }
        }
        return new ManagedClassLoader(urls.toArray(new URL[0]));
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                try {
                    c = getParent().loadClass(name);
                } catch (ClassNotFoundException e) {
                    c = findClass(name);
                }
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        URL url = findResource(name.replace('.', '/') + ".class");
        if (url == null) {
            throw new ClassNotFoundException(name);
        }
        byte[] b;
        try (InputStream in = url.openStream()) {
            b = in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        byte[] t = ManagedClassTransformer.transform(b);
        if (t != null) {
            b = t;
        }
        return defineClass(name, b, 0, b.length);
    }
}
