/*
 * Records one operator's request on one engine for one artifact, with a unique key over engine,
 * operator, type, name and version and non-unique keys to list by engine, by operator and type, or
 * by type alone. An empty requested version asks for whatever is latest, and matches applies that
 * rule when an artifact is offered. setState moves a registration from PENDING to ACTIVE or
 * FAILED, and setActiveVersion records the version delivered. getCreatedFlag lets a caller act
 * once on a newly created record. The node name is read from a system property when the record is
 * constructed.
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
import com.tibco.ep.sb.ads.ArtifactDescriptor;

/**
 * The request of an operator of an engine for one artifact (type, name, version). It is PENDING
 * until the artifact has been delivered to the operator, and then ACTIVE with the delivered
 * version.
 */
@Managed
@KeyList(keys = {
    @Key(name = "ByArtifact",
         fields = {"m_engineName", "m_operatorName", "m_artifactType", "m_artifactName", "m_artifactVersion"},
         unique = true),
    @Key(name = "ByEngine", fields = {"m_engineName"}, unique = false),
    @Key(name = "ByOperatorAndType", fields = {"m_operatorName", "m_artifactType"}, unique = false),
    @Key(name = "ByType", fields = {"m_artifactType"}, unique = false)})
public class ArtifactRegistration
{
    /** Delivery state. */
    public enum State
    {
        /**
         * FAILED carries its reason in the state message set through setState.
         */
        PENDING, ACTIVE, FAILED
    }

    /** Who created the registration. */
    public enum Creator
    {
        OPERATOR, ADMINISTRATOR
    }

    // Not a key field, so registrations cannot be looked up by node.
    private final String m_nodeName;
    private final String m_engineName;
    private final String m_operatorName;
    private final String m_artifactType;
    private final String m_artifactName;
    private final String m_artifactVersion;
    // Differs from the requested version when an empty (latest) version was requested, since it
    // holds the concrete version delivered.
    private String m_activeVersion = "";
    private boolean m_requiredAtStartup;
    // Defaults to OPERATOR; only setCreator changes it.
    private Creator m_creator = Creator.OPERATOR;
    private State m_state = State.PENDING;
    private String m_stateMessage = "";
    // True from construction until the first getCreatedFlag call clears it.
    private boolean m_created = true;

    ArtifactRegistration(@KeyField(fieldName = "m_engineName") String engineName,
        @KeyField(fieldName = "m_operatorName") String operatorName,
        @KeyField(fieldName = "m_artifactType") String artifactType,
        @KeyField(fieldName = "m_artifactName") String artifactName,
        @KeyField(fieldName = "m_artifactVersion") String artifactVersion)
    {
        // System.getProperty returns null when the property is not set, so the node name may be
        // null.
        m_nodeName = System.getProperty("com.lanbeto.platform.node.name");
        m_engineName = engineName;
        m_operatorName = operatorName;
        m_artifactType = artifactType;
        m_artifactName = artifactName;
        m_artifactVersion = artifactVersion;
    }

    private static KeyQuery<ArtifactRegistration> query(String engineName, String operatorName, String type,
        String name, String version)
    {
        KeyQuery<ArtifactRegistration> kq =
            new KeyManager<ArtifactRegistration>().createKeyQuery(ArtifactRegistration.class, "ByArtifact");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_engineName", engineName);
        fvl.add("m_operatorName", operatorName);
        fvl.add("m_artifactType", type);
        fvl.add("m_artifactName", name);
        fvl.add("m_artifactVersion", version);
        kq.defineQuery(fvl);
        return kq;
    }

    static ArtifactRegistration getOrCreate(String engineName, String operatorName, ArtifactDescriptor descriptor)
    {
        return getOrCreate(engineName, operatorName, descriptor.getType(), descriptor.getName(),
            descriptor.getVersion());
    }

    static ArtifactRegistration getOrCreate(String engineName, String operatorName, String type, String name,
        String version)
    {
        // Returns an existing record unchanged, state included; getCreatedFlag tells a caller
        // whether the record was just created.
        return query(engineName, operatorName, type, name, version).getOrCreateSingleResult(LockMode.WRITELOCK, null);
    }

