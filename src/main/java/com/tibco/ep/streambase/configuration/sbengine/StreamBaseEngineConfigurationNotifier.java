package com.tibco.ep.streambase.configuration.sbengine;

import com.lanbeto.platform.switchconfig.ConfigurationException;
import com.lanbeto.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.javaengine.JavaEngineConfigurationNotifier;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Sends audit and lifecycle callbacks to the four sbengine configuration types a version can hold:
 * StreamBaseEngine, ParameterSettingsGroup, EventFlowDeployment and CustomFunctionGroup. An
 * instance is acted on only when isAssociatedWithEngine accepts the version's group id, group kind
 * id and version id. The first argument is always null here. The static accessors further down
 * hold process-wide settings guarded by the class lock.
 */
public class StreamBaseEngineConfigurationNotifier extends JavaEngineConfigurationNotifier {

    /**
     * Constructs a notifier that detects a configuration type based on the package name of the
     * notifier class.
     */
    public StreamBaseEngineConfigurationNotifier() {
        // The class literal fixes the type name to this package, so a subclass in another package
        // that uses this constructor still gets this package's name. It must call the protected
        // constructor to get its own name.
        this(StreamBaseEngineConfigurationNotifier.class.getPackage().getName());
    }

    /**
     * Constructs a notifier for a particular configuration type.
     * 
     * @param configurationTypeName
     *            the name of all configurations handled by the notifier.
     */
    protected StreamBaseEngineConfigurationNotifier(String configurationTypeName) {
        super(configurationTypeName);
    }

    /**
     * When a version is being activated, validate it and validate any other versions in this type
     * that are associated with the same engine kind and group.
     * 
     * @param version
     *            Version being activated.
     */
    @Override
    public void auditActivate(final Version version) throws ConfigurationException {
        // The base audit runs first. If it throws, none of the per-type validations below run.
        super.auditActivate(version);
        DTMConfigDesc configDesc = new DTMConfigDesc(version);

        StreamBaseEngine sbEngine = getInstanceFromVersion(version, StreamBaseEngine.class);
        ParameterSettingsGroup psg = getInstanceFromVersion(version, ParameterSettingsGroup.class);
        EventFlowDeployment efd = getInstanceFromVersion(version, EventFlowDeployment.class);
        CustomFunctionGroup cfg = getInstanceFromVersion(version, CustomFunctionGroup.class);
        // The context is built before any runtimeValidate call, so each validator sees the PSG,
        // CFG and EFD of this version together. StreamBaseEngine is not passed in and does not
        // contribute to the context.
        ValidationContext validationContext = initValidationContext(psg, efd, cfg, version);

        // If this version is associated with the same engine, run the runtimeValidateActivate
        // callback
        if (sbEngine != null
                && sbEngine.isAssociatedWithEngine(null, version.groupId, version.groupKindId, version.versionId)) {
            // Validation order on activate is engine, PSG, EFD, CFG. The first
            // ConfigurationException stops the checks that follow it.
            sbEngine.runtimeValidateActivate(validationContext, configDesc);
        }

        if ((psg != null)
                && (psg.isAssociatedWithEngine(null, version.groupId, version.groupKindId, version.versionId))) {
            psg.runtimeValidateActivate(validationContext, configDesc);
        }

        if ((efd != null)
                && (efd.isAssociatedWithEngine(null, version.groupId, version.groupKindId, version.versionId))) {
            efd.runtimeValidateActivate(validationContext, configDesc);
        }

        if ((cfg != null)
                && (cfg.isAssociatedWithEngine(null, version.groupId, version.groupKindId, version.versionId))) {
            cfg.runtimeValidateActivate(validationContext, configDesc);
        }

    }

