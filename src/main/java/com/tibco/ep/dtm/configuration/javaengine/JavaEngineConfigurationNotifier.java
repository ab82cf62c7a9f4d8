/*
 * Runs the audit callbacks for activating, replacing and deactivating engine configurations on the
 * current engine. Each callback first defers to the superclass; activate and replace then check
 * the incoming JavaEngine's paths. Every callback then recomputes runtime settings.
 * updateRuntimeSettings asks JavaEngine for this engine's active configurations, oldest first with
 * the incoming one last, and only if some are relevant pushes dispatch and timer tunables through
 * EngineAPI and rewrites the KDS file. The engine name read at construction names the tunable
 * target and appears in each log line.
 */
package com.tibco.ep.dtm.configuration.javaengine;

import com.lanbeto.platform.switchconfig.ConfigurationException;
import com.lanbeto.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.parser.StartupOnlyProcessedConfigurationNotifier;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.dtm.tunable.EngineAPI;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A configuration notifier that controls configuration activation, replacement
 * and deactivation for JavaEngine.
 */
public class JavaEngineConfigurationNotifier extends
       StartupOnlyProcessedConfigurationNotifier
{
	/**
	 * Captured once from the platform engine-name property; updateTunables builds the
	 * "application::" tunable target from it.
	 */
	private final String ourEngineName;
	
    public JavaEngineConfigurationNotifier()
    {
		// Registers under this class's own package name, which serves as the configuration type
		// name.
		this(JavaEngineConfigurationNotifier.class.getPackage().getName());
    }
    
    /**
     * Lets a subclass register under another configuration type name while reusing all the audit
     * logic below.
     */
    protected JavaEngineConfigurationNotifier(String configurationTypeName)
    {
    	super(configurationTypeName);  // register for my package
    	ourEngineName = System.getProperty("com.lanbeto.platform.engine.name");
    	getLogger().debug(MessageFormat.format("creating engine configuration notifier for engine {0}", ourEngineName));
    }
    
	@Override
    public void auditActivate(Version version) throws ConfigurationException
    {
		getLogger().debug(MessageFormat.format("auditing activation of engine configuration {0} {1} on engine {2}", 
				  							   version.getName(), version.versionId, ourEngineName));
    	// Order matters: if the superclass audit or the path check throws, the runtime settings
    	// are never touched; null as the old version means nothing is replaced.
    	super.auditActivate(version);
    	runtimeValidate(version);
    	updateRuntimeSettings(null, version);
    }
	
	/**
	 * The class argument is ignored; this behaves exactly like the single-argument overload.
	 */
	@Deprecated
	protected void auditActivate(Class<? extends JavaEngine> clazz,
                                 Version version) throws ConfigurationException
	{
		getLogger().debug(MessageFormat.format("auditing activation of engine configuration {0} {1} on engine {2}", 
											   version.getName(), version.versionId, ourEngineName));
		super.auditActivate(version);
		runtimeValidate(version);
		updateRuntimeSettings(null, version);
	}
	
	@Override
	public void auditReplace(Version deactivating,
                             Version activating) throws ConfigurationException 
	{
		getLogger().debug(MessageFormat.format("auditing replace of engine configuration {0} {1} with {2} on engine {3}", 
				  							   deactivating.getName(), deactivating.versionId, activating.versionId, ourEngineName));
		// Both versions are passed on so the ordered list drops the configuration being replaced
		// and counts it as relevant, with the incoming one appended last.
		super.auditReplace(deactivating, activating);
    	runtimeValidate(activating);
    	updateRuntimeSettings(deactivating, activating);
	}
	
	@Deprecated
	protected void auditReplace(Class<? extends JavaEngine> clazz, 
                                Version deactivating,
                                Version activating)
			throws ConfigurationException 
	{
		getLogger().debug(MessageFormat.format("auditing replace of engine configuration {0} {1} with {2} on engine {3}", 
				  							   deactivating.getName(), deactivating.versionId, activating.versionId, ourEngineName));
		super.auditReplace(deactivating, activating);
    	runtimeValidate(activating);
    	updateRuntimeSettings(deactivating, activating);
	}
	
	@Override
	public void auditDeactivate(Version version) throws ConfigurationException 
	{
		getLogger().debug(MessageFormat.format("auditing deactivation of engine configuration {0} {1} on engine {2}", 
										       version.getName(), version.versionId, ourEngineName));
    	super.auditDeactivate(version);
    	// No validation is needed when removing; null as the new version lets the remaining active
    	// configurations alone decide the settings.
    	updateRuntimeSettings(version, null);
	}
	
    protected void runtimeValidate(Version version) throws ConfigurationException
    { 
    	// The check runs only when the version holds a JavaEngine aimed at this engine; otherwise
    	// the audit passes without a path check.
    	JavaEngine javaEngine = getInstanceFromVersion(version, JavaEngine.class);
		if (javaEngine != null)
		{
			if(javaEngine.isAssociatedWithCurrentEngine(version.groupId, version.groupKindId, version.versionId))
			    javaEngine.runtimeValidate();
		}
    }
	
    /**
     * Update engine runtime settings (including tunables) and engine control settings (e.g., KDS)
     */
    private void updateRuntimeSettings(Version oldVersion, Version newVersion) throws ConfigurationException
    {
    	List<JavaEngine> orderedEngineConfigs =  new ArrayList<>();
    	// Example: with active A (older) and B (newer), replacing B by C yields list [A, C] and
    	// count 2; a change that concerns only other engines yields count 0, so nothing is
    	// updated.
    	int relevantEngineConfigCount = JavaEngine.getOrderedAffinityWithCurrentEngine(oldVersion, newVersion, orderedEngineConfigs);
    	if (relevantEngineConfigCount > 0)
    	{
    		getLogger().debug(MessageFormat.format("updating runtime settings for engine {0}, {1} relevant engine configs this operation, {2} configs total", 
    				ourEngineName, relevantEngineConfigCount, orderedEngineConfigs.size()));
    		updateTunables(orderedEngineConfigs);
			updateKDS(orderedEngineConfigs);
    	}
    	else
    		getLogger().debug(MessageFormat.format("no update of runtime settings for engine {0}, no relevant engine configs this operation, {1} configs total", 
				ourEngineName, orderedEngineConfigs.size()));
    }
    
    private void updateTunables(List<JavaEngine> orderedEngineConfigs)
    {
    	// Default values, overridden by the last configuration that sets them.
    	long minimumDispatchThreads = 10;
        long maximumDispatchThreads = 2000;
        long timerResolutionMilliseconds = 1000;
        long timerParallelism = 1;
    	
    	for (JavaEngine engineConfig : orderedEngineConfigs)
    	{
        	if (engineConfig.jvmTuning != null)
        	{
        		minimumDispatchThreads = engineConfig.jvmTuning.minimumDispatchThreads; 
        		maximumDispatchThreads = engineConfig.jvmTuning.maximumDispatchThreads;
        		timerResolutionMilliseconds = engineConfig.jvmTuning.timerResolutionMilliseconds;
        		timerParallelism = engineConfig.jvmTuning.timerParallelism;
        	}
        	else if (engineConfig.jvm != null)
        	{
        		minimumDispatchThreads = engineConfig.jvm.minimumDispatchThreads; 
        		maximumDispatchThreads = engineConfig.jvm.maximumDispatchThreads;
        		timerResolutionMilliseconds = engineConfig.jvm.timerResolutionMilliseconds;
        		timerParallelism = engineConfig.jvm.timerParallelism;
        	}
    	}
    	
    	getLogger().trace(MessageFormat.format("tunables update for engine {0}, minimumDispatchThreads {1}", ourEngineName, minimumDispatchThreads));
    	getLogger().trace(MessageFormat.format("tunables update for engine {0}, maximumDispatchThreads {1}", ourEngineName, maximumDispatchThreads));
    	getLogger().trace(MessageFormat.format("tunables update for engine {0}, timerResolutionMilliseconds {1}", ourEngineName, timerResolutionMilliseconds));
    	getLogger().trace(MessageFormat.format("tunables update for engine {0}, timerParallelism {1}", ourEngineName, timerParallelism));    	

    	// Dispatch-thread counts are narrowed to int for these setters; the timer values are
    	// passed as long.
    	EngineAPI.setMinimumDispatchThreads("application::"+ourEngineName, (int)minimumDispatchThreads); 
    	EngineAPI.setMaximumDispatchThreads("application::"+ourEngineName, (int)maximumDispatchThreads);
    	EngineAPI.setTimerResolutionMilliseconds("application::"+ourEngineName, timerResolutionMilliseconds);
    	EngineAPI.setTimerParallelism("application::"+ourEngineName, timerParallelism);  
    }
    
    private void updateKDS(List<JavaEngine> orderedEngineConfigs) throws ConfigurationException
    {
    	// Under the deploy tool the KDS file is left alone. JavaEngine.runtimeValidate rejects
    	// non-default KDS-related settings in that mode.
    	if (Boolean.valueOf(System.getProperty("com.tibco.ep.dtm.deploy.tool.used", Boolean.FALSE.toString())))
       	{
    		getLogger().trace(MessageFormat.format("no KDS file update for engine {0}, running under deploy tool", ourEngineName));
       	}
    	else
    	{
    		getLogger().trace(MessageFormat.format("KDS file update for engine {0}", ourEngineName));
    		try
    		{
    			// The creator parses the existing KDS file and layers the configurations in list
    			// order. It writes a temporary file and then moves it over the original.
    			new UpdatingJavaEngineConfigCreator(orderedEngineConfigs).update();
    		}
    		catch (ValidationException e)
    		{
    			// Only I/O failures reject the audit; a ValidationException trips an assertion and
    			// is otherwise not rethrown.
    			assert false : "internal error validating engine configuration: " + e.getMessage();
    		}
    		catch(IOException e)
    		{
    			// Wraps the I/O failure in a ConfigurationException so the audit is rejected,
    			// keeping the original as cause.
    			throw new ConfigurationException(MessageFormat.format(JavaEngineMessageBundle.JAVA_ENGINE_CONFIG_NOTIFIER_KDS_UPDATE_ERROR, e.getMessage()), e);
    		}
    	}
    }
}