    /**
     * @return the registration, or null
     */
    static ArtifactRegistration get(String engineName, String operatorName, ArtifactDescriptor descriptor,
        LockMode lockMode)
    {
        // Null when the operator has no registration for that exact version, with "" matched
        // literally.
        return query(engineName, operatorName, descriptor.getType(), descriptor.getName(), descriptor.getVersion())
            .getSingleResult(lockMode);
    }

    static Iterable<ArtifactRegistration> getForEngine(String engineName, LockMode lockMode)
    {
        KeyQuery<ArtifactRegistration> kq =
            new KeyManager<ArtifactRegistration>().createKeyQuery(ArtifactRegistration.class, "ByEngine");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_engineName", engineName);
        kq.defineQuery(fvl);
        return kq.getResults(lockMode);
    }

    // The operator-and-type key has no engine field, so results span every engine that has an
    // operator of that name.
    static Iterable<ArtifactRegistration> getForOperatorAndType(String operatorName, String type, LockMode lockMode)
    {
        KeyQuery<ArtifactRegistration> kq =
            new KeyManager<ArtifactRegistration>().createKeyQuery(ArtifactRegistration.class, "ByOperatorAndType");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_operatorName", operatorName);
        fvl.add("m_artifactType", type);
        kq.defineQuery(fvl);
        return kq.getResults(lockMode);
    }

    /**
     * @return every registration for an artifact type, on every engine
     */
    static Iterable<ArtifactRegistration> getForType(String type, LockMode lockMode)
    {
        KeyQuery<ArtifactRegistration> kq =
            new KeyManager<ArtifactRegistration>().createKeyQuery(ArtifactRegistration.class, "ByType");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_artifactType", type);
        kq.defineQuery(fvl);
        return kq.getResults(lockMode);
    }

    /**
     * @return true the first time it is called after the registration was created
     */
    boolean getCreatedFlag()
    {
        // Read-then-clear: the first call returns true and every later call returns false, so only
        // one caller sees the record as new.
        boolean created = m_created;
        m_created = false;
        return created;
    }

    /**
     * @return true if this registration asks for the artifact: same type and name, and the same
     * version or an empty (latest) version
     */
    boolean matches(String type, String name, String version)
    {
        // Only the registration's own version acts as a wildcard. Example: a registration with
        // version "" matches ("t", "n", "2.0"), while one with "1.0" matches only "1.0" and
        // rejects a version argument of "".
        return m_artifactType.equals(type) && m_artifactName.equals(name)
            && (m_artifactVersion.isEmpty() || m_artifactVersion.equals(version));
    }

    public String getNodeName()
    {
        return m_nodeName;
    }

    public String getEngineName()
    {
        return m_engineName;
    }

    public String getOperatorName()
    {
        return m_operatorName;
    }

    public String getArtifactType()
    {
        return m_artifactType;
    }

    public String getArtifactName()
    {
        return m_artifactName;
    }

    /**
     * @return the requested version ("" for the latest)
     */
    public String getArtifactVersion()
    {
        return m_artifactVersion;
    }

    /**
     * @return the version delivered to the operator, "" before delivery
     */
    public String getActiveVersion()
    {
        return m_activeVersion;
    }

    void setActiveVersion(String activeVersion)
    {
        m_activeVersion = activeVersion;
    }

    public boolean getRequiredAtStartup()
    {
        return m_requiredAtStartup;
    }

    void setRequiredAtStartup(boolean requiredAtStartup)
    {
        m_requiredAtStartup = requiredAtStartup;
    }

    public Creator getCreator()
    {
        return m_creator;
    }

    void setCreator(Creator creator)
    {
        m_creator = creator;
    }

    public State getState()
    {
        return m_state;
    }

    public String getStateMessage()
    {
        return m_stateMessage;
    }

    void setState(State state, String message)
    {
        m_state = state;
        // A null message is stored as "", so getStateMessage never returns null.
        m_stateMessage = message == null ? "" : message;
    }

    @Override
    public String toString()
    {
        return "ArtifactRegistration [engine=" + m_engineName + ", operator=" + m_operatorName + ", type="
            + m_artifactType + ", name=" + m_artifactName + ", version=" + m_artifactVersion + ", state=" + m_state
            + ", creator=" + m_creator + "]";
    }
}
