/*
 * Records an administrator's chosen artifact name and version for one operator and type on an
 * engine, with one record per engine, operator and type through the unique ByOperatorAndType key.
 * set finds or creates that record under a write lock and overwrites the name and version, so
 * setting twice replaces the earlier choice. get reads a record under a read lock, and
 * getForEngine lists an engine's records through the non-unique ByEngine key. The key fields are
 * final; the name and version change only through set.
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
 * An administrator's choice of the artifact (name and version) an operator gets for a type. Until
 * the engine's artifact service has started, it takes precedence over the operator's own
 * registration.
 */
@Managed
@KeyList(keys = {
    @Key(name = "ByOperatorAndType", fields = {"m_engineName", "m_operatorName", "m_artifactType"}, unique = true),
    @Key(name = "ByEngine", fields = {"m_engineName"}, unique = false)})
class OverriddenRegistration
{
    // Key fields, filled through the constructor's KeyField arguments.
    private final String m_engineName;
    private final String m_operatorName;
    private final String m_artifactType;
    // Null until set assigns them.
    private String m_artifactName;
    private String m_artifactVersion;

    OverriddenRegistration(@KeyField(fieldName = "m_engineName") String engineName,
        @KeyField(fieldName = "m_operatorName") String operatorName,
        @KeyField(fieldName = "m_artifactType") String artifactType)
    {
        m_engineName = engineName;
        m_operatorName = operatorName;
        m_artifactType = artifactType;
    }

    // All three key values are needed, and the query matches at most one record.
    private static KeyQuery<OverriddenRegistration> query(String engineName, String operatorName, String type)
    {
        KeyQuery<OverriddenRegistration> kq = new KeyManager<OverriddenRegistration>()
            .createKeyQuery(OverriddenRegistration.class, "ByOperatorAndType");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_engineName", engineName);
        fvl.add("m_operatorName", operatorName);
        fvl.add("m_artifactType", type);
        kq.defineQuery(fvl);
        return kq;
    }

    /**
     * Records (or replaces) the administrator's choice for an operator and type.
     */
    static OverriddenRegistration set(String engineName, String operatorName, String type, String name,
        String version)
    {
        // The lock is held before the assignments, and new and existing records are updated alike;
        // for example, set with name a and version 1.0, then with b and 2.0, for the same engine,
        // operator and type leaves one record naming b 2.0.
        OverriddenRegistration o = query(engineName, operatorName, type).getOrCreateSingleResult(LockMode.WRITELOCK, null);
        o.m_artifactName = name;
        o.m_artifactVersion = version;
        return o;
    }

    /**
     * @return the override, or null
     */
    static OverriddenRegistration get(String engineName, String operatorName, String type)
    {
        // Null when no choice exists for that engine, operator and type.
        return query(engineName, operatorName, type).getSingleResult(LockMode.READLOCK);
    }

    // Lists through the non-unique ByEngine key, with the caller's lock mode.
    static Iterable<OverriddenRegistration> getForEngine(String engineName, LockMode lockMode)
    {
        KeyQuery<OverriddenRegistration> kq = new KeyManager<OverriddenRegistration>()
            .createKeyQuery(OverriddenRegistration.class, "ByEngine");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_engineName", engineName);
        kq.defineQuery(fvl);
        return kq.getResults(lockMode);
    }

    String getOperatorName()
    {
        return m_operatorName;
    }

    String getArtifactType()
    {
        return m_artifactType;
    }

    String getArtifactName()
    {
        return m_artifactName;
    }

    String getArtifactVersion()
    {
        return m_artifactVersion;
    }
}
