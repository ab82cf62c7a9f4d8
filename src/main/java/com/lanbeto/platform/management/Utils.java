/*
 * Static helpers for the administration and deployment tools; the private constructor keeps the
 * class from being instantiated.
 */
package com.lanbeto.platform.management;

/**
 * Helpers of the administration and deployment tools.
 */
public final class Utils
{
    private Utils()
    {
    }

    /**
     * @param resourceName a class-path resource name ("a/b/M.sbapp")
     * @return true if the resource is on the class path of the tool
     */
    public static boolean resourceInClassPath(String resourceName)
    {
        // The thread's context loader is tried first. Utils' own loader is used only when the
        // thread has none.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null)
        {
            loader = Utils.class.getClassLoader();
        }
        return loader.getResource(resourceName) != null;
    }
}
