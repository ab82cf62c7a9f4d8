package com.tibco.ep.dtm.configuration.hocon.parser;

import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.ktvmadmin.engine.EngineRecord;
import com.lanbeto.platform.switchconfig.Config;
import com.lanbeto.platform.switchconfig.ConfigurationException;
import com.lanbeto.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.DefaultEngineAffinityInfo;
import com.tibco.ep.dtm.logging.LoggingManager;
import com.tibco.ep.dtm.nodeinstall.EngineCreator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A configuration that can be tied to engines by name patterns. When no patterns are given, it
 * falls back to each engine's default affinity data.
 */
@SuppressWarnings("javadoc")
public abstract class EngineAffinityConfiguration extends Configuration
{
    /**
     * Each element is a regular expression matched against the whole engine name. Null means no
     * explicit association, so default affinity applies.
     */
    String[] associatedWithEngines;

    /**
     * Query engine association to 'this' node engine.
     *
     * @param thisConfigName
     *            the Configuration name matching this Configuration instance context. Must not be null.
     * @param thisConfigType
     *            the Configuration type matching this Configuration instance context. Must not be null.
     * @param thisConfigVersion
     *            the Configuration version matching this Configuration instance context. Must not be null.
     * @return true if associated with the current engine
     */
    public boolean isAssociatedWithCurrentEngine(String thisConfigName, String thisConfigType, String thisConfigVersion)
    {
        BasicUtils.assertNotNull("thisConfigName", thisConfigName);
        BasicUtils.assertNotNull("thisConfigType", thisConfigType);
        BasicUtils.assertNotNull("thisConfigVersion", thisConfigVersion);
        // A null engine name makes isAssociatedWithEngine use the local engine's name.
        return isAssociatedWithEngine(null, thisConfigName, thisConfigType, thisConfigVersion);
    }

    /**
     * Query engine association to a named engine.
     *
     * @param engineName
     *            the name of the engine to check for association - can be null, causes the system property
     *            {@code com.lanbeto.platform.engine.name} for the "local" engine to be used
     * @param thisConfigName
     *            the Configuration name matching this Configuration instance context. Must not be null.
     * @param thisConfigType
     *            the Configuration type matching this Configuration instance context. Must not be null.
     * @param thisConfigVersion
     *            the Configuration version matching this Configuration instance context. Must not be null.
     * @return true if associated with the named engine
     */
    public boolean isAssociatedWithEngine(String engineName,
                                          String thisConfigName, String thisConfigType, String thisConfigVersion)
    {
        BasicUtils.assertNotNull("thisConfigName", thisConfigName);
        BasicUtils.assertNotNull("thisConfigType", thisConfigType);
        BasicUtils.assertNotNull("thisConfigVersion", thisConfigVersion);

        if (engineName == null) {
            // Falls back to the local engine name from the system property.
            engineName = System.getProperty("com.lanbeto.platform.engine.name");
        }

        // Any non-null array decides the answer here, even an empty one, and defaults are not
        // consulted.
        if (associatedWithEngines != null) {
            for (String associatedWithEngine : associatedWithEngines) {
                // Pattern.matches requires the whole name to match. For example, "eng.*" matches
                // "engA", but "eng" does not.
                if (Pattern.matches(associatedWithEngine, engineName)) {
                    return true;
                }
            }
            // No pattern matched, so the result is false without looking at defaults.
            return false;
        }

        // null 'associatedWithEngines', so this configuration is not associated with explicitly named engines
        return hasDefaultAffinityWithEngine(engineName, thisConfigName, thisConfigType, thisConfigVersion);
    }

