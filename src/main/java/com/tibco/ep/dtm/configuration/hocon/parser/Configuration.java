package com.tibco.ep.dtm.configuration.hocon.parser;

import com.lanbeto.platform.DeleteTrigger;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.annotation.ByReference;
import com.lanbeto.platform.switchconfig.Config;
import com.lanbeto.platform.switchconfig.ConfigurationException;
import com.lanbeto.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.text.MessageFormat;

/**
 * Base for configuration objects whose group kind is their package name. Each instance owns the
 * managed objects in m_nestedObjects, and they are deleted along with it.
 */
@SuppressWarnings({"unused", "javadoc"})
public abstract class Configuration extends Config
    implements DeleteTrigger
{
    // This is computed from the runtime class, so a subclass in another package reports its own
    // package, not this one. checkCardinality and checkEngineCardinality use the same package-name
    // rule to pick Version objects by groupKindId.
    public String groupKind = this.getClass().getPackage().getName();

    /**
     * Mark a {@link Configuration} object field as mandatory.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ ElementType.FIELD })
    public @interface Mandatory
    {
    }

    /**
     * Mark a {@link Configuration} object field as a reference to another configuration object.
     * <p>
     * Annotation can be used with the {@link Mandatory} annotation.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ ElementType.FIELD })
    public @interface MapReference
    {
    }

    /**
     * Nested objects owned by this {@link Configuration}; any that are managed are deleted in {@link #uponDelete()}.
     */
    @ByReference
    Object[] m_nestedObjects;

    /*
     * ###########################
     * # Object lifecycle methods #
     * ###########################
     */
    @Override
    public void uponDelete()
    {
        // A null array means there is nothing nested. Null elements are skipped.
        if (m_nestedObjects != null) {
            for (Object m : m_nestedObjects) {
                if (m != null) {
                    // Only managed objects are deleted. Plain Java objects in the array are left
                    // alone.
                    if (ManagedObject.isManaged(m)) {
                        ManagedObject.delete(m);
                    }
                }
            }
        }
    }

    /**
     * Get configuration-object-group kind of {@link Configuration} containing this {@link Config} object.
     * <p/>
     * The configuration-object-group kind is used to define a configuration-object-group context for {@link Config} objects. A {@link Config}
     * object may only engage in a relationship with another {@link Config} in the same
     * configuration-object-group defined context. Configuration-object-groups defined in different contexts may share
     * the same configuration-object-group name within the same node.
     * <p/>
     * For the purposes of {@link Configuration} the configuration-object-group kind is set to the package name of the
     * descendant {@link Config} class.
     *
     * @return configuration-object-group kind of the parent configuration object group
     */
    @Override
    public String getConfigGroupKind()
    {
        return groupKind;
    }

    /**
     * A utility method intended to be used from within the {@link Notifier#auditReplace(Version, Version)} or
     * {@link Notifier#auditActivate(Version)} methods provided by descendant {@link Notifier} classes to make it
     * easier to implement checks on configuration-object-group cardinality. It checks that the cardinality across
     * all active configurations will remain under the specified limit, taking into consideration the active or
     * replacement configuration-object-group that have been passed in to the {@link Notifier#auditReplace(Version, Version)} or
     * {@link Notifier#auditActivate(Version)} method, and including any currently active configurations in
     * the {@link com.lanbeto.platform.switchconfig.SwitchConfig} service in the check.
     *
     * @param configClassToCheck
     *            a {@link Configuration} descendant class to check the active and replacement configuration-object-group subcontents for - should
     *            match (or for implicit collaboration, be a subclass of) the {@link Configuration} type passed to
     *            the {@link Notifier} class constructor. Must not be null.
     * @param maxAllowed
     *            a maximum number of instances of the configuration-object-group category as specified by {@code configClassToCheck} that
     *            are permitted. Must be 1 or greater.
     * @param versionToInclude
     *            the replacement or active {@link Version} configuration-object-group, to be included in the check. Can be null if this
     *            method is not being called by {@link Notifier#auditActivate(com.lanbeto.platform.switchconfig.Version)}
     * @param versionToExclude
     *            a currently active {@link Version} configuration-object-group that should not be included in the calculation (this is
     *            typically the {@link Version} configuration-object-group that is being replaced if this method is being called by a
     *            {@link Notifier#auditReplace(com.lanbeto.platform.switchconfig.Version, com.lanbeto.platform.switchconfig.Version)};
     *            note that this value should not be the same as {@code versionToInclude}. Can be null if this method is being called
     *            by {@link Notifier#auditActivate(com.lanbeto.platform.switchconfig.Version)}.
     * @throws com.lanbeto.platform.switchconfig.ConfigurationException
     *             if the count of currently active configuration-object-groups meeting the specified criteria exceeds the maximum allowed
     */
    public static void checkCardinality(Class<? extends Configuration> configClassToCheck,
                                        final int maxAllowed,
                                        final Version versionToInclude,
                                        final Version versionToExclude)
        throws ConfigurationException
    {
        // sanity checks
        BasicUtils.assertNotNull("configClassToCheck", configClassToCheck);
        // A limit below 1 is rejected before any counting, so a limit of zero cannot be expressed.
        if (maxAllowed < 1) {
            throw new IllegalArgumentException("maxAllowed argument must be greater than or equal to 1");
        }

        // if there is a version to include, count how many objects it will bring to the table
        int candidatesToInclude = 0;
        // Counts every config in the incoming version that is of configClassToCheck or a subclass.
        // For example, two matching configs give 2.
        if (versionToInclude != null) {
            for (Config config : versionToInclude.getConfigs()) {
                if (configClassToCheck.isAssignableFrom(config.getClass())) {
                    candidatesToInclude++;
                }
            }
        }

        // to make it easier to display errors, track all a list of currently active configuration names using
        // qualifying configuration objects
        StringBuilder sb = new StringBuilder();

        // count how many configuration-object-groups are currently active and match criteria
        final String groupKindId = configClassToCheck.getPackage().getName();
        boolean first = true;
        int n = 0;
        // Scans every Version and keeps only active ones of the same group kind. The excluded
        // version is matched by groupId rather than identity, so the group being replaced drops
        // out.
        for (Version version : ManagedObject.extent(Version.class)) {
            if (version.groupKindId.equals(groupKindId) &&
                version.state.equals(Version.State.Active) &&
                (versionToExclude == null || !version.groupId.equals(versionToExclude.groupId))) {
                // only capture names of configurations containing qualifying configuration entities
                boolean appendedName = false;
                // n counts matching configs, not versions, but each version's name is appended
                // only once.
                for (Config config : version.getConfigs()) {
                    if (configClassToCheck.isAssignableFrom(config.getClass())) {
                        if (!appendedName) {
                            appendedName = true;
                            if (first) {
                                first = false;
                            } else {
                                sb.append(", ");
                            }
                            // Names are quoted and comma separated, e.g. "a", "b".
                            sb.append(MessageFormat.format("\"{0}\"", version.groupId));
                        }
                        n++;
                    }
                }
            }
        }

        /*
         * If we have additional candidates to include in the count. Assume the existing currently active
         * configuration-object-groups are OK, and then check if including the additional candidates exceeds the cardinality to be
         * enforced. Note that this check is pessimistic in all cases where there are multiple instances of the
         * 'configClassToCheck' in 'versionToInclude' AND the 'versionToInclude' will replace any existing active
         * configuration.
         */
        if (candidatesToInclude > 0) {
            // For example, with maxAllowed 1, one active matching config and one incoming, 1 + 1 =
            // 2 > 1 throws.
            if (candidatesToInclude + n > maxAllowed) {
                throw new ConfigurationException(MessageFormat.format("this node can have no more than {0} active {1} objects, " +
                                                      "{2} objects in configurations with names {3} are already " +
                                                      "active, and {4} additional objects are desired to be " +
                                                      "activated",
                                                      maxAllowed,
                                                      configClassToCheck.getName(),
                                                      n,
                                                      sb.toString(),
                                                      candidatesToInclude));
            }
            // Returning here skips the existing-only check below, which only applies when nothing
            // is being added.
            return;
        }

        // implicit assertion - candidatesToInclude == 0; assume the existing configuration-object-groups are OK
        if (n > maxAllowed) {
            // Reached only when nothing is added, and the active configs alone exceed the limit.
            throw new ConfigurationException(MessageFormat.format("this node can have no more than {0} active {1} objects, and {2} " +
                                                  "objects in configurations with names {3} are active",
                                                  maxAllowed,
                                                  configClassToCheck.getName(),
                                                  n,
                                                  sb.toString()));
        }
    }
}
