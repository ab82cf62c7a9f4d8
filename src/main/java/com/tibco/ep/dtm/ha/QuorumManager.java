/*
 * Tracks which member nodes of one availability zone are up and how many votes each carries, and
 * deactivates the zone's partitions when the active votes fall short of quorum. activate replaces
 * any existing manager and its notifiers with a fresh one, creates the configured quorum
 * notifiers, marks it Active and runs a first check. deactivate removes the manager's per-node
 * records and then the manager. Node events reach active and unavailable, which update the
 * matching NodeStatus record and schedule checkQuorum. checkQuorum sums votes over this manager's
 * records; lostQuorum makes each loss and recovery notify the notifiers once.
 */
package com.tibco.ep.dtm.ha;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.annotation.Asynchronous;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyList;
import com.lanbeto.platform.annotation.Managed;
import com.lanbeto.platform.highavailability.NodeNotifier;
import com.tibco.ep.dtm.ha.notifiers.QuorumNotifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Has an instance per availability zone whose job it is to ensure
 * quorum is attained otherwise deactivate the availability zone.
 */
@Managed
@Key(name = "ByAvailabilityZone",
     unique = true,
     ordered = false,
     fields = {"availabilityZone" })
public class QuorumManager extends NodeNotifier
{
    // One managed record per node per manager; ByNode fetches a single node's record, while
    // ByNotifier lists every record of one manager for vote counting and cleanup.
    @Managed
    @KeyList(keys = {
        @Key(name = "ByNode",
             unique = true,
             ordered = false,
             fields = { "name", "notifier" }),
        @Key(name = "ByNotifier",
             unique = false,
             ordered = false,
             fields = { "notifier" })
    })
    static class NodeStatus
    {
        // Records start inactive with one vote; the QuorumManager constructor then overwrites the
        // count with the zone's configured votes for that node.
        NodeStatus(String name, QuorumManager notifier)
        {
            this.name = name;
            this.notifier = notifier;
            this.active = false;
            this.voteCount = 1;
        }

        final String name;

        final QuorumManager notifier;

        boolean active;

        // Weight added to the total for every record and to the active count only while active is
        // true.
        long voteCount;
    }

    private final static Logger logger = LoggerFactory.getLogger(
                                                    QuorumManager.class);
    private final AvailabilityZone availabilityZone;

    // Set once a shortfall has been handled, whether partitions were deactivated or a notifier
    // vetoed it, so later failing checks do nothing until a passing check clears it and calls the
    // activate notifiers.
    private boolean lostQuorum;

    // Reported by getStatus; stays null until reset, and checkQuorum skips failure handling while
    // it is null.
    private String state;

    private static final String STATE_ACTIVE = "Active";

    private static final String STATE_DISABLED = "Disabled";

    private static final String STATE_NOT_ENABLED = "Not Enabled";

    // Seeds a vote record for every node in the zone, keyed to this manager; only the local node
    // starts active, and the others become active through later active() events.
    QuorumManager(AvailabilityZone availabilityZone)
    {
        final String localNode =
            System.getProperty("com.lanbeto.platform.node.name");

        this.availabilityZone = availabilityZone;
        this.state = null;
        this.lostQuorum = false;

        // Create the initial vote database for all nodes in the zone,
        // setting each node's vote count and marking the local node active
        for (String nodeName : availabilityZone.getNodes())
        {
            NodeStatus ns = getNode(nodeName);
            ns.voteCount = availabilityZone.getNodeVotes(nodeName);
            if (localNode.equals(nodeName))
            {
                ns.active = true;
            }
        }
    }

    @Override
    public void active(String remoteNode)
    {
        // Events for nodes outside the zone are dropped, so they never create records or change
        // the vote totals.
        if (!isZoneNode(remoteNode))
        {
            return;
        }
        NodeStatus ns = getNode(remoteNode);
        ns.active = true;
        // Without a zone the record is still updated, but nothing is logged and no check is
        // scheduled.
        if (availabilityZone != null)
        {
            logger.warn("Availability zone {}: node {} ACTIVE",
                    availabilityZone.getName(),
                    remoteNode);
            asyncCheckQuorum();
        }
    }

