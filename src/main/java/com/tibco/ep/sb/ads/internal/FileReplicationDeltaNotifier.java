/*
 * Counts the replicated artifact records created, updated and deleted on this node, and logs each
 * running count at debug level; the record contents passed to the callbacks are never read.
 */
package com.tibco.ep.sb.ads.internal;

import com.lanbeto.platform.CDRInputStream;
import com.lanbeto.platform.highavailability.DeltaNotifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Told on a replica node when artifact records ({@link ArtifactManaged}) are replicated to it.
 * The records arrive with the replication; the data files of their artifacts are fetched from the
 * active node when an artifact is delivered, so the notifier only records the changes.
 */
class FileReplicationDeltaNotifier extends DeltaNotifier
{
    private static final Logger LOGGER = LoggerFactory.getLogger(FileReplicationDeltaNotifier.class);

    /**
     * Running totals per kind, held per notifier object and never reset; they feed only the log
     * lines.
     */
    private long m_creates;
    private long m_updates;
    private long m_deletes;

    FileReplicationDeltaNotifier()
    {
        // Registers for the ArtifactManaged type by its class name, so only changes to records of
        // that type arrive here.
        super(ArtifactManaged.class.getName());
    }

    @Override
    public void onCreate(CDRInputStream newValue)
    {
        m_creates++;
        LOGGER.debug("replicated artifact record created ({} so far)", m_creates);
    }

    @Override
    public void onUpdate(CDRInputStream oldValue, CDRInputStream newValue)
    {
        m_updates++;
        LOGGER.debug("replicated artifact record updated ({} so far)", m_updates);
    }

    @Override
    public void onDelete(CDRInputStream oldValue)
    {
        m_deletes++;
        LOGGER.debug("replicated artifact record deleted ({} so far)", m_deletes);
    }
}
