package com.tibco.ep.dtm.configuration.javaengine;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.dtm.nodeinstall.JavaEngineConfigCreator;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * This tool updates an existing engine control settings file (KDS) with new DTM
 * engine configuration information.
 * 
 */
class UpdatingJavaEngineConfigCreator extends JavaEngineConfigCreator
{
	/**
	 * KDS file parsed at construction and replaced by update().
	 */
	final Path existingKDSFilePath;
	
	/**
	 * Create an instance of UpdatingJavaEngineConfigCreator capable of writing the engine
	 * control settings file (KDS) for engine data area.
	 * 
	 * @param engineConfigs ordered weakest-to-strongest (strongest, e.g. application highest priority, will be applied last)
	 */
	UpdatingJavaEngineConfigCreator(List<JavaEngine> engineConfigs) throws IOException
	{
		// The data area defaults to the working directory when the property is unset.
		this(JavaEngineConfigCreator.getKDSFilePath(Paths.get(System.getProperty("com.tibco.ep.dtm.engine.data.area", "."))), engineConfigs);
		
	}
	
	/**
	 * Create an instance of UpdatingJavaEngineConfigCreator capable of writing the engine
	 * control settings file (KDS) for an existing engine.
	 * 
	 * @param engineConfigs ordered weakest-to-strongest (strongest, e.g. application highest priority, will be applied last)
	 */
	UpdatingJavaEngineConfigCreator(Path existingKDSFilePath, List<JavaEngine> engineConfigs) throws IOException
	{
		super(toCreatorInfo(existingKDSFilePath, engineConfigs));
		this.existingKDSFilePath = existingKDSFilePath;
	}
	
	Path getExistingKDSFilePath()
	{
		return existingKDSFilePath;
	}
	
	private static JavaEngineConfigCreator.CreatorInfo toCreatorInfo(Path existingKDSFilePath, List<JavaEngine> engineConfigs) throws IOException
	{
		BasicUtils.assertNotNull("existingKDSFilePath", existingKDSFilePath);
		BasicUtils.assertNotNull("engineConfigs", engineConfigs);
		// Starts from the settings already in the KDS file. The configs then override or append to
		// them.
		JavaEngineConfigCreator.CreatorInfo info = JavaEngineConfigCreator.parseKDSFile(existingKDSFilePath);

		// Weakest/earliest set first, last set (strongest/latest) the value.
		for (JavaEngine engineConfig : engineConfigs)
		{

			// Scalars are overwritten by later configs, and within one config jvmTuning takes
			// precedence over jvm. A null schedulerPolicy keeps the previous policy, but priority
			// and shutdown timer are always overwritten.
			if (engineConfig.jvmTuning != null)
			{
				if (engineConfig.jvmTuning.schedulerPolicy != null)
					info.jvmSchedulerPolicy = engineConfig.jvmTuning.schedulerPolicy.toString();
				info.jvmSchedulerPriority = (int) (engineConfig.jvmTuning.schedulerPriority);
				info.shutdownTimerSeconds = (int) engineConfig.jvmTuning.shutdownTimerSeconds;
			}
			else if (engineConfig.jvm != null) // backwards compat.
			{
				if (engineConfig.jvm.schedulerPolicy != null)
					info.jvmSchedulerPolicy = engineConfig.jvm.schedulerPolicy.toString();
				info.jvmSchedulerPriority = (int) engineConfig.jvm.schedulerPriority;
				info.shutdownTimerSeconds = (int)engineConfig.jvm.shutdownTimerSeconds;
			}
			
			// jvmArgs accumulate in weakest-to-strongest order, appended to those already in info.
			if (engineConfig.jvmArgs != null)
			{
				for (String arg : engineConfig.jvmArgs)
					info.jvmArgs.add(arg);
			}
			
			// System properties.
			if (engineConfig.systemProperties != null)
			{
				for (Map.Entry<String, Object> ent : engineConfig.systemProperties.entrySet())
				{
					// For the same key, a stronger config's value replaces earlier ones.
					info.systemProperties.put(ent.getKey(), (String) (ent.getValue()));
				}
			}
		}
		// Iterate strongest-to-weakest so path elements of stronger configurations come first.
		List<JavaEngine> reversedConfigs = new ArrayList<>(engineConfigs);
		Collections.reverse(reversedConfigs);
		
		for (JavaEngine engineConfig : reversedConfigs)
		{
			// External native library path
			if (engineConfig.externalNativeLibraryPath != null)
			{
				for (String osCode : BasicUtils.getDTMOSCodes())
				{
					String[] externalNativeLibraryPath = (String[]) engineConfig.externalNativeLibraryPath.get(osCode); 
					if (externalNativeLibraryPath != null)
					{
						for (String nativeLibPathElt : externalNativeLibraryPath)
							info.externalNativeLibraryPath.add(nativeLibPathElt);
					}
				}
			}
			// External class path
			if (engineConfig.externalClassPath != null)
			{
				for (String classPathElt : engineConfig.externalClassPath)
					info.externalClassPath.add(classPathElt);
			}
		}
		
		return info;
	}
	
	public void update() throws IOException, ValidationException
	{
		// Write to a temporary file, then move it over the existing KDS file.
		Path tempKDSFile = Files.createTempFile(existingKDSFilePath.getParent(), "engine", ".kds");
		try
		{
			// The temp file sits in the KDS file's own directory, so the move stays on one file
			// system. With ATOMIC_MOVE, readers see either the old file or the new one.
			create(tempKDSFile);
			try
			{
				Files.move(tempKDSFile, existingKDSFilePath, StandardCopyOption.ATOMIC_MOVE);
			}
			catch(FileAlreadyExistsException |AtomicMoveNotSupportedException e)
			{
				// Fallback when an atomic move is unsupported or the target is refused; this
				// replacement is not guaranteed atomic.
				Files.move(tempKDSFile, existingKDSFilePath, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		catch(IOException e)
		{
			// On an I/O failure the temp file is removed, then the original exception is rethrown.
			Files.delete(tempKDSFile);
			throw e;
		}
	}

}