    // Mirror of active(): clears the node's flag and, for a zone member, schedules a quorum check
    // that may now find a shortfall.
    @Override
    public void unavailable(String remoteNode)
    {
        if (!isZoneNode(remoteNode))
        {
            return;
        }
        NodeStatus ns = getNode(remoteNode);
        ns.active = false;
        if (availabilityZone != null)
        {
            logger.warn("Availability zone {}: node {} UNAVAILABLE",
                    availabilityZone.getName(),
                    remoteNode);
            asyncCheckQuorum();
        }
    }

    /**
     * According to the current quorum manager's state, return a String which
     * will be reported in the availability zone's status.
     */
    public static String getStatus(AvailabilityZone availabilityZone)
    {
        // A missing manager (never activated, already deactivated, or the local node is outside
        // the zone) is reported as Not Enabled.
        QuorumManager qm = findQuorum(availabilityZone, LockMode.READLOCK);
        return qm != null ? qm.state : STATE_NOT_ENABLED;
    }

    static void activate(AvailabilityZone availabilityZone)
    {
        // Managers are created only on nodes that are zone members; on other nodes activation is
        // skipped and getStatus reports Not Enabled.
        if (localNodeInZone(availabilityZone))
        {
            logger.debug("Activating quorum manager for {}",
                    availabilityZone.getName());
            // A write lock is taken because an existing manager is deleted, with the zone's
            // notifiers, before the new one is created; this keeps the unique ByAvailabilityZone
            // key at one manager per zone.
            QuorumManager qm = findQuorum(availabilityZone, LockMode.WRITELOCK);
            if (qm != null)
            {
                QuorumNotifier.deleteNotifier(availabilityZone.getName());
                ManagedObject.delete(qm);
            }
            qm = new QuorumManager(availabilityZone);

            try
            {
                // Each notifier class is created on its own, so a RuntimeException from one is
                // logged and the remaining classes are still created.
                if (availabilityZone.getDataDistributionPolicy()
                        .getQuorumNotifierClassNames() != null
                        && availabilityZone.getDataDistributionPolicy()
                                .getQuorumNotifierClassNames().length > 0)
                {
                    for (String className : availabilityZone.getDataDistributionPolicy()
                            .getQuorumNotifierClassNames())
                    {
                        try
                        {
                            QuorumNotifier.createNotifier(className,
                                                availabilityZone.getName());
                        }
                        catch (RuntimeException ex)
                        {
                            logger.warn("Availability zone {}: quorum notifier {} not created: {}",
                                    availabilityZone.getName(), className, ex.getMessage());
                        }
                    }
                }
            }

            // A notifier failure must not stop the quorum manager from
            // being activated below.
            catch (HighAvailabilityException ex) {}
            // reset must precede checkQuorum: it sets state to Active, which enables failure
            // handling, so a zone already short of votes is deactivated right at activation.
            qm.reset();
            qm.checkQuorum();
        }
        else
        {
            logger.info("Skipping activation of quorum manager for {}, local node is not in availability zone",
                                    availabilityZone.getName());
        }
    }

    static void deactivate(AvailabilityZone availabilityZone)
    {
        if (localNodeInZone(availabilityZone))
        {
            logger.debug("Deactivating quorum manager for {}",
                    availabilityZone.getName());
            // Node records are found through this manager, so they are removed before the manager
            // itself is deleted.
            QuorumManager qm = findQuorum(availabilityZone, LockMode.WRITELOCK);
            if (qm != null)
            {
                // Clean up any node status objects
                qm.cleanNodeStatus();
                try
                {
                    if (availabilityZone.getDataDistributionPolicy()
                            .getQuorumNotifierClassNames() != null
                            && availabilityZone.getDataDistributionPolicy()
                                    .getQuorumNotifierClassNames().length > 0)
                    {
                        for (String className : availabilityZone.getDataDistributionPolicy()
                                .getQuorumNotifierClassNames())
                        {
                            QuorumNotifier.deleteNotifier(availabilityZone.getName());
                        }
                    }
                }

                // A notifier failure must not stop the quorum manager from
                // being deleted below.
                catch (HighAvailabilityException ex) {}
                ManagedObject.delete(qm);

            }
        }
        else
        {
            logger.info("Skipping deactivate of quorum manager for {}, local node is not in availability zone",
                                availabilityZone.getName());
        }
    }

