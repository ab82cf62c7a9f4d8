/*
 * Keeps at most one managed requester per engine, keyed uniquely by engine name. getOrCreate and
 * get find it through the ByEngine key. requestArtifact runs asynchronously and hands the
 * registration to the artifact service, which applies it in its own transaction.
 */
package com.tibco.ep.sb.ads.internal;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.annotation.Asynchronous;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.annotation.Managed;

/**
 * Requests artifacts on behalf of an engine whose artifact service has started: a registration
 * made after the start is applied through it.
 */
@Managed
@Key(name = "ByEngine", fields = {"m_engineName"}, unique = true)
class EngineArtifactRequester
{
    private final String m_engineName;

    EngineArtifactRequester(@KeyField(fieldName = "m_engineName") String engineName)
    {
        m_engineName = engineName;
    }

    private static KeyQuery<EngineArtifactRequester> query(String engineName)
    {
        KeyQuery<EngineArtifactRequester> kq =
            new KeyManager<EngineArtifactRequester>().createKeyQuery(EngineArtifactRequester.class, "ByEngine");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_engineName", engineName);
        kq.defineQuery(fvl);
        return kq;
    }

    // The caller picks the lock mode; a second call for the same engine returns the existing
    // object instead of creating another.
    static EngineArtifactRequester getOrCreate(String engineName, LockMode lockMode)
    {
        return query(engineName).getOrCreateSingleResult(lockMode, null);
    }

    /**
     * @return the requester, or null
     */
    static EngineArtifactRequester get(String engineName)
    {
        // Takes a read lock; null means no requester exists for that engine name.
        return query(engineName).getSingleResult(LockMode.READLOCK);
    }

    String getEngineName()
    {
        return m_engineName;
    }

    /**
     * Routes a pending registration to the node holding its artifact.
     */
    @Asynchronous
    void requestArtifact(ArtifactRegistration reg)
    {
        // Because the method is asynchronous, the caller returns without waiting for the
        // registration to be applied or for its outcome.
        ArtifactService.getArtifactService().applyRegistrationInTransaction(reg);
    }
}
