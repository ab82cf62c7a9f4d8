package com.tibco.ep.dtm.configuration.javaengine;

import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.switchconfig.Config;
import com.lanbeto.platform.switchconfig.ConfigurationException;
import com.lanbeto.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;
import com.tibco.ep.dtm.configuration.hocon.parser.StartupOnlyProcessedConfiguration;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.nodeinstall.FragmentInfo;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * JavaEngine is a configuration type that alters the runtime
 * configuration of one or more engines.  
 * This class has no direct use by user applications.
 * 
 */
public class JavaEngine extends StartupOnlyProcessedConfiguration
{
	// DTM has predefined operating system codes that can be used as keys in maps.
	static final String OS_CODE_OSX = "macos_x86_64"; 
	static final String OS_CODE_LINUX = "linux_x86_64"; 
	static final String OS_CODE_WINDOWS = "windows_x86_64"; 
	
	/**
	 * Error string separators.
	 */
	private static final String ERROR_SEPARATOR_MAJOR = ".  "; 
	private static final String ERROR_SEPARATOR_MINOR = ", "; 
	
	/**
	 * Still read when jvmTuning is null. When both are set, jvmTuning wins for tunables and KDS
	 * settings.
	 */
	@Deprecated  // replaced by jvmTuning
	JVM 				jvm;
	
	JVM					jvmTuning;
	String[] 			externalClassPath;
	public	Map<String[]> externalNativeLibraryPath;
	protected	Map<String>			systemProperties;
	String[] 			jvmArgs;

	/**
	 * Returns a new map on each call, empty when no system properties are configured. Values are
	 * cast to String, so a non-string value throws ClassCastException.
	 */
	public java.util.Map<String, String> getEngineSystemProperties()
	{
		java.util.Map<String, String> engineSystemProperties =  new HashMap<>();

		if (this.systemProperties != null)
		{
			for (java.util.Map.Entry<String, Object> ent : systemProperties.entrySet())
			{
				engineSystemProperties.put(ent.getKey(), (String)ent.getValue());
			}
		}
		
		return engineSystemProperties; 
	}
	 /**
	  * Returns a new list in configured order, empty when jvmArgs is null.
	  */
	 public List<String> getEngineJVMArgs()
	 {
		 List<String> jvmArgList = new ArrayList<>();

		 if (this.jvmArgs != null)
		 {
			 for (String jvmArg : jvmArgs) 
				 jvmArgList.add(jvmArg);
		 }
		 return jvmArgList;
		}

 	// Add a property to the systemProperties collection.
	public void addEngineSystemProperty(String name, String value)
	{
		BasicUtils.assertNotNull("name", value);
		if (this.systemProperties == null)
			this.systemProperties = new Map<>();
		systemProperties.put(name, value);
	}
	/**
	 * Collects every problem before failing, so one exception reports all class path, native
	 * library path and deploy-tool errors, joined by the major separator.
	 */
	protected void runtimeValidate() throws ConfigurationException
	{
		StringBuilder sb = new StringBuilder();
		if (externalClassPath != null)
		{
			try
			{
				validatePathArray(externalClassPath);
			}
			catch(ConfigurationException e)
			{
				sb.append(MessageFormat.format(JavaEngineMessageBundle.JAVA_ENGINE_EXT_CLASS_PATH_ERROR, e.getMessage()));
				sb.append(ERROR_SEPARATOR_MAJOR);
			}
		}

		if (externalNativeLibraryPath != null)
		{
			// Only entries under the DTM OS codes are checked; entries under any other key are not
			// validated.
			String[] osCodes = BasicUtils.getDTMOSCodes();
			for (String osCode : osCodes)
			{
				String[] libPaths = (String[]) externalNativeLibraryPath.get(osCode);
				if (libPaths != null)
				{
					try
					{
						validatePathArray(libPaths);
					}
					catch(ConfigurationException e)
					{
						sb.append(MessageFormat.format(JavaEngineMessageBundle.JAVA_ENGINE_EXT_NATIVE_LIB_PATH_ERROR, osCode, e.getMessage()));
						sb.append(ERROR_SEPARATOR_MAJOR);
					}
				}
			}
		}
		

        // Under the deploy tool, KDS-related JVM settings may not be changed from their defaults.
		if (Boolean.valueOf(System.getProperty("com.tibco.ep.dtm.deploy.tool.used", Boolean.FALSE.toString())))
		{
			// A non-default KDS-related setting in either the current jvmTuning or the deprecated
			// jvm section triggers the error.
			if (((this.jvmTuning != null) && !this.jvmTuning.hasOnlyDefaultKDSRelatedSettings()) || ((this.jvm != null) && !this.jvm.hasOnlyDefaultKDSRelatedSettings()))
			{
				sb.append(JavaEngineMessageBundle.JAVA_ENGINE_CHANGE_FORBIDDEN_WITH_DEPLOY_TOOL);
				sb.append(ERROR_SEPARATOR_MAJOR);
			}
		}
		

		// Each error leaves a trailing major separator, which is trimmed before throwing. An empty
		// builder means no error was found.
		if (sb.length() > ERROR_SEPARATOR_MAJOR.length())
		{
			sb.setLength(sb.length() - ERROR_SEPARATOR_MAJOR.length()); // Trim the trailing separator.
			throw new ConfigurationException(sb.toString()); 
		}
	}
	
