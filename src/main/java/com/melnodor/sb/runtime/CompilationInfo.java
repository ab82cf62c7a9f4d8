package com.melnodor.sb.runtime;

import com.melnodor.sb.containers.ContainerException;
import com.melnodor.sb.sbd.ConfFile;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Version;

import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * represents the information stored in the manifest file of the StreamBase Runtime Jar.
 *
 */
public class CompilationInfo
{
    /**
     * The name of the MainClass. 
     * 
     */
    public static final String MANIFEST_STREAM_BASE_MAIN_CLASS = "StreamBase-MainClass";
    /**
     * The name of the entry storing the date of the compilation. 
     * 
     */
    public static final String MANIFEST_STREAM_BASE_GENERATION_DATE = "StreamBase-GenerationDate";
    /**
     * The name of the entry storing the StreamBase Version used to package the jar file
     * 
     */
    public static final String MANIFEST_STREAM_BASE_VERSION = "StreamBase-Version";
    /**
     * The name of the entry storing a Jar unique identifier. 
     * 
     */
    public static final String MANIFEST_STREAM_BASE_JAR_UUID = "StreamBase-Jar-UUID";
    /**
     * The name of the entry storing the JVM vendor. 
     * 
     */
    public static final String MANIFEST_STREAM_BASE_JVM_VENDOR = "StreamBase-JVM-Vendor";

    /**
     * The name of the entry storing the deployment path.
     * 
     */
    public static final String MANIFEST_STREAM_BASE_DEPLOY_FILE = "StreamBase-Deploy";

    
    /**
     * The name of the entry storing the StreamBase Bundle Version 
     * the file was compiled for.  
     * 
     */
    public static final String MANIFEST_BUNDLE_VERSION = "StreamBase-Bundle-Version";

    /**
     * The name of the entry for compile includes.
     * 
     */
    public static final String MANIFEST_INCLUDE_COMPILE = "Streambase-Include-Compile";
    
    /**
     * The Streambase compilation environment 
     * 
     */
    public static final String MANIFEST_STREAM_BASE_COMPILATION_ENV = "StreamBase-Compilation-Environment";
    
    /**
     * The attribute prefix for a container specific main class.
     * 
     */
    public static final String MANIFEST_STREAM_BASE_CONTAINER_MAIN_PREFIX = "StreamBase-ContainerMain-";
    
    /**
     * The StreamBase error stream schema version that the runtime was compiled with.  Must match the version at runtime.
     */
    public static final String MANIFEST_STREAM_BASE_ERROR_STREAM_VER = "StreamBase-Error-Stream-Version";
    
    private final String mainClass;
    
    private final String deploymentPath;
    
    private final Map<String, String> containerMainClasses;
    
    /**
     * This field is not final because the environment check may clear it after it is first set to
     * true.
     */
    private boolean environmentMatches;
    
    private final String bundleVersion;
    
    private final String version;
    
    private final String jvmVendor;
    
    private final int errorSchemaVersion;
    

