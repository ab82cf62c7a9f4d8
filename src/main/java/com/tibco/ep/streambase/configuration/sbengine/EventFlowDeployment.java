/*
 * Lists the EventFlow containers an engine runs. Its runtime validation checks only
 * parameter-settings includes: every settings name a container includes must exist, either in the
 * validation context or in an active configuration, and must not lead back to itself. The other
 * lifecycle callbacks do nothing.
 */
package com.tibco.ep.streambase.configuration.sbengine;

import com.lanbeto.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;
import com.tibco.ep.dtm.configuration.hocon.parser.StartupOnlyProcessedConfiguration;

import java.util.HashSet;

/**
 * The EventFlow containers an engine runs, by container name.
 */
public class EventFlowDeployment extends StartupOnlyProcessedConfiguration
{
    /** The containers by name. */
    @Mandatory
    Map<Container> containers;

    /**
     * Registers nothing, so the names a container includes are found only in what other
     * configurations put into the context, or in active configurations.
     */
    void initValidationContext(ValidationContext validationContext)
    {
    }

    /** Every parameter settings a container includes must exist, without cycles. */
    void runtimeValidateActivate(ValidationContext validationContext, DTMConfigDesc activating)
        throws ConfigurationException
    {
        for (java.util.Map.Entry<String, Object> ent : containers.entrySet())
        {
            Container c = (Container) ent.getValue();
            // A container without parameter settings, or with settings but no includes, is
            // skipped.
            if (c.containerParameterSettings != null && c.containerParameterSettings.includes != null)
            {
                for (String include : c.containerParameterSettings.includes)
                {
                    // Each include begins with a fresh path set, so cycles are judged one include
                    // chain at a time. The location text names the container, so an error points
                    // to it.
                    ParameterSettingsGroup.checkIncludes(include, validationContext, new HashSet<>(), activating,
                        activating + " container \"" + ent.getKey() + "\"");
                }
            }
        }
    }

    void runtimeValidateReplace(EventFlowDeployment deactivatingDeployment, ValidationContext validationContext,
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

    void onReplace(EventFlowDeployment deactivatingDeployment, DTMConfigDesc deactivating, DTMConfigDesc activating)
    {
    }

    void onDeactivate(DTMConfigDesc deactivating)
    {
    }
}