    /**
     * If the local node is not in the availability zone, a
     * quorum manager should not be created for the availability zone. 
     * @param availabilityZone availability zone to check
     * @return True if the quorum manager should be activated
     */
    private static boolean localNodeInZone(AvailabilityZone availabilityZone)
    {
        // If the node-name property is unset, no name equals it and the method returns false.
        final String localNode = System.getProperty("com.lanbeto.platform.node.name");
        for (String nodeName : availabilityZone.getNodes())
        {
            if (nodeName.equals(localNode))
            {
                return true;
            }
        }
        return false;
    }

    // ByAvailabilityZone is unique, so at most one manager matches; callers treat a null result as
    // no manager for the zone.
    private static QuorumManager findQuorum(
                                     AvailabilityZone availabilityZone,
                                     LockMode lockMode)
    {
        KeyManager<QuorumManager> km = new KeyManager<QuorumManager>();

        KeyQuery<QuorumManager> keyQuery =
            km.createKeyQuery(QuorumManager.class, "ByAvailabilityZone");
        KeyFieldValueList keyFields = new KeyFieldValueList();
        keyFields.add("availabilityZone", availabilityZone);
        keyQuery.defineQuery(keyFields);
        return keyQuery.getSingleResult(lockMode);
    }

    // Both the node name and this manager form the key, so two managers keep separate records for
    // the same node.
    private NodeStatus getNode(String remoteNode)
    {
        KeyManager<NodeStatus> km = new KeyManager<NodeStatus>();

        KeyQuery<NodeStatus> keyQuery =
            km.createKeyQuery(NodeStatus.class, "ByNode");
        KeyFieldValueList keyFields = new KeyFieldValueList();
        keyFields.add("name", remoteNode);
        keyFields.add("notifier", this);
        keyQuery.defineQuery(keyFields);
        // This creates a status record keyed by this node name and this manager if none exists.
        // active() and unavailable() call it only for names in the zone's node list.
        return keyQuery.getOrCreateSingleResult(LockMode.WRITELOCK, null);
    }

    private boolean isZoneNode(String remoteNode)
    {
        // With no zone every node is treated as a member.
        if (availabilityZone == null)
        {
            return true;
        }
        for (String nodeName : availabilityZone.getNodes())
        {
            if (nodeName.equals(remoteNode))
            {
                return true;
            }
        }
        return false;
    }

    private void reset()
    {
        lostQuorum = false;
        state = STATE_ACTIVE;
    }

    // Thin wrapper carrying the platform's @Asynchronous annotation; activate calls checkQuorum
    // directly instead.
    @Asynchronous
    private void asyncCheckQuorum()
    {
        checkQuorum();
    }