    /**
     * When a version is being replaced validate it and validate all versions in this type that are
     * associated with the same engine kind and group.
     * 
     * @param deactivating
     *            Version being deactivated.
     * @param activating
     *            Version being activated.
     */
    @Override
    public void auditReplace(final Version deactivating, final Version activating) throws ConfigurationException {
        // The base audit runs before any per-type check, as in auditActivate.
        super.auditReplace(deactivating, activating);
        DTMConfigDesc deactivatingConfigDesc = new DTMConfigDesc(deactivating);
        DTMConfigDesc activatingConfigDesc = new DTMConfigDesc(activating);
        StreamBaseEngine newSBEngine = getInstanceFromVersion(activating, StreamBaseEngine.class);
        CustomFunctionGroup newCFG = getInstanceFromVersion(activating, CustomFunctionGroup.class);
        ParameterSettingsGroup newPSG = getInstanceFromVersion(activating, ParameterSettingsGroup.class);
        EventFlowDeployment newEFD = getInstanceFromVersion(activating, EventFlowDeployment.class);

        // The context comes from the activating version only. Instances from the deactivating
        // version never initialize it, even when the only call below is a
        // runtimeValidateDeactivate.
        ValidationContext validationContext = initValidationContext(newPSG, newEFD, newCFG, activating);

        StreamBaseEngine oldSBEngine = getInstanceFromVersion(deactivating, StreamBaseEngine.class);
        CustomFunctionGroup oldCFG = getInstanceFromVersion(deactivating, CustomFunctionGroup.class);
        ParameterSettingsGroup oldPSG = getInstanceFromVersion(deactivating, ParameterSettingsGroup.class);
        EventFlowDeployment oldEFD = getInstanceFromVersion(deactivating, EventFlowDeployment.class);

        // Each type takes exactly one of three paths. If both versions hold an instance and the
        // new one is associated, it is a replace. Otherwise, if the new one is associated, it is
        // an activate. Otherwise, if the old one is associated, it is a deactivate. The old
        // instance's association is checked only in the deactivate path. Example: the old version
        // has an EFD and the new one has none, so only runtimeValidateDeactivate runs on the old
        // EFD.
        if ((oldSBEngine != null) && (newSBEngine != null) && (newSBEngine.isAssociatedWithEngine(null,
                activating.groupId, activating.groupKindId, activating.versionId))) {
            newSBEngine.runtimeValidateReplace(oldSBEngine, validationContext, deactivatingConfigDesc,
                    activatingConfigDesc);
        } else if ((newSBEngine != null) && (newSBEngine.isAssociatedWithEngine(null, activating.groupId,
                activating.groupKindId, activating.versionId))) {
            // If it's only a new engine config instance, runtime validate the addition
            newSBEngine.runtimeValidateActivate(validationContext, activatingConfigDesc);

        } else if ((oldSBEngine != null) && (oldSBEngine.isAssociatedWithEngine(null, deactivating.groupId,
                deactivating.groupKindId, deactivating.versionId))) {
            // Only undeploying
            oldSBEngine.runtimeValidateDeactivate(validationContext, deactivatingConfigDesc);
        }

        // CFG
        if ((oldCFG != null) && (newCFG != null)
                && (newCFG.isAssociatedWithEngine(null, activating.groupId, activating.groupKindId,
                        activating.versionId))) {
            // Same three-way choice as the engine above, applied to CustomFunctionGroup.
            newCFG.runtimeValidateReplace(oldCFG, validationContext, deactivatingConfigDesc, activatingConfigDesc);
        } else if ((newCFG != null) && (newCFG.isAssociatedWithEngine(null, activating.groupId, activating.groupKindId,
                activating.versionId))) {
            newCFG.runtimeValidateActivate(validationContext, activatingConfigDesc);
        } else if ((oldCFG != null)
                && (oldCFG.isAssociatedWithEngine(null, deactivating.groupId, deactivating.groupKindId,
                        deactivating.versionId))) {
            oldCFG.runtimeValidateDeactivate(validationContext, deactivatingConfigDesc);
        }

        // PSG
        if ((oldPSG != null) && (newPSG != null)
                && (newPSG.isAssociatedWithEngine(null, activating.groupId, activating.groupKindId,
                        activating.versionId))) {
            // Same three-way choice, applied to ParameterSettingsGroup.
            newPSG.runtimeValidateReplace(oldPSG, validationContext, deactivatingConfigDesc, activatingConfigDesc);
        } else if ((newPSG != null) && (newPSG.isAssociatedWithEngine(null, activating.groupId, activating.groupKindId,
                activating.versionId))) {
            newPSG.runtimeValidateActivate(validationContext, activatingConfigDesc);
        } else if ((oldPSG != null)
                && (oldPSG.isAssociatedWithEngine(null, deactivating.groupId, deactivating.groupKindId,
                        deactivating.versionId))) {
            oldPSG.runtimeValidateDeactivate(validationContext, deactivatingConfigDesc);
        }

        // EFD
        if ((oldEFD != null) && (newEFD != null)
                && (newEFD.isAssociatedWithEngine(null, activating.groupId, activating.groupKindId,
                        activating.versionId))) {
            // Same three-way choice, applied to EventFlowDeployment. Types are handled engine,
            // CFG, PSG, EFD, and a thrown exception skips the rest.
            newEFD.runtimeValidateReplace(oldEFD, validationContext, deactivatingConfigDesc, activatingConfigDesc);
        } else if ((newEFD != null) && (newEFD.isAssociatedWithEngine(null, activating.groupId, activating.groupKindId,
                activating.versionId))) {
            newEFD.runtimeValidateActivate(validationContext, activatingConfigDesc);
        } else if ((oldEFD != null)
                && (oldEFD.isAssociatedWithEngine(null, deactivating.groupId, deactivating.groupKindId,
                        deactivating.versionId))) {
            oldEFD.runtimeValidateDeactivate(validationContext, deactivatingConfigDesc);
        }
    }