    /**
     * Internal/implementation method used to check specified associated engines against the current engine list.
     *
     * @param thisConfigName
     *            the Configuration name matching this Configuration instance context. Must not be null.
     * @param thisConfigType
     *            the Configuration type matching this Configuration instance context. Must not be null.
     * @param thisConfigVersion
     *            the Configuration version matching this Configuration instance context. Must not be null.
     * @throws com.lanbeto.platform.switchconfig.ConfigurationException
     *             if the underlying list of associated engines don't all match engines on this node
     */
    private void checkValidAssociatedWithEngines(String thisConfigName, String thisConfigType, String thisConfigVersion) throws ConfigurationException
    {
        // get all the currently installed engines on this node
        final List<String> installedEngines = new ArrayList<>();
        // This builds the engine list for error messages, e.g. "a", "b".
        final StringBuilder installedEngineInfo = new StringBuilder();
        for (EngineRecord engine : ManagedObject.extent(EngineRecord.class)) {
            installedEngines.add(engine.name);
            installedEngineInfo.append('"').append(engine.name).append("\", ");
        }
        // Strips the trailing ", ". An empty list stays empty.
        if (installedEngineInfo.length() > 2) {
            installedEngineInfo.setLength(installedEngineInfo.length() - 2);
        }

        // if this Configuration has specified associations with named engines, then verify each against the
        // installed engines
        if (associatedWithEngines != null && associatedWithEngines.length > 0) {
            // each associatedWithEngines pattern must match at least one installed engine
            StringBuilder unknownEngines = new StringBuilder();
            // Every pattern must match at least one installed engine. All misses are collected
            // first so the message lists them together.
            for (String associatedWithEngine : associatedWithEngines) {
                boolean match = false;
                for (String installedEngine : installedEngines) {
                    if (Pattern.matches(associatedWithEngine, installedEngine)) {
                        match = true;
                        break;
                    }
                }
                if (!match) {
                    unknownEngines.append('"').append(associatedWithEngine).append("\", ");
                }
            }
            // Anything collected means at least one pattern matched no installed engine.
            if (unknownEngines.length() > 2) {
                unknownEngines.setLength(unknownEngines.length() - 2);
                throw new ConfigurationException(MessageFormat.format("configuration ({0}, {1}, {2}) specifies affinity " +
                                                      "with engines {3} that do not match with any of the " +
                                                      "currently installed engines {4}",
                                                      thisConfigName,
                                                      thisConfigType,
                                                      thisConfigVersion,
                                                      unknownEngines,
                                                      installedEngineInfo));
            }
            return; // ok!
        }

        // No explicit associations: at least one installed engine must have default affinity with this configuration
        for (String engineName : installedEngines) {
            // With no explicit patterns, one installed engine with default affinity is enough. If
            // no engines are installed, this always throws.
            if (hasDefaultAffinityWithEngine(engineName, thisConfigName, thisConfigType, thisConfigVersion)) {
                return;
            }
        }
        // Nothing found, throw exception
        throw new ConfigurationException(MessageFormat.format("configuration ({0}, {1}, {2}) " +
                                              "requires and does not have specified or default affinity " +
                                              "with any of the currently installed engines {3}",
                                              thisConfigName,
                                              thisConfigType,
                                              thisConfigVersion,
                                              installedEngineInfo));
    }

    /**
     * Check if the default engine affinity information of the specified engine includes this configuration
     *
     * @param engineName
     *            the name of the engine
     * @return true if included, or if there is no such information or some problem reading it, false otherwise
     */
    private boolean hasDefaultAffinityWithEngine(String engineName, String thisConfigName, String thisConfigType, String thisConfigVersion)
    {
        try {
            // Only a readable, non-empty affinity listing that omits this config gives false. A
            // missing data area, an empty listing or any exception all count as affinity.
            Path engineDataArea = getDataAreaForEngine(engineName);

            if (engineDataArea == null) {
                // no data area for this engine, assume affinity
                return true;
            }

            // create wrapper for the engine affinity information
            final DefaultEngineAffinityInfo info = new DefaultEngineAffinityInfo(engineDataArea);

            if (info.isEmpty()) {
                // no default affinity information, assume affinity
                return true;
            }

            // check if present in the default applied to configurations for this engine
            return info.hasConfig(thisConfigName, thisConfigType, thisConfigVersion);
        } catch (Exception e) {
            // Any failure, including an unset install-directory property, is treated as affinity.
            return true;
        }
    }

