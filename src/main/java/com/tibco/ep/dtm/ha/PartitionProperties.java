/*
 * Mutable holder of partition settings whose defaults sit in the field initializers; callers read
 * them through getters and change them through setters. Only the two counts are range-checked:
 * their setters throw HighAvailabilityException for zero or negative values and keep the old
 * value. The enum setters store whatever they are given, including null. toString lists every
 * setting, so it always shows the current state.
 */
package com.tibco.ep.dtm.ha;

import com.lanbeto.platform.highavailability.Partition;
import com.lanbeto.platform.highavailability.PartitionManager;

import java.text.MessageFormat;

/**
 * Partition settings of a data distribution policy: how partitions are replicated, migrated,
 * audited, enabled and disabled. The defaults are those of {@link DataDistributionPolicy}.
 */
public class PartitionProperties
{
    /**
     * MessageFormat pattern where {0} is the setting name and {1} the rejected value. The doubled
     * single quotes print one literal quote, so setting numberOfThreads to 0 reads
     * "numberOfThreads must be greater than zero, '0' given". Numbers are formatted for the
     * locale, so -1500 may show as "-1,500".
     */
    static final String VALUE_OUT_OF_RANGE = "{0} must be greater than zero, ''{1}'' given";

    private boolean forceReplication = false;
    /**
     * Default batch size for migration; it must stay above zero, which
     * setObjectsLockedPerTransaction enforces.
     */
    private long objectsLockedPerTransaction = 1000;
    /**
     * Default of one migration thread; setNumberOfThreads keeps it above zero.
     */
    private long numberOfThreads = 1;
    private Partition.Properties.ForeignAudit foreignAudit = Partition.Properties.ForeignAudit.VERIFY_NODE_LIST;
    private Partition.Properties.ReplicaAudit replicaAudit = Partition.Properties.ReplicaAudit.WAIT_ACTIVE;
    private PartitionManager.DisableAction disableAction = PartitionManager.DisableAction.LEAVE_CLUSTER_FORCE;
    private PartitionManager.EnableAction enableAction = PartitionManager.EnableAction.JOIN_CLUSTER;
    private Partition.Properties.RemoteEnableAction remoteEnableAction =
        Partition.Properties.RemoteEnableAction.LEAVE_DISABLED;

    public boolean getForceReplication()
    {
        return forceReplication;
    }

    public void setForceReplication(boolean forceReplication)
    {
        this.forceReplication = forceReplication;
    }

    public long getObjectsLockedPerTransaction()
    {
        return objectsLockedPerTransaction;
    }

    /**
     * @param objectsLockedPerTransaction objects moved per transaction during migration
     * @throws HighAvailabilityException if not greater than zero
     */
    public void setObjectsLockedPerTransaction(long objectsLockedPerTransaction) throws HighAvailabilityException
    {
        // The check runs before the assignment, so a rejected value never replaces the current
        // one. Zero is rejected as well as negatives.
        if (objectsLockedPerTransaction <= 0)
        {
            throw new HighAvailabilityException(MessageFormat.format(VALUE_OUT_OF_RANGE,
                "objectsLockedPerTransaction", objectsLockedPerTransaction));
        }
        this.objectsLockedPerTransaction = objectsLockedPerTransaction;
    }

    public long getNumberOfThreads()
    {
        return numberOfThreads;
    }

    /**
     * @param numberOfThreads threads used to move data during migration
     * @throws HighAvailabilityException if not greater than zero
     */
    public void setNumberOfThreads(long numberOfThreads) throws HighAvailabilityException
    {
        // Same rule as the batch size: 0 or -1 throws and leaves numberOfThreads unchanged.
        if (numberOfThreads <= 0)
        {
            throw new HighAvailabilityException(MessageFormat.format(VALUE_OUT_OF_RANGE,
                "numberOfThreads", numberOfThreads));
        }
        this.numberOfThreads = numberOfThreads;
    }

    public Partition.Properties.ForeignAudit getForeignAudit()
    {
        return foreignAudit;
    }

    public void setForeignAudit(Partition.Properties.ForeignAudit foreignAudit)
    {
        this.foreignAudit = foreignAudit;
    }

    public Partition.Properties.ReplicaAudit getReplicaAudit()
    {
        return replicaAudit;
    }

    public void setReplicaAudit(Partition.Properties.ReplicaAudit replicaAudit)
    {
        this.replicaAudit = replicaAudit;
    }

    public PartitionManager.DisableAction getDisableAction()
    {
        return disableAction;
    }

    public void setDisableAction(PartitionManager.DisableAction disableAction)
    {
        this.disableAction = disableAction;
    }

    public PartitionManager.EnableAction getEnableAction()
    {
        return enableAction;
    }

    public void setEnableAction(PartitionManager.EnableAction enableAction)
    {
        this.enableAction = enableAction;
    }

    public Partition.Properties.RemoteEnableAction getRemoteEnableAction()
    {
        return remoteEnableAction;
    }

    public void setRemoteEnableAction(Partition.Properties.RemoteEnableAction remoteEnableAction)
    {
        this.remoteEnableAction = remoteEnableAction;
    }

    @Override
    public String toString()
    {
        return "PartitionProperties [forceReplication=" + forceReplication + ", objectsLockedPerTransaction="
            + objectsLockedPerTransaction + ", numberOfThreads=" + numberOfThreads + ", foreignAudit=" + foreignAudit
            + ", replicaAudit=" + replicaAudit + ", disableAction=" + disableAction + ", enableAction="
            + enableAction + ", remoteEnableAction=" + remoteEnableAction + "]";
    }
}