    /**
     * When a version is being deactivated, validate it and validate all versions in this type that
     * are associated with the same engine kind and group.
     * 
     * @param version
     *            Version being deactivated.
     */
    @Override
    public void auditDeactivate(final Version version) throws ConfigurationException {
        // The base audit runs first. A failure there skips all per-type deactivate checks.
        super.auditDeactivate(version);
        DTMConfigDesc configDesc = new DTMConfigDesc(version);

        StreamBaseEngine sbEngine = getInstanceFromVersion(version, StreamBaseEngine.class);
        ParameterSettingsGroup psg = getInstanceFromVersion(version, ParameterSettingsGroup.class);
        EventFlowDeployment efd = getInstanceFromVersion(version, EventFlowDeployment.class);
        CustomFunctionGroup cfg = getInstanceFromVersion(version, CustomFunctionGroup.class);
        // The context is built from the instances being removed, so validators see what this
        // version contributed.
        ValidationContext validationContext = initValidationContext(psg, efd, cfg, version);

        // If this version is associated with the same engine, run the runtimeValidateDeactivate
        // callback
        if ((sbEngine != null)
                && (sbEngine.isAssociatedWithEngine(null, version.groupId, version.groupKindId, version.versionId))) {
            // Deactivate order is engine, CFG, PSG, EFD, which differs from the activate audit
            // order.
            sbEngine.runtimeValidateDeactivate(validationContext, configDesc);
        }

        if ((cfg != null)
                && (cfg.isAssociatedWithEngine(null, version.groupId, version.groupKindId, version.versionId))) {
            cfg.runtimeValidateDeactivate(validationContext, configDesc);
        }

        if ((psg != null)
                && (psg.isAssociatedWithEngine(null, version.groupId, version.groupKindId, version.versionId))) {
            psg.runtimeValidateDeactivate(validationContext, configDesc);
        }

        if ((efd != null)
                && (efd.isAssociatedWithEngine(null, version.groupId, version.groupKindId, version.versionId))) {
            efd.runtimeValidateDeactivate(validationContext, configDesc);
        }
    }

    /**
     * Sets up the validationContext and calls initValidationContext on each StreamBase Component
     * config type object if it is associated with the engine kind and group.
     * 
     * @param psg
     *            PSG to set in the context.
     * @param efd
     *            EFD to set in the context.
     * @param cfg
     *            CFG to set in the context.
     * @param version
     *            Version being in phase of activate.
     */
    private ValidationContext initValidationContext(final ParameterSettingsGroup psg, final EventFlowDeployment efd,
            final CustomFunctionGroup cfg, final Version version) {
        // Each audit gets a new context, so nothing carries over between calls. Only associated
        // instances populate it, in PSG, CFG, EFD order. If none are associated, it is returned as
        // constructed.
        ValidationContext validationContext = new ValidationContext();
        // If this version is associated with the same engine, let it initialize the context
        if ((psg != null)
                && (psg.isAssociatedWithEngine(null, version.groupId, version.groupKindId, version.versionId))) {
            psg.initValidationContext(validationContext);
        }

        if ((cfg != null)
                && (cfg.isAssociatedWithEngine(null, version.groupId, version.groupKindId, version.versionId))) {
            cfg.initValidationContext(validationContext);
        }

        if ((efd != null)
                && (efd.isAssociatedWithEngine(null, version.groupId, version.groupKindId, version.versionId))) {
            efd.initValidationContext(validationContext);
        }
        return validationContext;
    }

