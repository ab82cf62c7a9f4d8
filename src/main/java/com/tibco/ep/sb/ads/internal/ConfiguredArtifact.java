/*
 * Keeps one managed record per artifact that an engine's configuration names, keyed uniquely by
 * engine, type, name and version, with a non-unique engine key for listing. getOrCreate finds or
 * creates the record under a write lock and then overwrites its resource path and source
 * configuration, so a repeated call updates the record rather than adding a second one.
 * configuredArtifactExists and getForEngine read through the same two keys. Only the key fields
 * are final; the other fields change only through getOrCreate.
 */
package com.tibco.ep.sb.ads.internal;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.annotation.KeyList;
import com.lanbeto.platform.annotation.Managed;

/**
 * An artifact a configuration of an engine names: the artifact's identity, the class-path
 * resource holding its data, and the configuration (type, name, version) it came from. The
 * artifact service loads it when the engine starts.
 */
@Managed
@KeyList(keys = {
    @Key(name = "ByArtifact",
         fields = {"m_engineName", "m_artifactType", "m_artifactName", "m_artifactVersion"},
         unique = true),
    @Key(name = "ByEngine", fields = {"m_engineName"}, unique = false)})
public class ConfiguredArtifact
{
    // Key fields, set once by the constructor, which receives each value through its KeyField
    // argument when a query creates the object.
    private final String m_engineName;
    private final String m_artifactType;
    private final String m_artifactName;
    private final String m_artifactVersion;
    // Non-key fields, null until getOrCreate fills them in.
    private String m_resourcePath;
    private String m_configurationType;
    private String m_configurationName;
    private String m_configurationVersion;

    // Package-private, so code outside the package gets records through getOrCreate rather than by
    // constructing them.
    ConfiguredArtifact(@KeyField(fieldName = "m_engineName") String engineName,
        @KeyField(fieldName = "m_artifactType") String artifactType,
        @KeyField(fieldName = "m_artifactName") String artifactName,
        @KeyField(fieldName = "m_artifactVersion") String artifactVersion)
    {
        m_engineName = engineName;
        m_artifactType = artifactType;
        m_artifactName = artifactName;
        m_artifactVersion = artifactVersion;
    }

    // Queries the unique ByArtifact key, which lists all four fields, so each of the four values
    // is needed and the query matches at most one record.
    private static KeyQuery<ConfiguredArtifact> query(String engineName, String type, String name, String version)
    {
        KeyQuery<ConfiguredArtifact> kq =
            new KeyManager<ConfiguredArtifact>().createKeyQuery(ConfiguredArtifact.class, "ByArtifact");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_engineName", engineName);
        fvl.add("m_artifactType", type);
        fvl.add("m_artifactName", name);
        fvl.add("m_artifactVersion", version);
        kq.defineQuery(fvl);
        return kq;
    }

    /**
     * Records (or updates) an artifact a configuration names.
     */
    public static ConfiguredArtifact getOrCreate(String engineName, String type, String name, String version,
        String resourcePath, String configurationType, String configurationName, String configurationVersion)
    {
        // The write lock is taken before the fields below are set, so they are written on a locked
        // record; a second call with the same four key values returns the same object and replaces
        // the previous resource path and configuration.
        ConfiguredArtifact ca = query(engineName, type, name, version).getOrCreateSingleResult(LockMode.WRITELOCK, null);
        ca.m_resourcePath = resourcePath;
        ca.m_configurationType = configurationType;
        ca.m_configurationName = configurationName;
        ca.m_configurationVersion = configurationVersion;
        return ca;
    }

    static boolean configuredArtifactExists(String engineName, String type, String name, String version)
    {
        // Reads without a lock, so the answer holds only at the moment of the query.
        return query(engineName, type, name, version).getSingleResult(LockMode.NOLOCK) != null;
    }

    // Lists every record of one engine through the non-unique ByEngine key, locked with the mode
    // the caller passes.
    static Iterable<ConfiguredArtifact> getForEngine(String engineName, LockMode lockMode)
    {
        KeyQuery<ConfiguredArtifact> kq =
            new KeyManager<ConfiguredArtifact>().createKeyQuery(ConfiguredArtifact.class, "ByEngine");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_engineName", engineName);
        kq.defineQuery(fvl);
        return kq.getResults(lockMode);
    }

    public String getEngineName()
    {
        return m_engineName;
    }

    public String getArtifactType()
    {
        return m_artifactType;
    }

    public String getArtifactName()
    {
        return m_artifactName;
    }

    public String getArtifactVersion()
    {
        return m_artifactVersion;
    }

    public String getResourcePath()
    {
        return m_resourcePath;
    }

    public String getConfigurationType()
    {
        return m_configurationType;
    }

    public String getConfigurationName()
    {
        return m_configurationName;
    }

    public String getConfigurationVersion()
    {
        return m_configurationVersion;
    }
}