    /**
     * Creates a new CompilationInfo object.
     * 
     * @param manifest the manifest file representing the runtime that we found.
     * @param name the name of the runtime that we found (used for error messages).
     * @throws ContainerException thrown if the manifest is missing, incomplete or incompatible.
     */
    public CompilationInfo(Manifest manifest, String name) throws ContainerException
    {
        
        if (manifest == null) {
            throw new ContainerException(Msg.format("Unable to read manifest from StreamBase Application Archive: {0}", name));
        }
        Attributes compilationEnv = manifest.getAttributes(MANIFEST_STREAM_BASE_COMPILATION_ENV);
        Attributes entry = manifest.getAttributes(CompilationInfo.MANIFEST_STREAM_BASE_MAIN_CLASS);

        // Version fields come from the manifest's main attributes, while the main class, container
        // entries and deploy path come from the main-class section.
        Map<String, String> mainAttributes = RuntimeUtil.attributesToStringMap(manifest.getMainAttributes());
        
        // The main-class section is required; without it the constructor throws before any field
        // is read.
        if (entry == null) {
            throw new ContainerException(Msg.format("Unable to process manifest from StreamBase application jar: {0}.  Can''t find Attribute {1}", name, MANIFEST_STREAM_BASE_MAIN_CLASS));
        }

        bundleVersion = mainAttributes.get(CompilationInfo.MANIFEST_BUNDLE_VERSION);
        version = mainAttributes.get(CompilationInfo.MANIFEST_STREAM_BASE_VERSION);
        jvmVendor = mainAttributes.get(MANIFEST_STREAM_BASE_JVM_VENDOR);
        
        Map<String, String> mainClassProps = RuntimeUtil.attributesToStringMap(entry);
        this.mainClass = mainClassProps.get(MANIFEST_STREAM_BASE_MAIN_CLASS);
        containerMainClasses = new HashMap<>();
        environmentMatches = true;
        
        // For each variable recorded at compile time, the hash of the normalized current value is
        // compared with the stored value. The first mismatch clears environmentMatches and ends
        // the check.
        if(CompilerProperties.getInstance().SBD.CHECK_ENVIRONMENT_VARIABLES_CHANGED){
        	Map<String, String> compilationEnvironment = RuntimeUtil.attributesToStringMap(compilationEnv);
        	for (String envVar : compilationEnvironment.keySet()) {
        		String value = System.getenv(envVar);
        		// An unset variable is treated as the empty string.
        		if(value == null) 
        		{
        			value = "";
        		}
        		String normalizedValue = ConfFile.normalizePath(value);
        		String envVarValue = compilationEnvironment.get(envVar);

        		// An unset or empty variable is never counted as a mismatch. Only a log line is
        		// written; no variable is set.
        		if (normalizedValue.isEmpty()) 
        		{
        			Msg.info("Setting Environment variable {0} to {1}",envVar, envVarValue);
        		} 
        		else if (!envVarValue.equals(Util.hashToHex(normalizedValue))) 
        		{
        			// the existing environment is different, so there is no point in continuing to check
        			environmentMatches = false;
        			Msg.warn("THE Environment variable {0} different from its value at compile time; attempting to run StreamBase apps from source", envVar);
        			break;
        		}
        	}
        }
        
    	for (Object prop : mainClassProps.keySet()) 
    	{
    		if (!(prop instanceof String))
    		{
    			continue;
    		}
    		String propName = (String)prop;
    		if (propName.startsWith(MANIFEST_STREAM_BASE_CONTAINER_MAIN_PREFIX)) 
    		{
    			// The prefix is stripped to give the container name, e.g.
    			// StreamBase-ContainerMain-default maps container default to that entry's class.
    			String containerName = propName.replace(MANIFEST_STREAM_BASE_CONTAINER_MAIN_PREFIX, "");
    			containerMainClasses.put(containerName, mainClassProps.get(propName));
    		}
    	}
        this.deploymentPath = mainClassProps.get(MANIFEST_STREAM_BASE_DEPLOY_FILE);
        
        // A missing bundle version is accepted. Any value other than 2.1 is rejected.
        if(bundleVersion != null && !bundleVersion.equals("2.1"))
        {
            throw new ContainerException(Msg.format(
                "StreamBase Application Archive: {0} uses an incompatible StreamBase bundle format.  Expected {1}, got {2}", 
                name, "2.1", bundleVersion));
        }
        
        // A missing version attribute also fails here, since null never equals Version.VERSION.
        if(!Version.VERSION.equals(version))
        {
            throw new ContainerException(Msg.format(
                    "StreamBase Application Archive: {0} was generated with an incompatible version.  Expected {1}, got {2}", 
                    name, Version.VERSION, version));
        }
        
        String errVer = mainAttributes.get(MANIFEST_STREAM_BASE_ERROR_STREAM_VER);
        // A missing or non-numeric attribute makes parseInt throw, which is reported as the
        // version being absent.
        try {
        	this.errorSchemaVersion = Integer.parseInt(errVer);
        }
        catch (NumberFormatException e) {
            throw new ContainerException(Msg.format(
                    "StreamBase Application Archive: {0} does not include the error schema version", 
                    name));
        }
        // The archive's error schema version must equal the configured one exactly.
        if (errorSchemaVersion != CompilerProperties.getInstance().APPGEN.ERROR_SCHEMA_VERSION) {
        	throw new ContainerException(Msg.format(
                    "StreamBase Application Archive: {0} was generated with an incompatible error schema version (-D{1}).  Expected {2}, got {3}", 
                    name, "streambase.appgen.error-schema-version", CompilerProperties.getInstance().APPGEN.ERROR_SCHEMA_VERSION, errorSchemaVersion));
        }
        
        // Either a main class or a deployment path is enough; the archive is rejected only when
        // both are empty.
        if (Util.isEmpty(this.mainClass) && Util.isEmpty(this.deploymentPath)) {
            throw new ContainerException(Msg.format(
                    "Unable to process manifest from StreamBase Application Archive: {0}.  Can''t find mainclass attribute", 
                    name));
        }
    }

    /**
     * Returns mainclass of a given container.  
     * 
     * @param containerName the name of the container we are interested in.
     * @return the main class for this container if one is specified, otherwise the default main class.
     */
	public String getMainClassName(String containerName)
	{
		// This falls back to the default main class when the container has no entry or its entry
		// is empty.
		String ret = containerMainClasses.get(containerName);
		if (Util.isEmpty(ret)) {
			ret = mainClass;
		}
		return ret;
	}

	/**
     * Returns true if the container identified by <code>containerName</code> is specified in this jar.  
     * 
     * @param containerName the name of the container we are interested in.
     * @return if an entry for this container was specified in the jar.
     */
	public boolean specifiesContainer(String containerName)
	{
		// This is true even for an entry with an empty value, for which getMainClassName returns
		// the default class.
		return containerMainClasses.containsKey(containerName);
	}

	/**
	 *  This method returns true if environment variables that were used to compile the application jar file match what is in the current environment.
	 */
	public boolean environmentMatches() {
		return environmentMatches;
	}

	/**
	 * @return the deploymentPath
	 */
	public String getDeploymentPath() {
		return deploymentPath;
	}


	/**
	 * @return the jvmVendor
	 */
	public String getJvmVendor() {
		return jvmVendor;
	}
	
}
