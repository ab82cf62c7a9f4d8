package com.tibco.ep.sb.ads.internal;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.annotation.Managed;

/**
 * A singleton managed object where the artifact distribution service stores its properties.
 *
 */
@Managed
@Key(name = "ByName", fields = "m_serviceName", unique = true)
public class ServiceProperties {

	private final String m_serviceName; // really only a constant

	private String m_artifactCacheDirectory;
	

	/**
	 * Gets or creates the singleton ServiceProperties
	 * @param lockMode The lock mode to use in the query.  Valid for creating the ServiceProperties object if it doesn't yet exist
	 * @return The singleton ServiceProperties.
	 * 
	 */
	static ServiceProperties getOrCreate(LockMode lockMode) {

		KeyManager<ServiceProperties> keyManager = new KeyManager<ServiceProperties>();
		KeyQuery<ServiceProperties> keyQuery =
			keyManager.createKeyQuery(ServiceProperties.class, "ByName");

		KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
		// Every caller queries with this same fixed name, and the ByName key is unique, so all
		// callers share one ServiceProperties object.
		keyFieldValueList.add("m_serviceName", "Artifact Distribution Service");
		keyQuery.defineQuery(keyFieldValueList);

		// When no match exists, the object is created through the constructor below, so it starts
		// with the default cache directory.
		return keyQuery.getOrCreateSingleResult(lockMode, null);
	}
	
	ServiceProperties(
		@KeyField(fieldName = "m_serviceName")
		String serviceName)
	{
		m_serviceName = serviceName;
		// New instances start with the default cache directory rather than null.
		setArtifactCacheDirectory(ArtifactCacheDirectory.getDefaultArtifactCacheDirectory());
	}

	/**
	 * Returns the name of this service, as a key.
	 * @return The service name
	 */
	public String getServiceName() {
		return m_serviceName;
	}

	/**
	 * Gets the directory where the downloaded artifacts are cached.
	 * 
	 * @return The directory containing the artifact cache.  This may return null if no
	 * directory has been specified.
	 */
	public String getArtifactCacheDirectory() {
		return m_artifactCacheDirectory;
	}

	/**
	 * Sets the local directory where the downloaded artifacts are cached.
	 * @param artifactCacheDirectory  The directory.
	 */
	public void setArtifactCacheDirectory(String artifactCacheDirectory) {
		m_artifactCacheDirectory = artifactCacheDirectory;
	}
}
