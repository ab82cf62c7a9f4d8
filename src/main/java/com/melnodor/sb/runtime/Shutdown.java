package com.melnodor.sb.runtime;

import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * A class to manage shutting down threadsafely. You should register all shutdown procedures 
 * in this class through {@link #addShutdownHook(Runnable)}. The hooks are run once,
 * in the order they were added, when {@link #doShutdown()} is called.
 */
public class Shutdown {
    /**
     * Guarded by synchronizing on hooks; didShutdown is read and written only under that same
     * lock.
     */
    private static final List<Runnable> hooks = new ArrayList<Runnable>();
    
    private static boolean didShutdown = false;

    /**
     * Looked up by reflection, so the class has no compile-time dependency on it. When the class
     * cannot be loaded the field is null and the coverage dump is skipped.
     */
    private static final Class<?> emma = getEmma();
    
    private static final Class<?> log4jManager = getLog4JManager();
    
    /**
     * Get the emma class (if available)
     */
    private static Class<?> getEmma() {
        try {
            return Class.forName("com.vladium.emma.rt.RT");
        } catch (Exception e) {
            return null;
        }
    }
    
    private static void shutdownEmma() {
        if (emma != null) {
            try {
                Msg.debug("Dumping code coverage information");
                Method m = emma.getMethod("dumpCoverageData", File.class, boolean.class, boolean.class);
                // Defaults to "sbprogram-coverage-default.ec" with merging on, unless the system
                // properties say otherwise.
                m.invoke(null, new File(System.getProperty("emma.coverage.out.file", "sbprogram-coverage-default.ec")),
                        Boolean.parseBoolean(System.getProperty("emma.coverage.out.merge", "true")),
                        true);
            } catch (Exception e) {
                Msg.debug("Failed to dump coverage info: {0}", e);
            }
        }
    }
    
    private static Class<?> getLog4JManager() {
        try {
            return Class.forName("org.apache.log4j.LogManager");
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * If log4j is available, call LogManager.shutdown() to flush and close all
     * appenders.
     */
    public static void shutdownLog4JManager() {
    	if (log4jManager != null) {
    		try {
    			Msg.debug("Flushing all loggers");
    			Method m = log4jManager.getMethod("shutdown");
    			m.invoke(null);
    		} catch (Exception e) {
    			Msg.debug("Failed to flush loggers: {0}", e);
    		}
    	}
    }

    /**
     * Add a function to be run at shutdown. The function is appended to the
     * list of hooks, which run in the order they were added.
     */
    public static void addShutdownHook(Runnable runnable) {
        synchronized (hooks) {
            hooks.add(runnable);
        }
    }

    /**
     * Run shutdown for all the shutdown hooks
     */
    public static void doShutdown() {
        List<Runnable> hooks2Run = new ArrayList<Runnable>();
        synchronized (hooks) {
            // Only the first caller runs the hooks; every later or concurrent call returns at
            // once.
            if (didShutdown) {
                return;
            }
            didShutdown = true;
            // The hooks are copied and cleared under the lock, then run outside it, so a hook may
            // call addShutdownHook without deadlock. Hooks added after this point never run.
            hooks2Run.addAll(hooks);
            hooks.clear();
        }

        // A hook that throws stops the remaining hooks and the coverage dump.
        for (final Runnable r : hooks2Run) {
            r.run();
        }
        
        shutdownEmma();
    }

    /**
     * Add a shutdown hook to recursively remove the directory at shutdown.
     */
    public static void addRemoveDirectoryShutdownHook(final File directory) {
        addShutdownHook(new Runnable() {
            @Override
            public void run() {
                Util.removeAll(directory);
            }
        });
    }

    /**
     * Load this class, so that the static initializers will run. Use this
     * method from other places, so that a reference to this class is created
     * and ensures we load it
     */
    public static void ensureLoaded() {
    }
    

    /**
     * Register a JVM shutdown hook that runs {@link #doShutdown()}.
     */
    public static void registerJVMShutdownHook() {
        // Each call adds another JVM hook; after the first run, doShutdown makes the others
        // no-ops.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                Shutdown.doShutdown();
            }
        });
    }
}