    /**
     * Return the data area for a given engine, or null if no current area.
     *
     * @param engineName
     *         the name of the engine
     *
     * @return the engine data area folder path
     */
    private Path getDataAreaForEngine(String engineName)
    {
        // Paths.get throws on a null property value, and the caller's catch turns that into
        // affinity.
        Path appInstallDir = Paths.get(System.getProperty("com.tibco.ep.dtm.nodeInstallDirectory"));
        Path appEnginesFolder = EngineCreator.getEnginesFolder(appInstallDir.resolve("application"));
        Path systemEnginesFolder = EngineCreator.getEnginesFolder(appInstallDir.resolve("system"));

        // The sanitized name is the folder name. The application engines folder is checked before
        // the system one, so a name present in both resolves to the application folder.
        String sanitizedEngineName = LoggingManager.sanitizeEngineName(engineName);
        // Check if an engine folder exists and if not return to the calling method
        if (Files.exists(appEnginesFolder.resolve(sanitizedEngineName)))
        {
            return appEnginesFolder.resolve(sanitizedEngineName);
        }
        else if (Files.exists(systemEnginesFolder.resolve(sanitizedEngineName)))
        {
            return systemEnginesFolder.resolve(sanitizedEngineName);
        }

        // Null when neither folder exists, which the caller treats as affinity.
        return null;
    }

