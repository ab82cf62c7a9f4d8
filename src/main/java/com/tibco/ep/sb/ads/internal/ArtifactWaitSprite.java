package com.tibco.ep.sb.ads.internal;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.annotation.KeyList;
import com.lanbeto.platform.annotation.Managed;

/**
 * Marker object that identifies an artifact for which
 * an operator waiting for artifact results is executing.
 */
@Managed
@KeyList(keys = {
    @Key(name = "PrimaryKey",
        ordered = false,
        unique = true,
        fields = {"m_engineName", "m_operatorName", "m_type", "m_name", "m_version"}),
    @Key(name = "ByEngine",
        ordered = false,
        unique = false,
        fields = {"m_engineName"})
})
class ArtifactWaitSprite
{
    /**
     * Creates a sprite for an artifact wait for a pending operation, expecting
     * the {@link ArtifactRegistration} passed in to be in the
     * {@link ArtifactRegistration.State#PENDING} state. The creation of the
     * sprite occurs on the current node receiving the operation.
     * 
     * @param reg
     *            {@link ArtifactRegistration} for the {@link ArtifactNode} the
     *            data is being executed on.
     */
    static void create (ArtifactRegistration reg)
    {
        // Registration must be pending or active
        assert (reg.getState() == ArtifactRegistration.State.PENDING || reg
                .getState() == ArtifactRegistration.State.ACTIVE);

        // Only need to handle the pending operation so no sprite for active
        assert (reg.getState() == ArtifactRegistration.State.PENDING);

        // Because of getOrCreate, creating the same engine/operator/type/name/version twice leaves
        // a single sprite.
        KeyManager<ArtifactWaitSprite> km = new KeyManager<ArtifactWaitSprite>();
        KeyQuery<ArtifactWaitSprite> kq = km.createKeyQuery(ArtifactWaitSprite.class, "PrimaryKey");

        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_engineName", reg.getEngineName());
        fvl.add("m_operatorName", reg.getOperatorName());
        fvl.add("m_type", reg.getArtifactType());
        fvl.add("m_name", reg.getArtifactName());
        fvl.add("m_version", reg.getArtifactVersion());
        kq.defineQuery(fvl);

        kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
    }

    /**
     * Deletes an <code>ArtifactWaitSprite</code> associated with an artifact
     * for a pending operation.
     * 
     * @param reg
     *            <code>ArtifactRegistration</code> for the
     *            <code>ArtifactNode</code> the data is being executed on.
     */
    static void delete (ArtifactRegistration reg)
    {
        KeyManager<ArtifactWaitSprite> km = new KeyManager<ArtifactWaitSprite>();
        KeyQuery<ArtifactWaitSprite> kq = km.createKeyQuery(ArtifactWaitSprite.class, "PrimaryKey");

        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_engineName", reg.getEngineName());
        fvl.add("m_operatorName", reg.getOperatorName());
        fvl.add("m_type", reg.getArtifactType());
        fvl.add("m_name", reg.getArtifactName());
        fvl.add("m_version", reg.getArtifactVersion());
        kq.defineQuery(fvl);

        // Deleting a sprite that does not exist is a no-op.
        ArtifactWaitSprite sprite = kq.getSingleResult(LockMode.WRITELOCK);

        if (sprite != null) {
            ManagedObject.delete(sprite);
        }
    }

    /**
     * Returns true if any artifact wait sprites exist for a particular engine.
     * 
     * @param engineName
     *            Name of engine of interest.
     * @return true if any artifact wait sprites exist for a given engine.
     */
    static boolean spritesExist (String engineName)
    {
    	KeyManager<ArtifactWaitSprite> km = new KeyManager<ArtifactWaitSprite>();
        KeyQuery<ArtifactWaitSprite> kq = km.createKeyQuery(ArtifactWaitSprite.class, "ByEngine");

        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_engineName", engineName);
        kq.defineQuery(fvl);

    	
        // NOLOCK suffices for this existence test. The method returns on the first match without
        // iterating further.
        for (ArtifactWaitSprite sprite : kq.getResults(LockMode.NOLOCK))
        {
            return true;
        }

        return false;
    }

    /**
     * Returns true if any artifact wait sprites exist for an operator contained
     * by a <code>Container</code>. Operator names have the format
     * [ContainerName].[OperatorName].
     * 
     * @param engineName
     * @param containerName
     */
    static boolean spritesExist (String engineName, String containerName)
    {
    	KeyManager<ArtifactWaitSprite> km = new KeyManager<ArtifactWaitSprite>();
        KeyQuery<ArtifactWaitSprite> kq = km.createKeyQuery(ArtifactWaitSprite.class, "ByEngine");

        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_engineName", engineName);
        kq.defineQuery(fvl);

        for (ArtifactWaitSprite sprite : kq.getResults(LockMode.READLOCK))
        {
            // The appended "." stops container "A" from matching operator "AB.x", while "A.x"
            // still matches.
            if (sprite.getOperatorName().startsWith(containerName + "."))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a reference to an iterator across {@link ArtifactWaitSprite}
     * instances for a given engine.
     * 
     * @param engineName
     *            Name of engine of interest.
     */
    static Iterable<ArtifactWaitSprite> getForEngine (String engineName)
    {
    	KeyManager<ArtifactWaitSprite> km = new KeyManager<ArtifactWaitSprite>();
        KeyQuery<ArtifactWaitSprite> kq = km.createKeyQuery(ArtifactWaitSprite.class, "ByEngine");

        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_engineName", engineName);
        kq.defineQuery(fvl);

        // The results are read-locked within the caller's transaction.
        return kq.getResults(LockMode.READLOCK);
    }

    /**
     * Private constructor.
     */
    private ArtifactWaitSprite (@KeyField(fieldName = "m_engineName")
    String engineName, @KeyField(fieldName = "m_operatorName")
    String operatorName, @KeyField(fieldName = "m_type")
    String artifactType, @KeyField(fieldName = "m_name")
    String artifactName, @KeyField(fieldName = "m_version")
    String artifactVersion)
    {
        m_engineName = engineName;
        m_operatorName = operatorName;
        m_type = artifactType;
        m_name = artifactName;
        m_version = artifactVersion;
    }

    /**
     * Returns a string that uniquely identifies an artifact of interest to an
     * operator.
     */
    public String getArtifactIdentifier ()
    {
        // Example: type "jar", name "x", version "1" gives "[type=jar,name=x,version=1]".
        return "[type=" + m_type + ",name=" + m_name + ",version=" + m_version
                + "]";
    }

    /**
     * Returns the name of an operator that is blocking on a given artifact.
     */
    public String getOperatorName ()
    {
        return m_operatorName;
    }

    /** Name of the operator waiting on the artifact */
    private final String m_operatorName;

    /** User defined type of the artifact the operator is waiting on */
    private final String m_type;

    /** User defined name of the artifact the operator is waiting on */
    private final String m_name;

    /** User defined version of the artifact the operator is waiting on */
    private final String m_version;

    /** Name of engine this artifact wait sprite was created for */
    private final String m_engineName;
}