    /**
     * If this is an engine group and the activated version is associated with this engine, call the
     * onActivate callback. This is normally a callback where you configure some object.
     * 
     * @param version
     *            The activating version.
     */
    @Override
    public final void activated(final Version version) {
        // This method is final, so subclasses cannot change activation dispatch, while replaced
        // and deactivated can still be overridden. The base callback runs before any per-type
        // callback.
        super.activated(version);

        DTMConfigDesc configDesc = new DTMConfigDesc(version);

        StreamBaseEngine sbEngine = getInstanceFromVersion(version, StreamBaseEngine.class);
        CustomFunctionGroup cfg = getInstanceFromVersion(version, CustomFunctionGroup.class);
        ParameterSettingsGroup psg = getInstanceFromVersion(version, ParameterSettingsGroup.class);
        EventFlowDeployment efd = getInstanceFromVersion(version, EventFlowDeployment.class);
        // If this version is associated with the same engine, run the onActivate callback
        if ((sbEngine != null)
                && (sbEngine.isAssociatedWithEngine(null, version.groupId, version.groupKindId, version.versionId))) {
            // Callbacks run in the order engine, CFG, PSG, EFD. An unchecked exception from one
            // skips the rest.
            sbEngine.onActivate(configDesc);
        }

        if ((cfg != null)
                && (cfg.isAssociatedWithEngine(null, version.groupId, version.groupKindId, version.versionId))) {
            cfg.onActivate(configDesc);
        }

        if ((psg != null)
                && (psg.isAssociatedWithEngine(null, version.groupId, version.groupKindId, version.versionId))) {
            psg.onActivate(configDesc);
        }

        if ((efd != null)
                && (efd.isAssociatedWithEngine(null, version.groupId, version.groupKindId, version.versionId))) {
            efd.onActivate(configDesc);
        }
    }

