/*
 * Maps role names to privileges, either through inline privilege settings under roles or through
 * the deprecated privileges map of bare privilege arrays. The validate and on* methods pass roles
 * to the static PrivilegeSettings handlers under generated anonymous names, so each role's inline
 * settings go through the same checks as named ones. getRoleMap flattens both sources into one
 * array of privileges per role. It follows includes through the privilege settings registry and
 * appends implicit control-stream privileges, so included settings must already be registered when
 * it runs.
 */
package com.tibco.ep.dtm.configuration.security;

import com.lanbeto.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.ConfigurationObjectReferences;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.security.realm.PrivilegeConfig;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

/** Declares roles to the list of associated privileges see {@link Privilege} and/or to the list of privilege settings see {@link PrivilegeSettings}.
 */
public final class RoleToPrivilegeMappings extends Configuration
{
    private static final String ENQUEUE_PRIV = Privilege.PrivilegeType.STREAM_ENQUEUE.getValue();
    private static final String DEQUEUE_PRIV = Privilege.PrivilegeType.STREAM_DEQUEUE.getValue();
    /**
     * Resource name given to the implicit enqueue and dequeue privileges that addImplicitIfNeeded
     * adds.
     */
    private static final String QUALIFIED_CONTROL_STREAM = "system.control";
    private static final String STATUS_PRIV = Privilege.PrivilegeType.STREAM_STATUS.getValue();

    /**
     * Legacy form mapping a role name to a privilege array, merged into getRoleMap after roles.
     */
    @Deprecated
    Map<Privilege[]> privileges = new Map<>();

    Map<PrivilegeSettings> roles = new Map<>();

    void runtimeValidateActivate(ValidationContext validationContext, DTMConfigDesc activating)
        throws ConfigurationException
    {
        BasicUtils.assertNotNull("validationContext", validationContext);
        BasicUtils.assertNotNull("activating", activating);

        PrivilegeSettings.runtimeValidateActivate(toJREMap(roles), validationContext, activating);
    }

    void runtimeValidateReplace(RoleToPrivilegeMappings prevMappings,
        ValidationContext validationContext, DTMConfigDesc deactivating, DTMConfigDesc activating)
            throws ConfigurationException
    {
        BasicUtils.assertNotNull("prevMappings", prevMappings);
        BasicUtils.assertNotNull("validationContext", validationContext);
        BasicUtils.assertNotNull("deactivating", deactivating);
        BasicUtils.assertNotNull("activating", activating);

        PrivilegeSettings.runtimeValidateReplace(toJREMap(prevMappings.roles), toJREMap(roles),
            validationContext, deactivating, activating);
    }

    void runtimeValidateDeactivate(DTMConfigDesc deactivating) throws ConfigurationException
    {
        PrivilegeSettings.runtimeValidateDeactivate(toJREMap(roles), deactivating);
    }

    void onActivate(DTMConfigDesc activated)
    {
        BasicUtils.assertNotNull("activated", activated);

        PrivilegeSettings.onActivate(toJREMap(roles), activated);
    }

    void onReplace(RoleToPrivilegeMappings prevMappings, DTMConfigDesc deactivated,
        DTMConfigDesc activated)
    {
        BasicUtils.assertNotNull("prevMappings", prevMappings);
        BasicUtils.assertNotNull("deactivated", deactivated);
        BasicUtils.assertNotNull("activated", activated);

        PrivilegeSettings.onReplace(toJREMap(prevMappings.roles), toJREMap(roles), deactivated,
            activated);
    }

    void onDeactivate(DTMConfigDesc deactivated)
    {
        BasicUtils.assertNotNull("activated", deactivated);

        PrivilegeSettings.onDeactivate(toJREMap(roles), deactivated);
    }

    /**
     * Each role name is formatted into a settings name with the message bundle pattern, so these
     * keys differ from the role names in roles. If two roles format to the same name,
     * Collectors.toMap throws IllegalStateException.
     */
    private java.util.Map<String, PrivilegeSettings> toJREMap(Map<PrivilegeSettings> in)
    {
        if (in == null)
        {
            return null;
        }
        return in.entrySet()
            .stream()
            .collect(Collectors.toMap((ent) -> MessageFormat.format(
                SecurityMessageBundle.R2PM_ANONYMOUS_PRIVILEGE_SETTINGS_NAME, ent.getKey()),
                (ent) -> (PrivilegeSettings) ent.getValue()));
    }

