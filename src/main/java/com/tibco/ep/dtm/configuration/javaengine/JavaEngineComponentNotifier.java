package com.tibco.ep.dtm.configuration.javaengine;

import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.component.Notifier;

/**
 * Component notifier that creates the JavaEngine configuration notifier. 
 * It is not part of DTM's API.
 */
public class JavaEngineComponentNotifier extends Notifier 
{
    /**
     * Stays null on the administration engine, because no notifier is created there.
     */
    private JavaEngineConfigurationNotifier javaEngineConfigurationNotifier;
	/**
	 * Method is invoked when engine applies its startup configuration
	 * and registers the notifiers for this JAR
	 */
	@Override
	protected void postConfigurationInitialize() 
	{
		// Create a notifier for the JavaEngine configuration only if
		// this is not the administration engine
		if (!isAdministrationEngine())
		{
			createConfigurationNotifier();
		}
	}
	
	// Method is invoked when engine terminates and should clean up 
	// any managed objects created earlier.
	@Override
	protected void postConfigurationTerminate()
	{
		// Goes through the getter so that a subclass's own notifier is deleted too. On the
		// administration engine this is null and nothing is deleted.
		JavaEngineConfigurationNotifier notifier = getConfigurationNotifier();
		if (notifier != null)
			ManagedObject.delete(notifier);
	}
	
	private boolean isAdministrationEngine()
	{
		String engineName = System.getProperty("com.lanbeto.platform.engine.name");
		assert(engineName != null);
		// The engine name property must be set. The comparison is exact and case-sensitive.
		return engineName.equals("System::administration");
	}
	
	/**
	 * Create the configuration notifier that handles JavaEngine configuration
	 * Extending class can override this method to create a different notifier.
	 */
	protected void createConfigurationNotifier()
	{
		javaEngineConfigurationNotifier = new JavaEngineConfigurationNotifier();
	}
	
	/**
	 * Returns the configuration notifier created by this component, if any.
	 */
	protected JavaEngineConfigurationNotifier getConfigurationNotifier()
	{
		return javaEngineConfigurationNotifier;
	}

}