    /**
     * If this is an engine group and the activated version is associated with this engine, call the
     * onReplace callback, or the onActivate callback if only the activating version has the
     * instance. If only the deactivating version has an instance associated with this engine, call
     * its onDeactivate callback.
     * 
     * @param deactivatingVersion
     *            Version being deactivated.
     * @param activatingVersion
     *            Version being activated.
     */
    @Override
    public void replaced(final Version deactivatingVersion, final Version activatingVersion) {
        // Uses the same three-way choice per type as auditReplace, with onReplace, onActivate and
        // onDeactivate in place of the runtimeValidate calls.
        super.replaced(deactivatingVersion, activatingVersion);
        DTMConfigDesc deactivatedConfigDesc = new DTMConfigDesc(deactivatingVersion);
        DTMConfigDesc activatedConfigDesc = new DTMConfigDesc(activatingVersion);
        StreamBaseEngine oldSBEngine = getInstanceFromVersion(deactivatingVersion, StreamBaseEngine.class);
        StreamBaseEngine newSBEngine = getInstanceFromVersion(activatingVersion, StreamBaseEngine.class);

        CustomFunctionGroup oldCFG = getInstanceFromVersion(deactivatingVersion, CustomFunctionGroup.class);
        CustomFunctionGroup newCFG = getInstanceFromVersion(activatingVersion, CustomFunctionGroup.class);

        ParameterSettingsGroup oldPSG = getInstanceFromVersion(deactivatingVersion, ParameterSettingsGroup.class);
        ParameterSettingsGroup newPSG = getInstanceFromVersion(activatingVersion, ParameterSettingsGroup.class);

        EventFlowDeployment oldEFD = getInstanceFromVersion(deactivatingVersion, EventFlowDeployment.class);
        EventFlowDeployment newEFD = getInstanceFromVersion(activatingVersion, EventFlowDeployment.class);

        // In the replace branch the old engine is passed to onReplace even if it is not itself
        // associated with this engine.
        if ((oldSBEngine != null) && (newSBEngine != null) && (newSBEngine.isAssociatedWithEngine(null,
                activatingVersion.groupId, activatingVersion.groupKindId, activatingVersion.versionId))) {
            newSBEngine.onReplace(oldSBEngine, deactivatedConfigDesc, activatedConfigDesc);
        } else if ((newSBEngine != null) && (newSBEngine.isAssociatedWithEngine(null, activatingVersion.groupId,
                activatingVersion.groupKindId, activatingVersion.versionId))) {
            // If it's only a new engine config instance, activate the addition
            newSBEngine.onActivate(activatedConfigDesc);
        } else if ((oldSBEngine != null) && (oldSBEngine.isAssociatedWithEngine(null, deactivatingVersion.groupId,
                deactivatingVersion.groupKindId, deactivatingVersion.versionId))) {
            // Only undeploying
            oldSBEngine.onDeactivate(deactivatedConfigDesc);
        }

        // CFG
        if ((oldCFG != null) && (newCFG != null) && (newCFG.isAssociatedWithEngine(null, activatingVersion.groupId,
                activatingVersion.groupKindId, activatingVersion.versionId))) {
            newCFG.onReplace(oldCFG, deactivatedConfigDesc, activatedConfigDesc);
        } else if ((newCFG != null) && (newCFG.isAssociatedWithEngine(null, activatingVersion.groupId,
                activatingVersion.groupKindId, activatingVersion.versionId))) {
            newCFG.onActivate(activatedConfigDesc);
        } else if ((oldCFG != null) && (oldCFG.isAssociatedWithEngine(null, deactivatingVersion.groupId,
                deactivatingVersion.groupKindId, deactivatingVersion.versionId))) {
            oldCFG.onDeactivate(deactivatedConfigDesc);
        }

        // PSG
        if ((oldPSG != null) && (newPSG != null)
                && (newPSG.isAssociatedWithEngine(null, activatingVersion.groupId, activatingVersion.groupKindId,
                        activatingVersion.versionId))) {
            newPSG.onReplace(oldPSG, deactivatedConfigDesc, activatedConfigDesc);
        } else if ((newPSG != null) && (newPSG.isAssociatedWithEngine(null, activatingVersion.groupId,
                activatingVersion.groupKindId, activatingVersion.versionId))) {
            newPSG.onActivate(activatedConfigDesc);
        } else if ((oldPSG != null) && (oldPSG.isAssociatedWithEngine(null, deactivatingVersion.groupId,
                deactivatingVersion.groupKindId, deactivatingVersion.versionId))) {
            oldPSG.onDeactivate(deactivatedConfigDesc);
        }

        // EFD
        if ((oldEFD != null) && (newEFD != null)
                && (newEFD.isAssociatedWithEngine(null, activatingVersion.groupId, activatingVersion.groupKindId,
                        activatingVersion.versionId))) {
            newEFD.onReplace(oldEFD, deactivatedConfigDesc, activatedConfigDesc);
        } else if ((newEFD != null) && (newEFD.isAssociatedWithEngine(null, activatingVersion.groupId,
                activatingVersion.groupKindId, activatingVersion.versionId))) {
            newEFD.onActivate(activatedConfigDesc);
        } else if ((oldEFD != null) && (oldEFD.isAssociatedWithEngine(null, deactivatingVersion.groupId,
                deactivatingVersion.groupKindId, deactivatingVersion.versionId))) {
            oldEFD.onDeactivate(deactivatedConfigDesc);
        }
    }

