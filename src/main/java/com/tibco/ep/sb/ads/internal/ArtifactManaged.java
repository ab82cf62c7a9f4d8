/*
 * Keeps one managed record per artifact version, found by a unique key over type, name and version
 * or by a non-unique key over type and name. store creates or updates a record under a write lock
 * and gives it a load sequence above that of every other version with the same type and name.
 * getLatest scans the type-and-name key and keeps the highest sequence, and find and isLatest
 * build on it. The only state shared across records is the process-wide sequence counter.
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

import java.util.concurrent.atomic.AtomicLong;

/**
 * The record of an artifact a node stores: identity, checksum of its data file, metadata and
 * encoding. Records are partitioned by type (see {@link ArtifactReplication}), so all versions of
 * a type live on the same node. The latest version of an artifact is the one loaded last.
 */
@Managed
@KeyList(keys = {
    @Key(name = "ByArtifact", fields = {"m_type", "m_name", "m_version"}, unique = true),
    @Key(name = "ByTypeAndName", fields = {"m_type", "m_name"}, unique = false)})
class ArtifactManaged
{
    // The counter is per JVM and starts at zero, so store never relies on it alone: it also takes
    // a floor from the sequences already stored, which keeps new sequences rising after a restart.
    private static final AtomicLong LOAD_SEQUENCE = new AtomicLong();

    final String m_type;
    final String m_name;
    final String m_version;
    // Stays empty until store sets it.
    private String m_checksum = "";
    private String m_metadata;
    private String m_encoding;
    // Orders the versions of one type and name, and only store sets it; it is not a key field.
    private long m_loadSequence;

    ArtifactManaged(@KeyField(fieldName = "m_type") String type, @KeyField(fieldName = "m_name") String name,
        @KeyField(fieldName = "m_version") String version)
    {
        m_type = type;
        m_name = name;
        m_version = version;
    }

    // Uses the unique key, so all three fields must be given; an empty version here matches only a
    // record stored with an empty version.
    private static KeyQuery<ArtifactManaged> query(String type, String name, String version)
    {
        KeyQuery<ArtifactManaged> kq =
            new KeyManager<ArtifactManaged>().createKeyQuery(ArtifactManaged.class, "ByArtifact");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_type", type);
        fvl.add("m_name", name);
        fvl.add("m_version", version);
        kq.defineQuery(fvl);
        return kq;
    }

    /**
     * Records a loaded artifact (or a new load of it), which becomes the latest version.
     */
    static ArtifactManaged store(String type, String name, String version, String checksum, String metadata,
        String encoding)
    {
        // Reloading an existing version finds the same record and overwrites it, so there is never
        // a duplicate per version.
        ArtifactManaged a = query(type, name, version).getOrCreateSingleResult(LockMode.WRITELOCK, null);
        a.m_checksum = checksum;
        a.m_metadata = metadata;
        a.m_encoding = encoding;
        // Example: versions 1.0 at sequence 5 and 2.0 at sequence 7 exist, and 1.0 is loaded
        // again, so the floor is 8.
        long floor = getLatest(type, name).m_loadSequence + 1;
        // Atomically takes the larger of counter plus one and the floor. With the counter at 3
        // after a restart, max(4, 8) gives 8; with the counter at 10, max(11, 8) gives 11. Either
        // way the reloaded version becomes the latest.
        a.m_loadSequence = LOAD_SEQUENCE.accumulateAndGet(floor, (current, min) -> Math.max(current + 1, min));
        return a;
    }

    /**
     * @param version a version, or "" for the latest
     * @return the artifact, or null
     */
    static ArtifactManaged find(String type, String name, String version)
    {
        // An empty version asks for the latest version rather than an exact one.
        if (!version.isEmpty())
        {
            // Returns null when that exact version is not stored.
            return query(type, name, version).getSingleResult(LockMode.READLOCK);
        }
        return getLatest(type, name);
    }

    /**
     * @return the version of an artifact loaded last, or null
     */
    static ArtifactManaged getLatest(String type, String name)
    {
        KeyQuery<ArtifactManaged> kq =
            new KeyManager<ArtifactManaged>().createKeyQuery(ArtifactManaged.class, "ByTypeAndName");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_type", type);
        fvl.add("m_name", name);
        kq.defineQuery(fvl);
        ArtifactManaged latest = null;
        // A linear scan over every version of the name; because the test is strictly greater, the
        // first record found wins a tie.
        for (ArtifactManaged a : kq.getResults(LockMode.READLOCK))
        {
            if (latest == null || a.m_loadSequence > latest.m_loadSequence)
            {
                latest = a;
            }
        }
        // Null when no version of the type and name is stored.
        return latest;
    }

    boolean isLatest()
    {
        // Compares references with ==, not equals.
        return getLatest(m_type, m_name) == this;
    }

    String getType()
    {
        return m_type;
    }

    String getName()
    {
        return m_name;
    }

    String getVersion()
    {
        return m_version;
    }

    String getChecksum()
    {
        return m_checksum;
    }

    String getMetadata()
    {
        return m_metadata;
    }

    String getEncoding()
    {
        return m_encoding;
    }

    @Override
    public String toString()
    {
        // Uses the same "[type=...,name=...,version=...]" text as the administration messages.
        return ArtifactTarget.getArtifactId(m_type, m_name, m_version);
    }
}
