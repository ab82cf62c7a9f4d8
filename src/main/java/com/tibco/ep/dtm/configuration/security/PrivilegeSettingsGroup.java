/*
 * Wraps a parsed map of named privilege settings and forwards each validation and lifecycle step
 * to static PrivilegeSettings methods. initValidationContext copies every entry into the context's
 * shared map of all named settings, so it has to run before any validation that looks names up
 * there. Each validate and on* method asserts its arguments, converts the parsed map (and for
 * replace, the previous group's map too) with toJREMap, then delegates. An absent map is passed on
 * as null.
 */
package com.tibco.ep.dtm.configuration.security;

import com.lanbeto.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;

import java.util.stream.Collectors;

public final class PrivilegeSettingsGroup extends Configuration
{
    /**
     * Null when the configuration declares no settings; every use below checks for that, directly
     * or through toJREMap.
     */
    Map<PrivilegeSettings> privilegeSettings;

    void initValidationContext(ValidationContext validationContext)
    {
        BasicUtils.assertNotNull("validationContext", validationContext);

        if (privilegeSettings != null)
        {
            // Later puts overwrite, so a name already present in the context's map is replaced by
            // this group's entry.
            privilegeSettings.entrySet()
                .stream()
                .forEach(ent -> validationContext.getAllNamedPrivilegeSettings().put(ent.getKey(),
                    ent.getValue()));
        }
    }

    void runtimeValidateActivate(ValidationContext validationContext, DTMConfigDesc activating)
        throws ConfigurationException
    {
        BasicUtils.assertNotNull("validationContext", validationContext);
        BasicUtils.assertNotNull("activating", activating);

        PrivilegeSettings.runtimeValidateActivate(toJREMap(privilegeSettings), validationContext,
            activating);
    }

    void runtimeValidateReplace(PrivilegeSettingsGroup prevGroup,
        ValidationContext validationContext, DTMConfigDesc deactivating, DTMConfigDesc activating)
            throws ConfigurationException
    {
        BasicUtils.assertNotNull("prevGroup", prevGroup);
        BasicUtils.assertNotNull("validationContext", validationContext);
        BasicUtils.assertNotNull("deactivating", deactivating);
        BasicUtils.assertNotNull("activating", activating);

        PrivilegeSettings.runtimeValidateReplace(toJREMap(prevGroup.privilegeSettings),
            toJREMap(privilegeSettings), validationContext, deactivating, activating);
    }

    void runtimeValidateDeactivate(DTMConfigDesc deactivating) throws ConfigurationException
    {
        BasicUtils.assertNotNull("deactivating", deactivating);

        PrivilegeSettings.runtimeValidateDeactivate(toJREMap(privilegeSettings), deactivating);
    }

    void onActivate(DTMConfigDesc activated)
    {
        BasicUtils.assertNotNull("activated", activated);

        PrivilegeSettings.onActivate(toJREMap(privilegeSettings), activated);
    }

    void onReplace(PrivilegeSettingsGroup prevGroup, DTMConfigDesc deactivated,
        DTMConfigDesc activated)
    {
        BasicUtils.assertNotNull("prevGroup", prevGroup);
        BasicUtils.assertNotNull("deactivated", deactivated);
        BasicUtils.assertNotNull("activated", activated);

        PrivilegeSettings.onReplace(toJREMap(prevGroup.privilegeSettings),
            toJREMap(privilegeSettings), deactivated, activated);
    }

    void onDeactivate(DTMConfigDesc deactivated)
    {
        BasicUtils.assertNotNull("deactivated", deactivated);

        PrivilegeSettings.onDeactivate(toJREMap(privilegeSettings), deactivated);
    }

    /**
     * Copies the entries into a new map keyed by setting name, casting each value;
     * Collectors.toMap throws NullPointerException on a null value. Null input gives null rather
     * than an empty map, and the static handlers receive that null.
     */
    private java.util.Map<String, PrivilegeSettings> toJREMap(Map<PrivilegeSettings> in)
    {
        if (in == null)
        {
            return null;
        }
        return in.entrySet()
            .stream()
            .collect(Collectors.toMap((ent) -> ent.getKey(), (ent) -> (PrivilegeSettings) ent.getValue()));
    }
}