    private void checkQuorum()
    {
        long totalCount = 0;
        long activeCount = 0;
        KeyManager<NodeStatus> km = new KeyManager<NodeStatus>();

        KeyQuery<NodeStatus> keyQuery =
            km.createKeyQuery(NodeStatus.class, "ByNotifier");
        KeyFieldValueList keyFields = new KeyFieldValueList();
        keyFields.add("notifier", this);
        keyQuery.defineQuery(keyFields);

        // Sums votes over this manager's records. Example: votes 2, 1 and 1 with the two-vote node
        // and one one-vote node active give totalCount 4 and activeCount 3.
        for (NodeStatus ns : keyQuery.getResults(LockMode.READLOCK))
        {
            totalCount += ns.voteCount;
            if (ns.active)
            {
                activeCount += ns.voteCount;
            }
        }

        // Determine if there are enough active nodes to meet quorum. If there
        // are not, deactivate the partitions. If there are, make sure
        // the zone is active again.
        StringBuilder reason = new StringBuilder();

        // A positive percentage takes precedence over the minimum count; the assert states that
        // both are not configured together.
        if (availabilityZone.getPercentageOfVotes() > 0)
        {
            assert availabilityZone.getMinimumNumberOfVotes() == 0;
            // Integer division rounds the percentage down: 3 active of 4 gives 75, which passes a
            // 75 setting and fails 76; 2 of 3 gives 66, which fails 67.
            long activeRatio = (activeCount * 100) / totalCount;
            if (activeRatio >= availabilityZone.getPercentageOfVotes())
            {
                // A passing check changes nothing unless a loss was recorded; only then are the
                // activate notifiers called and state restored to Active.
                if (lostQuorum)
                {
                    // Notify the application that we are activating
                    invokeActivateNotifier();
                    state = STATE_ACTIVE;
                    lostQuorum = false;
                }
                return;
            }

            reason.append("Number of nodes ");
            reason.append(activeCount);
            reason.append("/");
            reason.append(totalCount);
            reason.append(" is below the percentage ");
            reason.append(availabilityZone.getPercentageOfVotes());
        }
        else
        {
            // Minimum mode compares raw active votes: with a minimum of 3, activeCount 3 passes
            // and 2 fails.
            if (availabilityZone.getMinimumNumberOfVotes() <= activeCount)
            {
                if (lostQuorum)
                {
                    // Notify the application that we are activating
                    invokeActivateNotifier();
                    lostQuorum = false;
                    state = STATE_ACTIVE;
                }
                return;
            }

            reason.append("Number of remote nodes ");
            reason.append(activeCount);
            reason.append(" is below the minimum number ");
            reason.append(availabilityZone.getMinimumNumberOfVotes());
        }

        reason.append(" configured for availability zone ");
        reason.append(availabilityZone.getName());

        // Failure handling runs once per loss: it is skipped when the loss was already handled or
        // when the manager has not been reset.
        if (!lostQuorum && state != null)
        {
            // Notify the application that we are going to deactivate the
            // partitions so that it can ask that we should not. We only
            // deactivate the partitions if the application says that we can
            if (invokePreDeactivateNotifier(reason.toString()))
            {
                // Once notifiers agree, state becomes Disabled before the partitions are
                // deactivated, and it stays Disabled even if deactivation throws.
                logger.warn("quorum failure: {}", reason);
                state = STATE_DISABLED;
                try
                {
                    availabilityZone.deactivatePartitions();
                }
                catch (HighAvailabilityException e)
                {
                    logger.warn("Deactivation of partitions failed: {}",
                                    e.getMessage());
                }
                // Notify the application that the partitions were deactivated
                invokePostDeactivateNotifier();
            }
            else
            {
                // The application does not want the partitions deactivated
                logger.debug("Application rejected quorum failure: {}",
                             reason);
            }
            // Set even after a veto, so the same shortfall is not offered to the notifiers again
            // until quorum returns; after a veto state stays Active.
            lostQuorum = true;
        }
    }

    // Every notifier is asked, even after one refuses; a single false vetoes the deactivation, and
    // with no notifiers the answer is true.
    private boolean invokePreDeactivateNotifier(String reason)
    {
        boolean deactivate = true;
        for (QuorumNotifier qn : QuorumNotifier.getNotifier(
                availabilityZone.getName(),
                LockMode.READLOCK))
        {
            if (qn != null)
            {
                if (!qn.preDeactivate(reason))
                {
                    deactivate = false;
                }
            }
        }
        return deactivate;
    }

    // Called only after a pre-deactivate round that every notifier accepted, whether the partition
    // deactivation succeeded or failed.
    private void invokePostDeactivateNotifier()
    {
        for (QuorumNotifier qn : QuorumNotifier.getNotifier(
                availabilityZone.getName(),
                LockMode.READLOCK))
        {
            if (qn != null)
            {
                qn.postDeactivate();
            }
        }
    }

    // Called only when quorum returns after a recorded loss, just before state goes back to
    // Active.
    private void invokeActivateNotifier()
    {
        for (QuorumNotifier qn : QuorumNotifier.getNotifier(
                availabilityZone.getName(),
                LockMode.READLOCK))
        {
            if (qn != null)
            {
                qn.activate();
            }
        }
    }

    // Records are fetched with a write lock because each one is deleted; records keyed to other
    // managers are left alone.
    private void cleanNodeStatus()
    {
        KeyManager<NodeStatus> km = new KeyManager<NodeStatus>();

        KeyQuery<NodeStatus> keyQuery =
            km.createKeyQuery(NodeStatus.class, "ByNotifier");
        KeyFieldValueList keyFields = new KeyFieldValueList();
        keyFields.add("notifier", this);
        keyQuery.defineQuery(keyFields);

        for (NodeStatus ns : keyQuery.getResults(LockMode.WRITELOCK))
        {
            ManagedObject.delete(ns);
        }
    }
}
