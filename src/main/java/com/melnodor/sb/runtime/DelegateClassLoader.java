/*
 * Class loader that first asks its parent and then falls back to a set of jar loaders, which can
 * be added while it is in use. Classes and resources are looked up in each added loader in turn,
 * and the first hit is returned.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.classloader.JarClassLoader;
import com.melnodor.sb.util.Msg;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <p>
 *  ClassLoader used for Modules run.  The delegate loader allows the jar
 *  libraries to be added at runtime to the classloader without creating
 *  a new classloader.
 * </p>
 */
public class DelegateClassLoader extends ClassLoader {
  private Set<JarClassLoader> classLoaders;

  public DelegateClassLoader(ClassLoader parentClassLoader) {
    super(parentClassLoader);
    // Synchronized set, so addLoader may run concurrently with lookups.
    this.classLoaders = Collections.synchronizedSet(new HashSet<>());
  }

  public void addLoader(JarClassLoader newLoader) {
    this.classLoaders.add(newLoader);
  }
  
  public List<JarClassLoader> getLoaders() {
    // Returns a read-only snapshot copy; its order is the HashSet's, not insertion order.
    return Collections.unmodifiableList(new ArrayList<>(this.classLoaders));
  }

  @Override
  public Class<?> findClass(String name) throws ClassNotFoundException {
    Msg.debug2("findClass: {0}", name);
    
    // Holding the set's lock while iterating keeps a concurrent addLoader from breaking the loop.
    synchronized (this.classLoaders) {
      Msg.debug2("Checking classes: {0}", this.classLoaders.size());
      for (JarClassLoader loader : this.classLoaders) {
        try {
          return loader.loadClass(name);
        }
        catch (ClassNotFoundException notfound) {
          Msg.debug2(notfound);
        }
      }
    }
    throw new ClassNotFoundException(name);
  }

  @Override
  public InputStream getResourceAsStream(String name) {
    Msg.debug2("find resourceAsStream: {0}", name);
    
    // Parent and its normal resource lookup are tried before any jar loader.
    InputStream in = super.getResourceAsStream(name);
    if (in != null) {
      return in;
    }
    for (ClassLoader loader : this.classLoaders) {
      in = loader.getResourceAsStream(name);
      if (in != null) {
        return in;
      }
    }
    return null;
  }
}