	/**
	 * Reports every missing path, not just the first, joined by the minor separator. Relative
	 * paths resolve against the process working directory.
	 */
	private void validatePathArray(String[] pathElts) throws ConfigurationException
	{
		StringBuilder missingPathElts =  new StringBuilder();
		for (String pathElt : pathElts)
		{
			if (!Files.exists(Paths.get(pathElt)))
			{
				missingPathElts.append(MessageFormat.format(JavaEngineMessageBundle.JAVA_ENGINE_FILE_NOT_FOUND, pathElt));
				missingPathElts.append(ERROR_SEPARATOR_MINOR);
			}
		}
		if (missingPathElts.length() > ERROR_SEPARATOR_MINOR.length())
		{
			missingPathElts.setLength(missingPathElts.length() - ERROR_SEPARATOR_MINOR.length()); // Trim the trailing separator.
			throw new ConfigurationException(missingPathElts.toString()); 
		}
	}
	
	/**
	 * Collects the active engine configurations associated with the current
	 * engine, ordered by activation time (oldest first), followed by the
	 * incoming configuration if it is associated with the current engine.
	 * The returned count is the number of configurations relevant to the
	 * change being made (the one being replaced and the incoming one).
	 *  
	 * @param deactivating null if no old version
	 * @param activating null if no new version
	 * @param orderedEngineConfigList to be filled by this method.
	 * @return count of relevant configurations for this operation
	 */
	public static int getOrderedAffinityWithCurrentEngine(Version deactivating, 
	                                                      Version activating,
	                                                      List<JavaEngine> orderedEngineConfigList)
	{
		BasicUtils.assertNotNull("orderedEngineConfigList", orderedEngineConfigList);
		
		// Keyed by activation time. Two versions with the same stateChangeDateTime collapse to one
		// entry, and the later put wins.
		SortedMap<Date, JavaEngine> orderedEngineConfigMap = new TreeMap<>();
		int relevantEngineConfigCount = 0;
        		
		for (Version version : ManagedObject.extent(Version.class))
		{
			// We use an extent to allow differences in group ids and version ids.
			if (version.state.equals(Version.State.Active) && FragmentInfo.isConfigTypeForEngineConfig(version.groupKindId)) 
			{
				JavaEngine candidate = getFromVersion(version, JavaEngine.class);
		        if (candidate != null && candidate.isAssociatedWithCurrentEngine(version.groupId, version.groupKindId, version.versionId))
		        {
					// The version being replaced is counted but left out of the list, so its
					// settings no longer contribute.
					if ((deactivating != null) && configSameAs(deactivating, version))
					{
						relevantEngineConfigCount++;  // Will be replaced
					}
					else
					{
						// Ordered by activation time, oldest first.
					 	orderedEngineConfigMap.put(version.stateChangeDateTime, candidate);
					}
		        }
			}
		}
	 	
		// The caller's list ends up holding only this result, whatever it held before.
		orderedEngineConfigList.clear();
		orderedEngineConfigList.addAll(orderedEngineConfigMap.values());
		
		if (activating != null)
		{
			JavaEngine incomingEngineConfig = getFromVersion(activating, JavaEngine.class);
			if (incomingEngineConfig != null && incomingEngineConfig.isAssociatedWithCurrentEngine(activating.groupId, activating.groupKindId, activating.versionId))
			{
				relevantEngineConfigCount++;
			 	orderedEngineConfigList.add(incomingEngineConfig); // Incoming listed last in list.
			}
		}

		// Zero means neither the outgoing nor the incoming version concerns this engine. For
		// example, replacing one associated version with another associated one returns 2.
		return relevantEngineConfigCount;
	}

	private static boolean configSameAs(Version c1, Version c2)
	{
		// Require all 3 (group id, group kind, version id) to be the same.
		return c1.groupId.equals(c2.groupId) && c1.groupKindId.equals(c2.groupKindId) && c1.versionId.equals(c2.versionId);
	}
	
	/**
	 * Returns the first Config of the wanted class in the version, or null if there is none.
	 */
	private static <T extends Configuration> T getFromVersion(Version version, Class<? extends T> wantClass)
	{
		for (Config config : version.getConfigs())
		{
			if (wantClass.isInstance(config))
			{
				@SuppressWarnings("unchecked")
				T casted = (T) config;
				return casted;
			}
		}
		return null;
	}
}
