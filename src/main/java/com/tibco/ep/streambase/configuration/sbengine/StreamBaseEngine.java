/*
 * Checks and applies an engine's settings when configuration is activated, replaced or
 * deactivated. The runtimeValidate methods can refuse a version by throwing
 * ConfigurationException, using a ValidationContext to see the custom functions the same audit has
 * gathered. The on methods then push settings into static setters of
 * StreamBaseEngineConfigurationNotifier, so whichever engine was applied last decides the shared
 * values. A replacement is checked as if it were a first activation. It is applied after a reset
 * to defaults, so a setting the new version leaves out does not carry over from the old one.
 */
package com.tibco.ep.streambase.configuration.sbengine;

import com.lanbeto.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.javaengine.JavaEngine;

import java.nio.file.Paths;
import java.text.MessageFormat;

/**
 * A StreamBase engine: a Java engine with StreamBase settings.
 */
public class StreamBaseEngine extends JavaEngine
{
    /** The StreamBase settings. */
    StreamBaseSpecific streamBase;

    /**
     * Runs the inherited runtimeValidate and then the alias check. The alias check only sees
     * custom functions already recorded in validationContext, so it can only catch clashes with
     * functions gathered before this call.
     */
    void runtimeValidateActivate(ValidationContext validationContext, DTMConfigDesc activating)
        throws ConfigurationException
    {
        runtimeValidate();
        validatePluginFunctions(validationContext, activating);
    }

    /**
     * The old engine and the deactivating version are not used: a replacement must pass exactly
     * the checks that a first activation would.
     */
    void runtimeValidateReplace(StreamBaseEngine deactivatingEngine, ValidationContext validationContext,
                                DTMConfigDesc deactivating, DTMConfigDesc activating) throws ConfigurationException
    {
        runtimeValidateActivate(validationContext, activating);
    }

    void runtimeValidateDeactivate(ValidationContext validationContext, DTMConfigDesc deactivating)
        throws ConfigurationException
    {
        // an engine's settings may always be dropped; they apply at the next start
    }

    /** A plug-in function alias may not also name a custom function of the same version. */
    private void validatePluginFunctions(ValidationContext validationContext, DTMConfigDesc activating)
        throws ConfigurationException
    {
        // If any level is missing (no settings, no plug-in block, or no Java map), there are no
        // aliases to check and the version passes.
        if (streamBase == null || streamBase.pluginFunctions == null || streamBase.pluginFunctions.java == null)
        {
            return;
        }
        for (String alias : streamBase.pluginFunctions.java.keySet())
        {
            // Example: if the context records a custom function named f and the settings hold a
            // Java plug-in alias f, the first such alias throws. Its message names the activating
            // version and f.
            if (validationContext.customFunctions.containsKey(alias))
            {
                throw new ConfigurationException(MessageFormat.format(
                    SBEngineMessageBundle.SB_ENGINE_DUPLICATE_FUNCTION_ALIAS, activating, alias));
            }
        }
    }

    void onActivate(DTMConfigDesc activating)
    {
        // The data area comes from a JVM system property, not from the configuration. When the
        // property is unset, the notifier keeps whatever path it already had.
        String dataArea = System.getProperty("com.tibco.ep.dtm.engine.data.area");
        if (dataArea != null)
        {
            StreamBaseEngineConfigurationNotifier.setEngineDataAreaPath(Paths.get(dataArea));
        }
        if (streamBase != null)
        {
            if (streamBase.recompileBehavior != null)
            {
                StreamBaseEngineConfigurationNotifier.setRecompileBehavior(streamBase.recompileBehavior);
            }
            // A wait of zero or below is ignored, which leaves the current wait in place. Larger
            // values are clamped so the int cast cannot wrap: for example, 3,000,000,000 becomes
            // 2,147,483,647.
            if (streamBase.artifactWaitTimeoutMilliseconds != null && streamBase.artifactWaitTimeoutMilliseconds > 0)
            {
                StreamBaseEngineConfigurationNotifier.setArtifactServiceWaitTime(
                    (int) Math.min(Integer.MAX_VALUE, streamBase.artifactWaitTimeoutMilliseconds));
            }
        }
    }

    void onReplace(StreamBaseEngine deactivatingEngine, DTMConfigDesc deactivating, DTMConfigDesc activating)
    {
        // Deactivating first restores the defaults, so a setting the new version leaves unset
        // falls back to its default instead of keeping the old version's value.
        onDeactivate(deactivating);
        onActivate(activating);
    }

    void onDeactivate(DTMConfigDesc deactivating)
    {
        // Resets to recompiling and a 20000 ms artifact wait. The data area path set on activation
        // is left as it was.
        StreamBaseEngineConfigurationNotifier.setRecompileBehavior(StreamBaseSpecific.RecompileBehavior.RECOMPILE);
        StreamBaseEngineConfigurationNotifier.setArtifactServiceWaitTime(20000);
    }
}