    java.util.Map<String, PrivilegeConfig[]> getRoleMap()
    {
        // Add in privileges from the privilege settings of each role
        java.util.Map<String, List<PrivilegeConfig>> roleMapOfLists = new HashMap<>();
        // Every role in roles gets a list even when its settings carry no privileges, so it still
        // appears in the result with an empty array.
        for (java.util.Map.Entry<String, Object> ent : roles.entrySet())
        {
            List<PrivilegeConfig> privList = new ArrayList<>();
            roleMapOfLists.put(ent.getKey(), privList);
            addPrivileges(privList, (PrivilegeSettings) ent.getValue());
        }

        // Add in privileges used without settings
        for (java.util.Map.Entry<String, Object> ent : privileges.entrySet())
        {
            // A role named in both maps gets one combined list, with the inline settings'
            // privileges first and then the deprecated ones.
            List<PrivilegeConfig> privList = roleMapOfLists.get(ent.getKey());
            if (privList == null)
            {
                privList = new ArrayList<>();
                roleMapOfLists.put(ent.getKey(), privList);
            }
            for (Object o : (Object[]) ent.getValue())
            {
                privList.add((Privilege) o);
            }
        }

        // Convert the lists of roleMapOfLists to arrays
        java.util.Map<String, PrivilegeConfig[]> roleMapOfArrays = new HashMap<>();

        for (java.util.Map.Entry<String, List<PrivilegeConfig>> ent : roleMapOfLists.entrySet())
        {
            // Implicit privileges are added after both sources are merged, so a role gets them
            // once even if enqueue comes from both. Example: a role holding enqueue on stream A
            // and dequeue on stream B ends with five entries: those two, enqueue and dequeue on
            // system.control, and status with a null resource.
            addImplicitIfNeeded(ent.getValue());
            roleMapOfArrays.put(ent.getKey(),
                ent.getValue().toArray(new PrivilegeConfig[ent.getValue().size()]));
        }
        return roleMapOfArrays;
    }

    /**
     * Adds the direct privileges first, then recurses into each included settings name, so
     * included privileges follow the including ones in depth-first order. Duplicates are not
     * removed.
     */
    private void addPrivileges(List<PrivilegeConfig> privList, PrivilegeSettings privilegeSettings)
    {
        if (privilegeSettings.privileges != null)
        {
            Arrays.stream(privilegeSettings.privileges).forEach((p) -> privList.add(p));
        }

        if (privilegeSettings.includes != null)
        {
            Arrays.stream(privilegeSettings.includes)
                .forEach((inc) -> addPrivileges(privList, inc));
        }
    }

    private void addPrivileges(List<PrivilegeConfig> privList, String privilegeSettingsName)
    {
        // Included settings are looked up by name in the registry, not in this configuration, so
        // the referenced settings must already be registered.
        ConfigurationObjectReferences ref = PrivilegeSettingsRegistry.getInstance()
            .getReferenceable(privilegeSettingsName);

        // This check runs only when assertions are enabled.
        assert ref != null : String.format(
            "reference to privilege settings \"%s\" not found in registry", privilegeSettingsName);

        addPrivileges(privList, (PrivilegeSettings) ref.objectContents);
    }

    /**
     * Scans the whole list before adding anything, so each implicit privilege is added at most
     * once however many enqueue or dequeue entries exist. Control-stream enqueue and dequeue are
     * added only to match the kinds present, and status with no resource is added when either kind
     * is present.
     */
    private void addImplicitIfNeeded(List<PrivilegeConfig> privList)
    {
        boolean addControlEnqueue = false;
        boolean addControlDequeue = false;

        for (PrivilegeConfig priv : privList)
        {
            if (priv.getPrivilege().equals(ENQUEUE_PRIV))
            {
                addControlEnqueue = true;
            }
            if (priv.getPrivilege().equals(DEQUEUE_PRIV))
            {
                addControlDequeue = true;
            }
        }

        if (addControlEnqueue)
        {
            privList.add(new InternalPrivilegeConfig(ENQUEUE_PRIV, QUALIFIED_CONTROL_STREAM));
        }

        if (addControlDequeue)
        {
            privList.add(new InternalPrivilegeConfig(DEQUEUE_PRIV, QUALIFIED_CONTROL_STREAM));
        }

        if (addControlEnqueue || addControlDequeue)
        {
            privList.add(new InternalPrivilegeConfig(STATUS_PRIV, null));
        }
    }

    /**
     * Value object for the implicit privileges; it compares equal to any PrivilegeConfig with the
     * same privilege and resource.
     */
    private class InternalPrivilegeConfig implements PrivilegeConfig
    {
        private final String privilege;
        private final String resource;

        private InternalPrivilegeConfig(String privilege, String resource)
        {
            this.privilege = privilege;
            this.resource = resource;
        }

        @Override
        public String getPrivilege()
        {
            return privilege;
        }

        @Override
        public String getResource()
        {
            return resource;
        }

        @Override
        public int hashCode()
        {
            // XOR of the two hashes, using zero for a null resource, in line with equals, where a
            // null resource equals only another null.
            return privilege.hashCode() ^ ((resource == null) ? 0 : resource.hashCode());
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            if (!(o instanceof PrivilegeConfig))
            {
                return false;
            }
            if (!privilege.equals(((PrivilegeConfig) o).getPrivilege()))
            {
                return false;
            }
            // Rejects the case where exactly one side has a null resource, so after this both are
            // null or both are non-null.
            if ((resource == null) ^ (((PrivilegeConfig) o).getResource() == null))
            {
                return false;
            }
            if (resource != null && !resource.equals(((PrivilegeConfig) o).getResource()))
            {
                return false;
            }
            return true;
        }
    }
}
