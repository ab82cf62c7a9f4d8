package com.tibco.ep.dtm.configuration.security;

import com.lanbeto.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.ConfigurationObjectReferences;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Collection of privileges.
 */
class PrivilegeSettings
        extends
        Configuration {
    /**
     * Separates the errors of one object. ERROR_GROUP_SEPARATOR ends the message for each named
     * object in the static validators.
     */
    private static final String ERROR_SEPARATOR = ", ";
    private static final String ERROR_GROUP_SEPARATOR = ".  ";


    /** The privileges granted by these settings */
    Privilege[] privileges;

    /**
     * Names of other PrivilegeSettings objects included into this settings
     * object (can either include already active objects or that are being
     * activated)
     */
    String[] includes;



    /**
     * Performs runtime validation for the activation of privilege settings.
     * 
     * @param settingsMap
     *            Map of named PrivilegeSettings objects to validate (may be
     *            null to indicate no objects).
     * @param validationContext
     *            ValidationContext for the privilege settings.
     * @param activating
     *            The DTMConfigDesc for the configuration being activated
     * @throws ConfigurationException
     *             Thrown to indicate validation failure.
     */
    static void runtimeValidateActivate(
            Map<String, PrivilegeSettings> settingsMap,
            ValidationContext validationContext,
            DTMConfigDesc activating)
            throws ConfigurationException {
        // Every object is validated and all failures are gathered into one exception, rather than
        // stopping at the first.
        BasicUtils.assertNotNull("validationContext", validationContext);
        BasicUtils.assertNotNull("activating", activating);

        // We slog through the objects, building up a cumulative error message.
        StringBuilder errorBuffer = new StringBuilder();

        // Iterate through the privilege settings.
        if (settingsMap != null) {
            for (Map.Entry<String, PrivilegeSettings> ent : settingsMap.entrySet()) {
                try {
                    // The map key is the object's name, because instances do not carry their own
                    // name.
                    ent.getValue().runtimeValidateActivate(ent.getKey(), validationContext, activating);
                } catch (ConfigurationException e) {
                    errorBuffer.append(MessageFormat.format(SecurityMessageBundle.PRIV_SETTINGS_VALIDATE_ERROR,
                                                            ent.getKey(),
                                                            e.getMessage()));
                    errorBuffer.append(ERROR_GROUP_SEPARATOR);
                }
            }
        }

        // Check for errors.
        if (errorBuffer.length() > ERROR_SEPARATOR.length()) {
            // Trims two characters. This removes the two spaces of the trailing ".  " and keeps
            // its period, so "msg.  " becomes "msg.".
            errorBuffer.setLength(errorBuffer.length() - ERROR_SEPARATOR.length());
            throw new ConfigurationException(errorBuffer.toString());
        }
    }

    /**
     * Performs runtime validation for the replacing of privilege settings.
     * 
     * @param oldSettingsMap
     *            Map of named old PrivilegeSettings objects to validate (may be
     *            null to indicate no objects).
     * @param newSettingsMap
     *            Map of named new PrivilegeSettings objects to validate (may be
     *            null to indicate no objects).
     * @param validationContext
     *            ValidationContext for the privilege settings.
     * @param deactivating
     *            The DTMConfigDesc for the configuration being deactivated
     * @param activating
     *            The DTMConfigDesc for the configuration being activated
     * @throws ConfigurationException
     *             Thrown to indicate validation failure.
     */
    static void runtimeValidateReplace(
            Map<String, PrivilegeSettings> oldSettingsMap,
            Map<String, PrivilegeSettings> newSettingsMap,
            ValidationContext validationContext,
            DTMConfigDesc deactivating,
            DTMConfigDesc activating)
            throws ConfigurationException {
        // Old and new objects are matched by name. Old-only objects get deactivation checks,
        // new-only objects get activation checks, and names in both maps get replacement checks
        // against their previous object.
        BasicUtils.assertNotNull("validationContext", validationContext);
        BasicUtils.assertNotNull("deactivating", deactivating);
        BasicUtils.assertNotNull("activating", activating);

        // We slog through the objects, building up a cumulative error message.
        StringBuilder errorBuffer = new StringBuilder();

        // Create maps to track added, deleted and replaced objects.
        Map<String, PrivilegeSettings> activatingObjectsMap = new HashMap<>();
        Map<String, PrivilegeSettings> deactivatingObjectsMap = new HashMap<>();
        // Each value holds {old, new} for a name present in both maps.
        Map<String, PrivilegeSettings[]> replacingObjectsMap = new HashMap<>();

        // Populate the activating map with all or some of the new objects.
        if (newSettingsMap != null) {
            // This is a copy, so matched names can be removed without touching the caller's map.
            // The names left afterwards are pure additions.
            activatingObjectsMap.putAll(newSettingsMap);
        }

        // Walk the old objects. Each one will only be in the deactivating or
        // replacing map.
        if (oldSettingsMap != null) {
            for (Map.Entry<String, PrivilegeSettings> ent : oldSettingsMap.entrySet()) {
                String deactivatingObjectName = ent.getKey();
                PrivilegeSettings deactivatingObject = ent.getValue();
                PrivilegeSettings activatingObject = activatingObjectsMap.get(deactivatingObjectName);
                if (activatingObject == null) {
                    deactivatingObjectsMap.put(deactivatingObjectName, deactivatingObject);
                } else {
                    activatingObjectsMap.remove(deactivatingObjectName);
                    replacingObjectsMap.put(deactivatingObjectName, new PrivilegeSettings[] {deactivatingObject, activatingObject});
                }
            }
        }

        // Walk the deactivating objects.
        for (Map.Entry<String, PrivilegeSettings> ent : deactivatingObjectsMap.entrySet()) {
            try {
                // Fails if anything still references the name.
                ent.getValue().runtimeValidateDeactivate(ent.getKey(), deactivating);
            } catch (ConfigurationException e) {
                errorBuffer.append(MessageFormat.format(SecurityMessageBundle.PRIV_SETTINGS_VALIDATE_ERROR,
                                                        ent.getKey(),
                                                        e.getMessage()));
                errorBuffer.append(ERROR_GROUP_SEPARATOR);
            }
        }

        // Walk the activated objects.
        for (Map.Entry<String, PrivilegeSettings> ent : activatingObjectsMap.entrySet()) {
            try {
                ent.getValue().runtimeValidateActivate(ent.getKey(), validationContext, activating);
            } catch (ConfigurationException e) {
                errorBuffer.append(MessageFormat.format(SecurityMessageBundle.PRIV_SETTINGS_VALIDATE_ERROR,
                                                        ent.getKey(),
                                                        e.getMessage()));
                errorBuffer.append(ERROR_GROUP_SEPARATOR);
            }
        }

        // Walk the replaced objects.
        for (Map.Entry<String, PrivilegeSettings[]> ent : replacingObjectsMap.entrySet()) {
            try {
                // Index 1 is the new object and index 0 the old one, as stored above.
                ent.getValue()[1].runtimeValidateReplace(ent.getKey(),
                                                         ent.getValue()[0],
                                                         validationContext,
                                                         deactivating,
                                                         activating);
            } catch (ConfigurationException e) {
                errorBuffer.append(MessageFormat.format(SecurityMessageBundle.PRIV_SETTINGS_VALIDATE_ERROR,
                                                        ent.getKey(),
                                                        e.getMessage()));
                errorBuffer.append(ERROR_GROUP_SEPARATOR);
            }
        }

        // Check for errors.
        if (errorBuffer.length() > ERROR_SEPARATOR.length()) {
            // Same trim as in the activation validator: the trailing ".  " keeps its period.
            errorBuffer.setLength(errorBuffer.length() - ERROR_SEPARATOR.length());
            throw new ConfigurationException(errorBuffer.toString());
        }
    }

    /**
     * Performs runtime validation for the deactivation of privilege settings.
     * 
     * @param settingsMap
     *            Map of named PrivilegeSettings objects to validate (may be
     *            null to indicate no objects).
     * @param deactivating
     *            The DTMConfigDesc for the configuration being deactivated
     * @throws ConfigurationException
     *             Thrown to indicate validation failure.
     */
    static void runtimeValidateDeactivate(
            Map<String, PrivilegeSettings> settingsMap,
            DTMConfigDesc deactivating)
            throws ConfigurationException {
        BasicUtils.assertNotNull("deactivating", deactivating);

        // We slog through the objects, building up a cumulative error message.
        StringBuilder errorBuffer = new StringBuilder();

        // Iterate through the privilege settings.
        if (settingsMap != null) {
            for (Map.Entry<String, PrivilegeSettings> ent : settingsMap.entrySet()) {
                try {
                    ent.getValue().runtimeValidateDeactivate(ent.getKey(), deactivating);
                } catch (ConfigurationException e) {
                    errorBuffer.append(MessageFormat.format(SecurityMessageBundle.PRIV_SETTINGS_VALIDATE_ERROR,
                                                            ent.getKey(),
                                                            e.getMessage()));
                    errorBuffer.append(ERROR_GROUP_SEPARATOR);
                }
            }
        }

        // Check for errors.
        if (errorBuffer.length() > ERROR_SEPARATOR.length()) {
            errorBuffer.setLength(errorBuffer.length() - ERROR_SEPARATOR.length());
            throw new ConfigurationException(errorBuffer.toString());
        }
    }

    /**
     * Handles notification of activation of privilege settings. The method
     * loops through the objects and calls onActivate on each one.
     * 
     * @param settingsMap
     *            Map of named PrivilegeSettings objects being activated
     *            (optional - null indicates no objects).
     * @param activated
     *            The DTMConfigDesc for the configuration being activated.
     */
    static void onActivate(
            Map<String, PrivilegeSettings> settingsMap,
            DTMConfigDesc activated) {
        BasicUtils.assertNotNull("activated", activated);

        // Call onActivate for each new object.
        if (settingsMap != null) {
            // Iteration order of the map decides registration order. Instance onActivate copes
            // with includes that are not registered yet.
            settingsMap.entrySet().stream().forEach(ent -> ent.getValue().onActivate(ent.getKey(), activated));
        }
    }

    /**
     * Handles notification of replacement of privilege settings.
     * 
     * <br>
     * This implementation iterates through the following:
     * <ol>
     * <li>Any previous objects that are not replaced by the new configuration.
     * These are deleted and onDeactivate is called on each of them.</li>
     * <li>Any new objects that were not in the previous configuration.
     * onActivate is called on each of them.</li>
     * <li>Any existing objects that have been replaced by the new
     * configuration. onReplace is called on each of them.
     * </ol>
     * 
     * @param oldSettingsMap
     *            Map of named old PrivilegeSettings objects (may be null to
     *            indicate no objects).
     * @param newSettingsMap
     *            Map of named new PrivilegeSettings objects (may be null to
     *            indicate no objects).
     * @param deactivated
     *            The DTMConfigDesc for the configuration being deactivated.
     * @param activated
     *            The DTMConfigDesc for the configuration being activated.
     */
    static void onReplace(
            Map<String, PrivilegeSettings> oldSettingsMap,
            Map<String, PrivilegeSettings> newSettingsMap,
            DTMConfigDesc deactivated,
            DTMConfigDesc activated) {
        // The old and new maps are split by name exactly as in runtimeValidateReplace, so
        // notifications match what was validated.
        BasicUtils.assertNotNull("deactivated", deactivated);
        BasicUtils.assertNotNull("activated", activated);

        // Create maps to track added, deleted and replaced objects.
        Map<String, PrivilegeSettings> activatedObjectsMap = new HashMap<>();
        Map<String, PrivilegeSettings> deactivatedObjectsMap = new HashMap<>();
        Map<String, PrivilegeSettings[]> replacedObjectsMap = new HashMap<>();

        // Populate the activated map with all or some of the new objects.
        if (newSettingsMap != null) {
            activatedObjectsMap.putAll(newSettingsMap);
        }

        // Walk the old objects. Each one will only be in the deactivated or
        // replaced map.
        if (oldSettingsMap != null) {
            for (Map.Entry<String, PrivilegeSettings> ent : oldSettingsMap.entrySet()) {
                String deactivatedObjectName = ent.getKey();
                PrivilegeSettings deactivatedObject = ent.getValue();
                PrivilegeSettings activatedObject = activatedObjectsMap.get(deactivatedObjectName);
                if (activatedObject == null) {
                    deactivatedObjectsMap.put(deactivatedObjectName, deactivatedObject);
                } else {
                    activatedObjectsMap.remove(deactivatedObjectName);
                    replacedObjectsMap.put(deactivatedObjectName, new PrivilegeSettings[] {deactivatedObject, activatedObject});
                }
            }
        }

        // Walk the deactivations.
        deactivatedObjectsMap.entrySet().stream().forEach(ent -> ent.getValue().onDeactivate(ent.getKey(), deactivated));

        // Walk the activations.
        activatedObjectsMap.entrySet().stream().forEach(ent -> ent.getValue().onActivate(ent.getKey(), activated));

        // Walk the replaced objects.
        replacedObjectsMap.entrySet().stream().forEach(ent -> ent.getValue()[1].onReplace(ent.getKey(),
                                                                                          ent.getValue()[0],
                                                                                          deactivated,
                                                                                          activated));
    }

    /**
     * Handles notification of deactivation of privilege settings. The method
     * loops through the objects and calls onDeactivate on each one.
     * 
     * @param settingsMap
     *            Map of named PrivilegeSettings objects being deactivated
     *            (optional - null indicates no objects).
     * @param deactivated
     *            The DTMConfigDesc for the configuration being deactivated.
     */
    static void onDeactivate(
            Map<String, PrivilegeSettings> settingsMap,
            DTMConfigDesc deactivated) {
        BasicUtils.assertNotNull("activated", deactivated);

        // Call onDeactivate for each object.
        if (settingsMap != null) {
            settingsMap.entrySet().stream().forEach(ent -> ent.getValue().onDeactivate(ent.getKey(), deactivated));
        }
    }

    /**
     * Performs runtime validation for the activation of privilege settings.
     * Validation includes ensuring that there are no other existing
     * configuration objects with the same name, and the include list (if any)
     * doesn't reference non-existant privilege settings and doesn't contain
     * include cycles.
     * 
     * @param privilegeSettingsName
     *            The PrivilegeSettings object name.
     * @param validationContext
     *            ValidationContext for the privilege settings.
     * @param activating
     *            Configuration descriptor of the configuration being
     *            activating.
     * @throws ConfigurationException
     *             Thrown to indicate validation error.
     */
    void runtimeValidateActivate(
            String privilegeSettingsName,
            ValidationContext validationContext,
            DTMConfigDesc activating)
            throws ConfigurationException {
        // Activation and replacement share the same checks.
        BasicUtils.assertNotNull("privilegeSettingsName", privilegeSettingsName);
        BasicUtils.assertNotNull("validationContext", validationContext);
        BasicUtils.assertNotNull("activating", activating);

        // Run the common runtime checks.
        commonRuntimeValidate(privilegeSettingsName, validationContext, activating);
    }

    /**
     * Performs runtime validation for the replacing of privilege settings.
     * Validation includes ensuring that there are no other existing
     * configuration objects with the same name, and the include list (if any)
     * doesn't reference non-existant privilege settings and doesn't contain
     * include cycles.
     * 
     * @param privilegeSettingsName
     *            The PrivilegeSettings object name.
     * @param prevPrivilegeSettings
     *            Previous privilege settings.
     * @param validationContext
     *            ValidationContext for the privilege settings.
     * @param deactivating
     *            Configuration descriptor of the configuration being
     *            deactivated.
     * @param activating
     *            Configuration descriptor of the configuration being
     *            activating.
     * @throws ConfigurationException
     *             Thrown to indicate validation error.
     */
    void runtimeValidateReplace(
            String privilegeSettingsName,
            PrivilegeSettings prevPrivilegeSettings,
            ValidationContext validationContext,
            DTMConfigDesc deactivating,
            DTMConfigDesc activating)
            throws ConfigurationException {
        // Only this object's name and includes are checked. prevPrivilegeSettings must be non-null
        // but does not affect the result.
        BasicUtils.assertNotNull("privilegeSettingsName", privilegeSettingsName);
        BasicUtils.assertNotNull("prevPrivilegeSettings", prevPrivilegeSettings);
        BasicUtils.assertNotNull("validationContext", validationContext);
        BasicUtils.assertNotNull("deactivating", deactivating);
        BasicUtils.assertNotNull("activating", activating);

        // Run the common runtime checks.
        commonRuntimeValidate(privilegeSettingsName, validationContext, activating);
    }

    /**
     * Performs runtime validation for the deactivation of privilege settings.
     * Validation includes ensuring that there is no existing reference to these
     * privilege settings.
     * 
     * @param privilegeSettingsName
     *            The PrivilegeSettings object name.
     * @param deactivating
     *            Configuration descriptor of the configuration being
     *            deactivating.
     * @throws ConfigurationException
     *             Thrown to indicate validation error.
     */
    void runtimeValidateDeactivate(
            String privilegeSettingsName,
            DTMConfigDesc deactivating)
            throws ConfigurationException {
        BasicUtils.assertNotNull("privilegeSettingsName", privilegeSettingsName);
        BasicUtils.assertNotNull("deactivating", deactivating);

        // Make sure no references to the named object exist.
        String refResult = PrivilegeSettingsRegistry.getInstance().getReferencesTo(privilegeSettingsName, deactivating);
        // A non-null result describes the existing referencers and blocks the deactivation.
        if (refResult != null) {
            throw new ConfigurationException(MessageFormat.format(SecurityMessageBundle.PRIV_SETTINGS_REFERENCED,
                                                                  privilegeSettingsName,
                                                                  refResult));
        }
    }

    /**
     * Performs common runtime activation validation routines on privilege
     * settings. Validation includes ensuring that there are no other existing
     * configuration objects with the same name, and the include list (if any)
     * doesn't reference non-existant privilege settings and doesn't contain
     * include cycles.
     * 
     * @param privilegeSettingsName
     *            The PrivilegeSettings object name.
     * @param validationContext
     *            ValidationContext for the privilege settings.
     * @param activating
     *            Configuration descriptor of the configuration being
     *            activating.
     * @throws ConfigurationException
     *             Thrown to indicate validation error.
     */
    private void commonRuntimeValidate(
            String privilegeSettingsName,
            ValidationContext validationContext,
            DTMConfigDesc activating)
            throws ConfigurationException {
        // Errors will be accumulated before throwing an exception.
        StringBuilder errorBuffer = new StringBuilder();

        // Make sure no other privilege settings with the same name exists and
        // was created by somebody else.
        ConfigurationObjectReferences ref = PrivilegeSettingsRegistry.getInstance().getReferenceable(privilegeSettingsName);
        // An existing entry is accepted only when it is owned by the same configuration name and
        // type as the one being activated. Any other owner is a name clash.
        if (ref != null) {
            if (!activating.getName().equals(ref.getOwningConfigName()) ||
                    !activating.getType().equals(ref.getOwningConfigType())) {
                errorBuffer.append(MessageFormat.format(SecurityMessageBundle.PRIV_SETTINGS_ALREADY_EXISTS,
                                                        privilegeSettingsName,
                                                        ref.getOwningConfigDesc()));
                errorBuffer.append(ERROR_SEPARATOR);
            }
        }

        // Run the integrity check on a non-null include list.
        if (includes != null) {
            // Make sure included objects exist.
            for (String include : includes) {
                // See if there is a named instance.
                if (validationContext.getAllNamedPrivilegeSettings().get(include) == null) {
                    // Not in this configuration. See if the named instance is
                    // already in this runtime.
                    ConfigurationObjectReferences includeRef = PrivilegeSettingsRegistry.getInstance().getReferenceable(include);
                    // If not, fail.
                    if (includeRef == null) {
                        // An include counts as present if it is in the configuration being
                        // validated or is already registered at runtime. It is reported only when
                        // both lookups fail.
                        errorBuffer.append(MessageFormat.format(SecurityMessageBundle.PRIV_SETTINGS_NOT_FOUND, include));
                        errorBuffer.append(ERROR_SEPARATOR);
                    }
                }
            }

            // Check for cycles.
            checkCycles(includes, new LinkedHashSet<>(), validationContext, errorBuffer);
        }

        // Check for errors.
        if (errorBuffer.length() > 2) {
            // A length above two means at least one error and its separator are present. The
            // trailing ", " is then removed.
            errorBuffer.setLength(errorBuffer.length() - ERROR_SEPARATOR.length());
            throw new ConfigurationException(errorBuffer.toString());
        }

    }

    /**
     * This method detects cycles in the privilege includes.
     * 
     * @param includes
     *            Includes to check.
     * @param cycleDetect
     *            Includes list we've seen up to this point.
     * @param validationContext
     *            ValidationContext for the privilege settings.
     * @param errorBuffer
     *            The error buffer to fill in with any detected cycles
     */
    private void checkCycles(
            String[] includes,
            Set<String> cycleDetect,
            ValidationContext validationContext,
            StringBuilder errorBuffer) {
        // The set starts empty and is not seeded with this object's own name. A self-include of X
        // therefore shows as "X -> X" only after X is found and entered again. LinkedHashSet keeps
        // insertion order so a cycle prints as a path: if B includes A and A includes B, the
        // result is "B -> A -> B". Each name is removed again after its includes are followed, so
        // the set holds only the current include path.
        assert includes != null;

        // Process this set of includes.
        for (String include : includes) {
            // See if we've already seen this include.
            if (cycleDetect.contains(include)) {
                // Must have a cycle.
                String cycleInfo = cycleDetect.stream().collect(Collectors.collectingAndThen(Collectors.joining(" -> "),
                                                                                             s -> s + " -> " + include));
                // The return below ends only this recursion level. Higher levels continue with
                // their remaining includes and may append further cycle messages.
                errorBuffer.append(MessageFormat.format(SecurityMessageBundle.PRIV_SETTINGS_INCLUDE_CYCLE, cycleInfo));
                errorBuffer.append(ERROR_SEPARATOR);

                // No point in continuing once a cycle is found.
                return;
            }

            // Locate the include settings. Check the validation context or the
            // active objects.
            PrivilegeSettings includedSettings = (PrivilegeSettings) validationContext.getAllNamedPrivilegeSettings().get(include);
            if (includedSettings == null) {
                ConfigurationObjectReferences ref = PrivilegeSettingsRegistry.getInstance().getReferenceable(include);
                if (ref != null) {
                    // The registered entry holds the active object, and its includes are followed
                    // the same way.
                    includedSettings = (PrivilegeSettings) ref.objectContents;
                }
            }
            // A missing include is reported separately by the caller, so don't
            // report an error here.
            if (includedSettings != null) {
                // Add this include to the detection list.
                cycleDetect.add(include);

                // If the included object includes anything, recurse so we
                // accumulate all transitive includes.
                if (includedSettings.includes != null) {
                    // Recursion carries the same set down, so the reported path covers the whole
                    // include chain.
                    checkCycles(includedSettings.includes, cycleDetect, validationContext, errorBuffer);
                }

                // Leave the path so sibling includes can share this object.
                cycleDetect.remove(include);
            }
        }
    }

    /**
     * Handles notification of activation of privilege settings. The method
     * records the object itself and creates references from this
     * PrivilegeSettings object to the PrivilegeSettings objects it includes.
     * 
     * @param privilegeSettingsName
     *            The PrivilegeSettings object name.
     * @param activated
     *            Descriptor of the configuration being activated.
     */
    void onActivate(
            String privilegeSettingsName,
            DTMConfigDesc activated) {
        // This object is registered under its name first. Each include then gets a placeholder
        // entry if none exists yet, so addReferenceFrom always has a target even when the include
        // is activated later in the arbitrary map order.
        BasicUtils.assertNotNull("privilegeSettingsName", privilegeSettingsName);
        BasicUtils.assertNotNull("activated", activated);

        // Create reference facade.
        PrivilegeSettingsRegistry.getInstance().createReferenceable(privilegeSettingsName, this);

        // Create reference facades for all referenced objects.
        if (includes != null) {
            for (String include : includes) {
                ConfigurationObjectReferences ref = PrivilegeSettingsRegistry.getInstance().getReferenceable(include);
                if (ref == null) {
                    PrivilegeSettingsRegistry.getInstance().createReferenceable(include);
                }
                // The referencer key combines this object's name with the configuration name.
                // onReplace and onDeactivate must rebuild the same key to remove the reference.
                PrivilegeSettingsRegistry.getInstance().addReferenceFrom(makeReferencerKey(privilegeSettingsName, activated.getName()),
                                                                         activated,
                                                                         include);
            }
        }
    }

    /**
     * Handles notification of replacement of privilege settings.
     * 
     * @param privilegeSettingsName
     *            The PrivilegeSettings object name.
     * @param prevPrivilegeSettings
     *            Previous privilege settings.
     * @param deactivated
     *            Descriptor of the configuration being deactivated.
     * @param activated
     *            Descriptor of the configuration being activated.
     */
    void onReplace(
            String privilegeSettingsName,
            PrivilegeSettings prevPrivilegeSettings,
            DTMConfigDesc deactivated,
            DTMConfigDesc activated) {
        BasicUtils.assertNotNull("privilegeSettingsName", privilegeSettingsName);
        BasicUtils.assertNotNull("prev", prevPrivilegeSettings);
        BasicUtils.assertNotNull("deactivated", deactivated);
        BasicUtils.assertNotNull("activated", activated);

        // Remove the old includes object references.
        if (prevPrivilegeSettings.includes != null) {
            // Old references are removed before new ones are added. When an include appears in
            // both lists and the configuration name is unchanged, the keys match, and the reverse
            // order would remove the new reference.
            String refKey = makeReferencerKey(privilegeSettingsName, deactivated.getName());
            Arrays.stream(prevPrivilegeSettings.includes).forEach(inc -> PrivilegeSettingsRegistry.getInstance()
                    .removeReferenceFrom(refKey, inc));
        }

        // Add the new includes object references.
        if (includes != null) {
            // Built from the activated configuration name, matching the key that onDeactivate will
            // build later for that configuration.
            String refKey = makeReferencerKey(privilegeSettingsName, activated.getName());
            Arrays.stream(includes).forEach(inc -> PrivilegeSettingsRegistry.getInstance().addReferenceFrom(refKey,
                                                                                                            activated,
                                                                                                            inc));
        }

        // Replace the object contents in the reference facade.
        ConfigurationObjectReferences ref = PrivilegeSettingsRegistry.getInstance().getReferenceable(privilegeSettingsName);
        // The entry exists from activation. It is updated in place rather than deleted and
        // recreated, so the same registry entry stays under this name.
        assert ref != null;
        ref.objectContents = this;
    }

    /**
     * Handles notification of deactivation of privilege settings. The method
     * removes references to other PrivilegeSettings objects for this
     * PrivilegeSettings object.
     * 
     * @param privilegeSettingsName
     *            The PrivilegeSettings object name.
     * @param deactivated
     *            Descriptor of the configuration being deactivated.
     */
    void onDeactivate(
            String privilegeSettingsName,
            DTMConfigDesc deactivated) {
        BasicUtils.assertNotNull("privilegeSettingsName", privilegeSettingsName);
        BasicUtils.assertNotNull("deactivated", deactivated);

        // Remove any included object references.
        if (includes != null) {
            // Built from the deactivated configuration name, which matches the key that onActivate
            // or onReplace built for that configuration.
            String refKey = makeReferencerKey(privilegeSettingsName, deactivated.getName());
            // References from the includes are removed before this object's own entry is deleted.
            Arrays.stream(includes).forEach(inc -> PrivilegeSettingsRegistry.getInstance().removeReferenceFrom(refKey, inc));
        }

        // Remove the reference facade.
        PrivilegeSettingsRegistry.getInstance().deleteReferenceable(privilegeSettingsName);
    }

    /**
     * Creates a PrivilegeSettingsReferencer key for this PrivilegeSettings
     * object.
     * 
     * @param owningPrivilegeSettingsName
     *            The name of the referencing PrivilegeSettings object
     * @param configName
     *            The name of the owning configuration.
     * @return The PrivilegeSettingsReferencer key.
     */
    private String makeReferencerKey(
            String owningPrivilegeSettingsName,
            String configName) {
        // The key also contains this class's package name, and its layout comes from the bundle
        // pattern.
        return MessageFormat.format(SecurityMessageBundle.PRIV_SETTINGS_REFERENCER_KEY,
                                    owningPrivilegeSettingsName,
                                    configName,
                                    getClass().getPackage().getName());
    }

}
