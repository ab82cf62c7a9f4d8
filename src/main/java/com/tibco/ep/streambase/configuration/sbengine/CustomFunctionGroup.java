/*
 * Holds custom functions by name and makes them known during validation. initValidationContext
 * registers every function in the shared validation context under its alias, or under its map key
 * when no alias is set. Runtime validation then checks each function and reports every problem in
 * one exception. Replacement runs the activation checks. Deactivation is never refused, and the on
 * callbacks do nothing.
 */
package com.tibco.ep.streambase.configuration.sbengine;

import com.lanbeto.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;
import com.tibco.ep.dtm.configuration.hocon.parser.StartupOnlyProcessedConfiguration;

import java.text.MessageFormat;

/**
 * Custom functions for the engines, by name.
 */
public class CustomFunctionGroup extends StartupOnlyProcessedConfiguration
{
    /** The functions by name. */
    @Mandatory
    Map<CustomFunction> customFunctions;

    void initValidationContext(ValidationContext validationContext)
    {
        // Unlike the validation method, this method tolerates a null map.
        if (customFunctions != null)
        {
            for (java.util.Map.Entry<String, Object> ent : customFunctions.entrySet())
            {
                CustomFunction f = (CustomFunction) ent.getValue();
                // A function with alias "f" listed under key "myFunc" is registered as "f".
                // Without an alias it is registered as "myFunc".
                validationContext.customFunctions.put(f.alias != null ? f.alias : ent.getKey(), f);
            }
        }
    }

    void runtimeValidateActivate(ValidationContext validationContext, DTMConfigDesc activating)
        throws ConfigurationException
    {
        StringBuilder sb = new StringBuilder();
        for (java.util.Map.Entry<String, Object> ent : customFunctions.entrySet())
        {
            CustomFunction f = (CustomFunction) ent.getValue();
            // A function needs a non-empty class name.
            if (f.className == null || f.className.isEmpty())
            {
                sb.append(MessageFormat.format(SBEngineMessageBundle.CUSTOM_FUNCTION_NO_CLASS, ent.getKey())).append(", ");
            }
            // A null type is accepted and means the default, simple. Any other value must be
            // exactly "simple" or "aggregate", with case significant.
            if (f.type != null && !f.type.equals("simple") && !f.type.equals("aggregate"))
            {
                sb.append(MessageFormat.format(SBEngineMessageBundle.CUSTOM_FUNCTION_BAD_TYPE, ent.getKey(), f.type)).append(", ");
            }
        }
        if (sb.length() > 0)
        {
            // Removes the trailing ", " and prefixes the message with the description of the
            // configuration being activated.
            sb.setLength(sb.length() - 2);
            throw new ConfigurationException(activating + ": " + sb);
        }
    }

    void runtimeValidateReplace(CustomFunctionGroup deactivatingGroup, ValidationContext validationContext,
                                DTMConfigDesc deactivating, DTMConfigDesc activating) throws ConfigurationException
    {
        // A replacement must pass the same checks as a new activation.
        runtimeValidateActivate(validationContext, activating);
    }

    void runtimeValidateDeactivate(ValidationContext validationContext, DTMConfigDesc deactivating)
    {
        // functions are bound when applications are typechecked; removing them affects only later ones
    }

    void onActivate(DTMConfigDesc activating)
    {
    }

    void onReplace(CustomFunctionGroup deactivatingGroup, DTMConfigDesc deactivating, DTMConfigDesc activating)
    {
    }

    void onDeactivate(DTMConfigDesc deactivating)
    {
    }
}