    /**
     * If this is an engine group and the deactivated version is associated with this engine, call
     * the onDeactivate callback. This is normally a callback where you unbind from some resource.
     * 
     * @param version
     *            The deactivating version.
     */
    @Override
    public void deactivated(final Version version) {
        // The base callback runs first, then engine, CFG, PSG, EFD, matching the order in
        // activated.
        super.deactivated(version);

        DTMConfigDesc configDesc = new DTMConfigDesc(version);

        StreamBaseEngine sbEngine = getInstanceFromVersion(version, StreamBaseEngine.class);
        CustomFunctionGroup cfg = getInstanceFromVersion(version, CustomFunctionGroup.class);
        ParameterSettingsGroup psg = getInstanceFromVersion(version, ParameterSettingsGroup.class);
        EventFlowDeployment efd = getInstanceFromVersion(version, EventFlowDeployment.class);
        // If this version is associated with the same engine, run the onDeactivate callback
        if ((sbEngine != null)
                && (sbEngine.isAssociatedWithEngine(null, version.groupId, version.groupKindId, version.versionId))) {
            sbEngine.onDeactivate(configDesc);
        }

        if ((cfg != null)
                && (cfg.isAssociatedWithEngine(null, version.groupId, version.groupKindId, version.versionId))) {
            cfg.onDeactivate(configDesc);
        }

        if ((psg != null)
                && (psg.isAssociatedWithEngine(null, version.groupId, version.groupKindId, version.versionId))) {
            psg.onDeactivate(configDesc);
        }

        if ((efd != null)
                && (efd.isAssociatedWithEngine(null, version.groupId, version.groupKindId, version.versionId))) {
            efd.onDeactivate(configDesc);
        }
    }

    /**
     * Returns the host operating system path to the Engine Data Area directory.
     * 
     * @return <b>null</b> if no path was set.
     * Otherwise, returns the path as a <code>java.nio.file.Path</code> object.
     */
    public static synchronized Path getEngineDataAreaPath() {
        // Returns null until setEngineDataAreaPath has run. Otherwise it builds a new Path from
        // the stored string on each call. Both accessors lock the class, so a reader sees the
        // latest stored value.
        if (EngineDataArea.engineDataAreaPath == null) {
            return null;
        } else {
            return Paths.get(EngineDataArea.engineDataAreaPath);
        }
    }

    /**
     * Set the path for the Engine Data Area.
     * @param path of the EngineDataArea. 
     */
    static synchronized void setEngineDataAreaPath(Path path) {
        // Stored as a string. A null path throws NullPointerException from toString, so this
        // method cannot reset the value to null.
        EngineDataArea.engineDataAreaPath=path.toString();
    }

    /**
     * Time in milliseconds for waiting on an artifact service operation
     */
    public static synchronized int getArtifactServiceWaitTime() {
        // Defaults to 20000 ms, which is 20 seconds, until setArtifactServiceWaitTime changes it.
        return ArtifactServiceSettings.artifactWaitTimeoutMilliseconds;
    }

    /**
     * Set the RecompileBehavior
     * @param recompileBehavior
     */
    static synchronized void setRecompileBehavior(StreamBaseSpecific.RecompileBehavior recompileBehavior) {
        RecompileBehaviorSettings.recompileBehavior = recompileBehavior;
    }

    /**
     * Get the RecompileBehavior
     * @return A RecompileBehavior
     */
    public static synchronized StreamBaseSpecific.RecompileBehavior getRecompileBehavior() {
        return RecompileBehaviorSettings.recompileBehavior;
    }

    /**
     * Set the artifact service wait time in milliseconds
     */
    static synchronized void setArtifactServiceWaitTime(
            int waitTimeMilliseconds)
    {
        // This is checked only when assertions are enabled. Without them, zero or negative values
        // are stored as given.
        assert waitTimeMilliseconds > 0;
        ArtifactServiceSettings.artifactWaitTimeoutMilliseconds = waitTimeMilliseconds;
    }

    /**
     * These holders keep each setting in its own static field. The accessors above read and write
     * them while holding the notifier class's lock.
     */
    static class EngineDataArea {
        static String engineDataAreaPath = null;
    }

    /**
     * Class private to this class to house ArtifactServiceSettings settings
     */
    static class ArtifactServiceSettings {
        /**
         * Default wait of 20000 ms used by getArtifactServiceWaitTime.
         */
        static int artifactWaitTimeoutMilliseconds = 20000;
    }

    /**
     * Class private to this class to house RecompileBehavior settings
     */
    static class RecompileBehaviorSettings {
        /**
         * Defaults to RECOMPILE. The setter does not check for null, so a stored null is returned
         * as is.
         */
        static StreamBaseSpecific.RecompileBehavior recompileBehavior = StreamBaseSpecific.RecompileBehavior.RECOMPILE;
    }
}
