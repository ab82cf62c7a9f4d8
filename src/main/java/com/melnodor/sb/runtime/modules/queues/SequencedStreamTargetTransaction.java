/*
 * Makes enqueue transactional: each tuple enqueued inside a platform transaction is copied into a
 * holder kept in a static map under the transaction's identifier. The tuple reaches its queue
 * through doEnqueue only when the transaction commits, and on rollback the holder is dropped. When
 * the sequencer names a distribution policy, an HAQueue also writes a managed copy of each tuple
 * at enqueue and removes it in sendIntoDelegate, so that queued tuples can be enqueued again on
 * failover.
 */
package com.melnodor.sb.runtime.modules.queues;

import com.lanbeto.ktvm.transaction.DeadlockError;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.swbuiltin.TransactionNotifier;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.runtime.StreamTarget;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Path;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sequenced StreamTarget.
 *
 */
public class SequencedStreamTargetTransaction extends SequencedStreamTarget {
    private static final Logger logger = LoggerFactory.getLogger(SequencedStreamTargetTransaction.class);
    private final HAQueue m_haqueue;

    public SequencedStreamTargetTransaction(Path path,
            StreamTargetSequencer streamTargetSequencer,
            StreamTarget delegate,
            FieldTransformer fieldTransformer,
            int queueIndex) {
        super(path, streamTargetSequencer, delegate, fieldTransformer, queueIndex);
        // With no distribution policy name, tuples get no HA copies and only the transactional
        // staging applies.
        if (sequencer.DISTRIBUTION_POLICY_NAME != null) {
            m_haqueue = new HAQueue(this, path, sequencer.DISTRIBUTION_POLICY_NAME);
        } else {
            m_haqueue = null;
        }
    }

    private static class QueueEntry {
        SequencedStreamTargetTransaction m_queue;
        DataClassBase m_dc;
        QueueEntry(SequencedStreamTargetTransaction queue, DataClassBase dc) {
            m_queue = queue;
            m_dc = dc;
        }
    }

    /**
     * One holder collects every tuple staged by a single transaction, possibly across several
     * queues, in the order they were enqueued.
     */
    private static class QueueHolder {
        List<QueueEntry> m_entries;

        QueueHolder(SequencedStreamTargetTransaction queue, DataClassBase dc) {
            m_entries = new ArrayList<QueueEntry>();
            addEntry(queue, dc);
        }

        void addEntry(SequencedStreamTargetTransaction queue, DataClassBase dc) {
            // Create a tuple copy based on the queue associated with the
            // data class
            DataClassBase copyDC = queue.newDataClass();
            // Because the staged tuple is a separate object built for the target queue, the caller
            // can reuse dc once enqueue returns.
            copyDC.assignThis(dc);
            m_entries.add(new QueueEntry(queue, copyDC));
        }

        @Override
        public String toString() {
            if (m_entries != null) {
                assert m_entries.size() > 0;
                // Names only the first entry's queue, even when the holder spans several queues.
                return m_entries.get(0).m_queue.path.toString();
            }
            return super.toString();
        }
    }

    /**
     * Shared by every instance and guarded by synchronizing on the map itself; an entry lives from
     * a transaction's first enqueue until its commit or rollback removes it.
     */
    static Map<String, QueueHolder> m_tranMap = new HashMap<String, QueueHolder>();

    static class QueueNotifier extends TransactionNotifier {

        @Override
        public void onCommit() {
            // Delivers staged tuples in the order they were enqueued; the map lock is released
            // before doEnqueue runs, so other transactions are not held up.
            String tranId = Transaction.getIdentifier().toString();
            QueueHolder qh = null;
            synchronized (m_tranMap) {
                qh = m_tranMap.remove(tranId);
            }
            logger.debug("committing transaction {} for queue {}", tranId, qh);
            assert qh != null;
            for (QueueEntry qe: qh.m_entries) {
                qe.m_queue.doEnqueue(qe.m_dc);
            }
        }

        @Override
        public void onRollback() {
            String tranId = Transaction.getIdentifier().toString();
            logger.debug("aborting transaction {}", tranId);
            synchronized (m_tranMap) {
                m_tranMap.remove(tranId);
            }
        }
    }

    @Override
    public void enqueue(DataClassBase dc) throws EvalException {
        // The limit applies only when MAX_TUPLE_COUNT is positive; once the queued count exceeds
        // it, the enqueue fails with a DeadlockError instead of queuing.
        if (sequencer.MAX_TUPLE_COUNT > 0 && getQueuedCount() > sequencer.MAX_TUPLE_COUNT) {
            String msg = String.format("Maximum number of tuples %d for queue %s has been exceeded",
                                       sequencer.MAX_TUPLE_COUNT,
                                       path);
            logger.warn(msg);

            throw new DeadlockError(msg);
        }

        // The HA copy is written before staging, so a staged tuple already has its stored copy by
        // the time it is delivered and deleted.
        if (null != m_haqueue) {
            m_haqueue.createManagedInstance(dc);
        }
        transactionalEnqueue(dc);
    }

    void transactionalEnqueue(final DataClassBase dc) {
        // The first enqueue of a transaction creates its holder and one QueueNotifier; later
        // enqueues in that transaction only append to the holder.
        String tranId = Transaction.getIdentifier().toString();
        // multiple threads may be simultaneously enqueuing
        synchronized (m_tranMap) {
            QueueHolder qh = m_tranMap.get(tranId);
            if (qh != null) {
                logger.debug("transaction {}: enqueue tuple on existing queue holder {}", tranId, path);
                qh.addEntry(this, dc);
            } else {
                logger.debug("transaction {}: enqueue tuple on new queue holder {}", tranId, path);
                m_tranMap.put(tranId, new QueueHolder(this, dc));
                new QueueNotifier();
            }
        }
    }

    /**
     * Removes the stored HA copy of the tuple, if any, before delivering
     * the tuple to the delegate.
     */
    @Override
    public void sendIntoDelegate(DataClassBase dc) throws EvalException {
        // Matching works by serializing dc again, so the delivered tuple must produce the same
        // bytes that were stored at enqueue.
        if (null != m_haqueue) {
            m_haqueue.deleteManagedInstance(dc);
        }
        super.sendIntoDelegate(dc);
    }

    @Override
    public final boolean isTransactional() {
        return true;
    }
}
