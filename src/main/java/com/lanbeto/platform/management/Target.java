/*
 * Keeps a process-wide registry of administration targets keyed by name; each target is a subclass
 * that lists its commands and runs them. register() creates an instance through the class's
 * no-argument constructor and stores it under the name that instance reports. dispatch() looks the
 * name up and hands the command and parameters to that instance. The registry is a concurrent map,
 * so components may register and unregister on other threads while commands are dispatched.
 */
package com.lanbeto.platform.management;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An administration target: a named set of commands the node's administration service runs.
 * Components register their target classes when they start and unregister them by name when
 * they stop.
 */
public abstract class Target
{
    /**
     * Shared by all targets. A second registration under the same name replaces the first.
     */
    private static final Map<String, Target> TARGETS = new ConcurrentHashMap<>();

    private final String m_name;

    /**
     * @param name the target name administration commands use
     */
    protected Target(String name)
    {
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }

    /**
     * @return the command names of the target, each with a one-line description
     */
    public abstract Map<String, String> getCommands();

    /**
     * Runs a command.
     *
     * @param command command name
     * @param parameters named parameters
     * @return the command's result (a table or a message)
     * @throws Exception if the command fails or is unknown
     */
    public abstract Object execute(String command, Map<String, String> parameters) throws Exception;

    /**
     * Creates the target (through its no-argument constructor) and registers it under its name.
     *
     * @param targetClass target class
     * @throws IllegalArgumentException if the class cannot be instantiated
     */
    public static void register(Class<? extends Target> targetClass)
    {
        try
        {
            // A missing or inaccessible no-argument constructor, or one that throws, is a
            // ReflectiveOperationException. It is rethrown below as IllegalArgumentException.
            Target t = targetClass.getDeclaredConstructor().newInstance();
            TARGETS.put(t.getName(), t);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalArgumentException("cannot create target " + targetClass.getName() + ": " + e, e);
        }
    }

    public static void unregister(String name)
    {
        // Removing a name that is not registered does nothing.
        TARGETS.remove(name);
    }

    /**
     * @return the registered target of that name, or null
     */
    public static Target get(String name)
    {
        return TARGETS.get(name);
    }

    /**
     * @return the names of the registered targets, sorted
     */
    public static String[] getNames()
    {
        // Copying into a TreeMap returns the names sorted, as they stand at that moment.
        return new TreeMap<>(TARGETS).keySet().toArray(new String[0]);
    }

    /**
     * Runs a command of a registered target.
     *
     * @throws IllegalArgumentException if no such target is registered
     * @throws Exception if the command fails
     */
    public static Object dispatch(String targetName, String command, Map<String, String> parameters) throws Exception
    {
        Target t = TARGETS.get(targetName);
        if (t == null)
        {
            throw new IllegalArgumentException("unknown target " + targetName);
        }
        return t.execute(command, parameters);
    }
}
