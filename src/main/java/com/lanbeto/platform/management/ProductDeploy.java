/*
 * Abstract hooks a deployment tool calls for the product it deploys. They say whether a target is
 * an archive and whether it has a main to skip, parse and audit its application parameters, name
 * the files that travel with it, and give its engine's class path and VM arguments. Usage errors
 * go through dieUsage, which throws UsageException rather than exiting. A subclass may record the
 * name actually deployed through setEffectiveTarget; getEffectiveTarget then returns it for any
 * name asked, so one instance holds one effective target.
 */
package com.lanbeto.platform.management;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the product-specific part of the deployment tool: which targets the product handles,
 * how their application parameters are checked, which files go with them and which VM
 * arguments their engines get. A usage error ends the tool ({@link #dieUsage(String)}).
 */
public abstract class ProductDeploy
{
    /** A usage error; the tool prints the message with its usage and exits. */
    public static final class UsageException extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        UsageException(String message)
        {
            super(message);
        }
    }

    /**
     * Null until a subclass calls setEffectiveTarget. There is one value per instance, not one per
     * target.
     */
    private String m_effectiveTarget;

    /**
     * @return the message for a detached deployment of an archive target without copytarget
     */
    public abstract String detatchedArchiveTargetUsageMessage();

    /**
     * @return true if the target is deployed as an archive
     */
    public abstract boolean isArchiveTarget(String targetName);

    /**
     * @return true if the target has no main class to run
     */
    public abstract boolean skipMain(String targetName);

    /**
     * Checks an application parameter given before the deployment target.
     */
    public abstract void misplacedApplicationParameterAudit(String parameter, String value);

    /**
     * @return files copied to the target with their full path
     */
    public abstract ArrayList<String> getFullPathTargetFileList();

    /**
     * @return the directory relative target files resolve against
     */
    public abstract Path getRootPath();

    /**
     * @return files copied to the target without their path
     */
    public abstract ArrayList<String> getStripPathTargetFileList();

    /**
     * @return whether targets are copied by default
     */
    public abstract boolean getCopyTargetDefault();

    /**
     * Parses the application parameters of a target (name=value).
     */
    public abstract void processApplicationParameters(String targetName, ArrayList<String> applicationParameters);

    /**
     * @return class-path entries the target's engine needs besides the target
     */
    public abstract List<String> getEngineExternalClassPath(String targetName);

    /**
     * @return the VM arguments of the target's engine: the product's merged with those given
     */
    public abstract List<String> mergeVMProperties(String targetName, List<String> commandLineVMProperties);

    /**
     * Reports a usage error.
     *
     * @throws UsageException always
     */
    protected void dieUsage(String message)
    {
        // Throws instead of exiting, so the tool decides how to print and exit. No code after a
        // dieUsage call runs.
        throw new UsageException(message);
    }

    /**
     * Sets the target that is actually deployed (e.g. the resource a module name resolves to).
     */
    protected void setEffectiveTarget(String target)
    {
        m_effectiveTarget = target;
    }

    /**
     * @return the target set by {@link #setEffectiveTarget(String)}, or the given one
     */
    public String getEffectiveTarget(String targetName)
    {
        // With nothing set, getEffectiveTarget("m.sbapp") returns "m.sbapp". After
        // setEffectiveTarget("x") it returns "x" whatever name is passed.
        return m_effectiveTarget != null ? m_effectiveTarget : targetName;
    }
}