    /**
     * A convenience/utility method specifically for {@link EngineAffinityConfiguration} that can be used from
     * within the {@link Notifier#auditReplace(Version, Version)} or
     * {@link Notifier#auditActivate(Version)} methods provided by descendant {@link Notifier} classes to make it
     * easier to implement additional checks on configuration-object-group cardinality for a specific engine association. It checks that the cardinality across
     * all active configurations will remain under the specified limit, taking into consideration the active or
     * replacement configuration-object-group that have been passed in to the {@link Notifier#auditReplace(Version, Version)} or
     * {@link Notifier#auditActivate(Version)} method, and including any currently active configurations in
     * the {@link com.lanbeto.platform.switchconfig.SwitchConfig} service in the check.
     *
     * @param configClassToCheck
     *            a {@link Configuration} descendant class to check the active and replacement configuration-object-group subcontents for - should
     *            match (or for implicit collaboration, be a subclass of) the {@link Configuration} type passed to
     *            the {@link Notifier} class constructor. Must not be null.
     * @param engineName
     *            the name of the engine to check for association - can be null, causes the system property
     *            {@code com.lanbeto.platform.engine.name} for the "local" engine to be used
     * @param maxAllowed
     *            a maximum number of instances of the configuration-object-group category as specified by {@code configClassToCheck} that
     *            are permitted. Must be 1 or greater.
     * @param versionToInclude
     *            the replacement or active {@link Version} configuration-object-group, to be included in the check. Can be null if this
     *            method is not being called by {@link Notifier#auditActivate(Version)}
     * @param versionToExclude
     *            a currently active {@link Version} configuration-object-group that should not be included in the calculation (this is
     *            typically the {@link Version} configuration-object-group that is being replaced if this method is being called by a
     *            {@link Notifier#auditReplace(Version, Version)};
     *            note that this value should not be the same as {@code versionToInclude}. Can be null if this method is being called
     *            by {@link Notifier#auditActivate(Version)}.
     * @throws ConfigurationException
     *             if the count of currently active configuration-object-groups meeting the specified criteria exceeds the maximum allowed,
     *             or if no engine name is given and none is available via system property
     * @throws IllegalArgumentException
     *             if the maxAllowed parameter is less than 1
     */
    public static void checkEngineCardinality(Class<? extends Configuration> configClassToCheck,
                                              String engineName,
                                              final int maxAllowed,
                                              Version versionToInclude,
                                              Version versionToExclude)
        throws ConfigurationException
    {
        // sanity checks
        BasicUtils.assertNotNull("configClassToCheck", configClassToCheck);
        // Same argument rule as checkCardinality.
        if (maxAllowed < 1) {
            throw new IllegalArgumentException("maxAllowed argument must be greater than or equal to 1");
        }

        // apply engine name default if necessary
        if (engineName == null) {
            engineName = System.getProperty("com.lanbeto.platform.engine.name");
        }
        // Still null after the property fallback, so there is no engine to check against.
        if (engineName == null) {
            throw new ConfigurationException("cannot check engine cardinality, " +
                                             "no engine name specified and no default available via system property");
        }

        // build a single list of the versions to inspect
        List<Version> versionsToCheck = new ArrayList<>();

        // qualifying items will be confirmed as actually being of type configClassToCheck in the checks
        String wantConfigType = configClassToCheck.getPackage().getName();

        // add the entry to include, if defined
        if (versionToInclude != null) {
            // The incoming version is counted alongside the active ones below.
            versionsToCheck.add(versionToInclude);
        }

        // add currently active configurations, as appropriate
        for (Version version : ManagedObject.extent(Version.class)) {
            // Same selection as checkCardinality: same group kind, active, and not the excluded
            // groupId.
            if (version.groupKindId.equals(wantConfigType) &&
                version.state.equals(Version.State.Active) &&
                (versionToExclude == null || !version.groupId.equals(versionToExclude.groupId))) {
                versionsToCheck.add(version);
            }
        }

        /*
         * Now check each configuration that we collected, incrementing the cardinality count for configurations
         * qualified properly.
         */
        int affinityCount = 0;
        // Tracks the first name so that separators go only between names.
        boolean firstAffinityName = true;
        StringBuilder affinityNames = new StringBuilder();
        for (Version version : versionsToCheck) {
            // An entry is counted if:
            //   1) it is of the configClassToCheck class (or a subclass), and
            //   2) it is not an EngineAffinityConfiguration, or it is associated with 'engineName'

            // capture each configuration name only once
            boolean appendedAffinityName = false;
            // Counts configs, not versions. One version with two associated configs adds 2.
            for (Config config : version.getConfigs()) {
                // rule #1
                if (configClassToCheck.isAssignableFrom(config.getClass())) {
                    // Configs that are not engine-affine always count. Engine-affine ones count
                    // only when associated with engineName.
                    if (!(EngineAffinityConfiguration.class.isAssignableFrom(config.getClass())) ||
                        // rule #2
                        (EngineAffinityConfiguration.class.isAssignableFrom(config.getClass()) &&
                         (((EngineAffinityConfiguration) config).isAssociatedWithEngine(engineName,
                                                                                        version.groupId,
                                                                                        version.groupKindId,
                                                                                        version.versionId)))) {
                        // For example, with maxAllowed 1, one associated active config plus one
                        // incoming gives 2 and throws.
                        affinityCount++;
                        if (!appendedAffinityName) {
                            appendedAffinityName = true;
                            if (firstAffinityName) {
                                firstAffinityName = false;
                            } else {
                                affinityNames.append(", ");
                            }
                            affinityNames.append(MessageFormat.format("\"{0}\"", version.groupId));
                        }
                    }
                }
            }
        }

        // validate that we didn't exceed the limit for association
        if (affinityCount > maxAllowed) {
            // The message wording depends on whether an incoming version was part of the count.
            if (versionToInclude == null) {
                throw new ConfigurationException(MessageFormat.format("engine \"{0}\" can be associated with no more than {1} " +
                                                      "active {2} objects, " +
                                                      "but is associated with {3} active objects in " +
                                                      "configurations with names {4}",
                                                      engineName,
                                                      maxAllowed,
                                                      configClassToCheck.getName(),
                                                      affinityCount,
                                                      affinityNames));
            } else {
                throw new ConfigurationException(MessageFormat.format("engine \"{0}\" can be associated with no more than {1} " +
                                                      "active {2} objects, but " +
                                                      "will be associated with {3} active objects in " +
                                                      "configurations with names {4} once this configuration " +
                                                      "is activated or replaced",
                                                      engineName,
                                                      maxAllowed,
                                                      configClassToCheck.getName(),
                                                      affinityCount,
                                                      affinityNames));
            }
        }
    }

    /**
     * A convenience/utility method specifically for {@link EngineAffinityConfiguration} that can be used from
     * within {@link Notifier#auditReplace(Version, Version)} or
     * {@link Notifier#auditActivate(Version)} methods provided by descendant {@link Notifier} classes to make it
     * easier to check all internal engine affinity configurations versus engine association.
     *
     * @param version
     *            the {@link Version} to check
     * @throws ConfigurationException
     *             if any of the affinity rules for a configurations don't match current node engines list
     */
    public static void checkValidAssociatedWithEngines(Version version) throws ConfigurationException
    {
        BasicUtils.assertNotNull("version", version);
        for (Config config : version.getConfigs()) {
            // Only engine-affine configs are validated. Others in the version are skipped.
            if (EngineAffinityConfiguration.class.isAssignableFrom(config.getClass())) {
                ((EngineAffinityConfiguration) config)
                    .checkValidAssociatedWithEngines(version.groupId, version.groupKindId, version.versionId);
            }
        }
    }

}
