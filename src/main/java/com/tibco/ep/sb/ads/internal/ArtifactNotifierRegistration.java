/*
 * Records, per engine, operator and artifact type, the notifier object an operator installed, and
 * forwards activation, deactivation and message calls to it. A caller installs a notifier by
 * getting or creating the registration under a write lock and then calling setNotifier; lookups go
 * by the full triple or by engine. Every forwarding method does nothing while no notifier is set,
 * so a registration may exist before its notifier is installed or after it is cleared.
 */
package com.tibco.ep.sb.ads.internal;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.annotation.ByReference;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.annotation.KeyList;
import com.lanbeto.platform.annotation.Managed;
import com.tibco.ep.sb.ads.Artifact;
import com.tibco.ep.sb.ads.ArtifactException;
import com.tibco.ep.sb.ads.ArtifactMessage;
import com.tibco.ep.sb.ads.ArtifactNotifier;

/**
 * The artifact notifier an operator of an engine installed for one artifact type. Calls to the
 * notifier go through this registration; without a notifier they do nothing.
 */
@Managed
@KeyList(keys = {
    @Key(name = "ByOperatorAndType", fields = {"m_engineName", "m_operatorName", "m_artifactType"}, unique = true),
    @Key(name = "ByEngine", fields = {"m_engineName"}, unique = false)})
class ArtifactNotifierRegistration
{
    private final String m_engineName;
    private final String m_operatorName;
    private final String m_artifactType;
    // Null until setNotifier is called, and it may be set back to null; each forwarding method
    // checks for null first.
    @ByReference
    private ArtifactNotifier m_notifier;

    ArtifactNotifierRegistration(@KeyField(fieldName = "m_engineName") String engineName,
        @KeyField(fieldName = "m_operatorName") String operatorName,
        @KeyField(fieldName = "m_artifactType") String artifactType)
    {
        m_engineName = engineName;
        m_operatorName = operatorName;
        m_artifactType = artifactType;
    }

    // The unique key allows at most one registration, and so one notifier, per engine, operator
    // and type.
    private static KeyQuery<ArtifactNotifierRegistration> query(String engineName, String operatorName, String type)
    {
        KeyQuery<ArtifactNotifierRegistration> kq =
            new KeyManager<ArtifactNotifierRegistration>().createKeyQuery(ArtifactNotifierRegistration.class,
                "ByOperatorAndType");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_engineName", engineName);
        fvl.add("m_operatorName", operatorName);
        fvl.add("m_artifactType", type);
        kq.defineQuery(fvl);
        return kq;
    }

    static ArtifactNotifierRegistration getOrCreate(String engineName, String operatorName, String type)
    {
        // Repeated calls with the same triple return the same record under a write lock; a second
        // operator on the same engine and type gets its own record.
        return query(engineName, operatorName, type).getOrCreateSingleResult(LockMode.WRITELOCK, null);
    }

    /**
     * @return the registration, or null
     */
    static ArtifactNotifierRegistration get(String engineName, String operatorName, String type, LockMode lockMode)
    {
        // The caller picks the lock mode; the result is null when nothing is registered for the
        // triple.
        return query(engineName, operatorName, type).getSingleResult(lockMode);
    }

    // Lists the registrations of every operator and type on the engine, using the non-unique
    // engine key.
    static Iterable<ArtifactNotifierRegistration> getForEngine(String engineName, LockMode lockMode)
    {
        KeyQuery<ArtifactNotifierRegistration> kq =
            new KeyManager<ArtifactNotifierRegistration>().createKeyQuery(ArtifactNotifierRegistration.class,
                "ByEngine");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_engineName", engineName);
        kq.defineQuery(fvl);
        return kq.getResults(lockMode);
    }

    String getEngineName()
    {
        return m_engineName;
    }

    String getOperatorName()
    {
        return m_operatorName;
    }

    String getArtifactType()
    {
        return m_artifactType;
    }

    ArtifactNotifier getNotifier()
    {
        return m_notifier;
    }

    void setNotifier(ArtifactNotifier notifier)
    {
        m_notifier = notifier;
    }

    // An ArtifactException from the notifier propagates to the caller, so a notifier can veto the
    // switch from the old to the new artifact; with no notifier, validation passes.
    void validateActivation(Artifact oldArtifact, Artifact newArtifact) throws ArtifactException
    {
        if (m_notifier != null)
        {
            m_notifier.validateActivation(oldArtifact, newArtifact);
        }
    }

    // Runs after activation; with no notifier it does nothing.
    void activated(Artifact oldArtifact, Artifact newArtifact) throws ArtifactException
    {
        if (m_notifier != null)
        {
            m_notifier.activated(oldArtifact, newArtifact);
        }
    }

    // As with activation, an exception from the notifier reaches the caller, and with no notifier
    // validation passes.
    void validateDeactivation(Artifact artifact) throws ArtifactException
    {
        if (m_notifier != null)
        {
            m_notifier.validateDeactivation(artifact);
        }
    }

    void deactivated(Artifact artifact) throws ArtifactException
    {
        if (m_notifier != null)
        {
            m_notifier.deactivated(artifact);
        }
    }

    // Unlike the other forwarding methods it declares no checked exception, and it drops the
    // message when no notifier is set.
    void message(ArtifactMessage message)
    {
        if (m_notifier != null)
        {
            m_notifier.message(message);
        }
    }

    @Override
    public String toString()
    {
        return "ArtifactNotifierRegistration [engine=" + m_engineName + ", operator=" + m_operatorName + ", type="
            + m_artifactType + "]";
    }
}
