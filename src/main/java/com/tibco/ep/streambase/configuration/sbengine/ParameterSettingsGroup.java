/*
 * Holds named parameter settings for EventFlow modules and checks their include graph.
 * initValidationContext puts every entry into the shared validation context. Validation then walks
 * the includes depth-first from every name in the context. An included name is resolved first from
 * the context and then from the active configurations other than the one being replaced. The walk
 * fails on an unknown name or on a cycle. EventFlowDeployment uses the same walk for container
 * includes.
 */
package com.tibco.ep.streambase.configuration.sbengine;

import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.switchconfig.Config;
import com.lanbeto.platform.switchconfig.ConfigurationException;
import com.lanbeto.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;
import com.tibco.ep.dtm.configuration.hocon.parser.StartupOnlyProcessedConfiguration;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

/**
 * Named parameter settings for EventFlow modules.
 */
public class ParameterSettingsGroup extends StartupOnlyProcessedConfiguration
{
    /** The settings by name. */
    @Mandatory
    Map<ParameterSettings> parameterSettings;

    /**
     * A null map is skipped. An entry with the same name as one already in the context is handed
     * to the same put.
     */
    void initValidationContext(ValidationContext validationContext)
    {
        if (parameterSettings != null)
        {
            for (java.util.Map.Entry<String, Object> ent : parameterSettings.entrySet())
            {
                validationContext.parameterSettings.put(ent.getKey(), (ParameterSettings) ent.getValue());
            }
        }
    }

    /** Every include must name settings of the version, without cycles. */
    void runtimeValidateActivate(ValidationContext validationContext, DTMConfigDesc activating)
        throws ConfigurationException
    {
        // Every name in the context is checked, including names that other configurations
        // registered there, not only this group's own names.
        for (String name : validationContext.parameterSettings.keySet())
        {
            checkIncludes(name, validationContext, new HashSet<>(), activating, activating);
        }
    }

    /**
     * Depth-first walk. path holds the names on the current chain, and where is the location used
     * in error messages.
     */
    static void checkIncludes(String name, ValidationContext validationContext, Set<String> path,
                              DTMConfigDesc activating, Object where) throws ConfigurationException
    {
        ParameterSettings ps = validationContext.parameterSettings.get(name);
        if (ps == null)
        {
            // A name missing from the context may still exist in a configuration that is already
            // active.
            ps = findActive(name, activating.name);
        }
        // A missing name is reported before cycles are checked, naming both the location and the
        // missing name.
        if (ps == null)
        {
            throw new ConfigurationException(MessageFormat.format(
                SBEngineMessageBundle.PARAMETER_SETTINGS_UNKNOWN_INCLUDE, where, name));
        }
        // add returns false when the name is already on the chain. If A includes B and B includes
        // A, the path grows from {A} to {A, B}, and then A fails to be added, so a cycle is
        // reported at A.
        if (!path.add(name))
        {
            throw new ConfigurationException(MessageFormat.format(
                SBEngineMessageBundle.PARAMETER_SETTINGS_INCLUDE_CYCLE, where, name));
        }
        if (ps.includes != null)
        {
            for (String include : ps.includes)
            {
                checkIncludes(include, validationContext, path, activating, where);
            }
        }
        // Removing the name after its includes lets shared includes pass. For example, A includes
        // B and C, and both B and C include D: D is visited twice but is never on the chain twice.
        path.remove(name);
    }

    /** @return the parameter settings of that name in an active configuration other than the one replaced, or null */
    private static ParameterSettings findActive(String name, String activatingName)
    {
        // Returns the first match in the order the extent yields its versions.
        for (Version version : ManagedObject.extent(Version.class))
        {
            // Skips inactive versions, and any version with the activating group's name, so the
            // version being replaced cannot satisfy an include.
            if (version.state == Version.State.Active && !version.groupId.equals(activatingName))
            {
                for (Config config : version.getConfigs())
                {
                    if (config instanceof ParameterSettingsGroup
                        && ((ParameterSettingsGroup) config).parameterSettings != null)
                    {
                        Object ps = ((ParameterSettingsGroup) config).parameterSettings.get(name);
                        // Entries that are not ParameterSettings are passed over and the search
                        // continues.
                        if (ps instanceof ParameterSettings)
                        {
                            return (ParameterSettings) ps;
                        }
                    }
                }
            }
        }
        return null;
    }

    void runtimeValidateReplace(ParameterSettingsGroup deactivatingGroup, ValidationContext validationContext,
                                DTMConfigDesc deactivating, DTMConfigDesc activating) throws ConfigurationException
    {
        // A replacement must pass the same checks as a new activation.
        runtimeValidateActivate(validationContext, activating);
    }

    void runtimeValidateDeactivate(ValidationContext validationContext, DTMConfigDesc deactivating)
    {
    }

    void onActivate(DTMConfigDesc activating)
    {
    }

    void onReplace(ParameterSettingsGroup deactivatingGroup, DTMConfigDesc deactivating, DTMConfigDesc activating)
    {
    }

    void onDeactivate(DTMConfigDesc deactivating)
    {
    }
}
