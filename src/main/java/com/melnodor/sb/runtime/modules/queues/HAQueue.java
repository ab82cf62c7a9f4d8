/*
 * Keeps a durable copy of each queued tuple as a managed platform object, so that a node taking
 * over a partition can rebuild the queue. The constructor defines a managed type for the queue's
 * path, maps that type onto the configured data distribution policy, and installs a partition
 * notifier. createManagedInstance stores a tuple's serialized bytes together with the path.
 * deleteManagedInstance finds and removes one object with the same path and bytes. On failover the
 * notifier reads every local object of the type and hands each decoded tuple back to the owning
 * queue through transactionalEnqueue.
 */
package com.melnodor.sb.runtime.modules.queues;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.NativeRuntime;
import com.lanbeto.platform.QueryScope;
import com.lanbeto.platform.annotation.ByReference;
import com.lanbeto.platform.highavailability.Partition;
import com.lanbeto.platform.highavailability.PartitionManager;
import com.lanbeto.platform.highavailability.PartitionNotifier;
import com.lanbeto.platform.swbuiltin.TransactionNotifier;
import com.lanbeto.platform.typedescriptor.FieldDescriptor;
import com.lanbeto.platform.typedescriptor.KeyDescriptor;
import com.lanbeto.platform.typedescriptor.TypeDescriptor;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.ByteArrayUtils;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.Path;
import com.tibco.ep.dtm.ha.AvailabilityZone;
import com.tibco.ep.dtm.ha.DataDistributionPolicy;
import com.tibco.ep.dtm.ha.HighAvailabilityException;

import java.nio.ByteOrder;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for implementing High-Availability Queues.
 * <pre>
 * Each queue is backed by a managed type whose name is derived from
 * the queue's path by replacing ':' characters with '_' characters and prepending
 * the string "queue_type_".
 *
 * the managed object is shaped as follows:
 *    fields: Operator-Path, byte[] tuple
 *    keys:   Operator-Path, tuple
 *
 * On failover, the local extent of the type is scanned and every stored
 * tuple is enqueued again.
 * </pre>
 */
class HAQueue {
    private static final Logger _LOGGER = LoggerFactory.getLogger(HAQueue.class);

    private static final String TYPE_KEY_NAME = "TupleKey";
    private static final String TYPE_PATH_FIELD = "m_path";
    private static final String TYPE_TUPLE_FIELD = "m_tuple";
    private static final String TYPE_STRING_SIGNATURE = "Ljava/lang/String;";
    private static final String TYPE_BYTE_ARRAY_SIGNATURE = "Lcom/melnodor/sb/ByteArrayView;";
    private static final int TYPE_BUFFER_SIZE = 1024;

    /**
     * These are the slot indexes used with setReference and getReference, and they match the order
     * in which createManagedType adds the fields, path first and tuple second.
     */
    private static final long TYPE_PATH_SLOT = 0;
    private static final long TYPE_TUPLE_SLOT = 1;

    private final SequencedStreamTargetTransaction m_target;
    private final String m_path;
    private final String m_type;
    private final String m_distributionPolicy;

    HAQueue(final SequencedStreamTargetTransaction target,
            final Path path,
            final String distributionPolicy) {

        m_target = target;
        m_path = path.toString();
        m_type = getTypeName(path.toString());
        m_distributionPolicy = distributionPolicy;

        // The type is defined first because the distribution mapper and the failover notifier both
        // refer to it by the name in m_type; a HighAvailabilityException in either later step is
        // caught, so construction still completes.
        createManagedType();
        configureDistribution();
        createPartitionNotifiers();
    }

    void createManagedInstance(final DataClassBase dc) throws EvalException {
        // Builds the object in three steps: allocate it for the queue's type, fill the path and
        // tuple slots, then complete it; the tuple is stored as exactly the serialized bytes that
        // deleteManagedInstance later searches for.
        final byte[] objRef = NativeRuntime.createSMObject(m_type);
        final byte[] tupleData = getSerializedData(dc);
        _LOGGER.debug("creating managed instance of type {} for tuple {}",
                      m_type,
                      hexDump(tupleData));
        NativeRuntime.setReference(m_path, objRef, TYPE_PATH_SLOT);
        NativeRuntime.setReference(tupleData, objRef, TYPE_TUPLE_SLOT);
        NativeRuntime.completeSMObject(objRef);
    }

    void deleteManagedInstance(final DataClassBase dc) throws EvalException {
        // Looks the object up by the non-unique TupleKey on path plus serialized bytes, so removal
        // works only if the tuple serializes to the same bytes it had when stored. If several
        // objects match, as two identical tuples would, only the first is deleted, giving one
        // delete per delivered tuple; with no match nothing happens.
        final KeyManager<ManagedObject> km = new KeyManager<ManagedObject>();
        final KeyQuery<ManagedObject> kq = km.createKeyQuery(m_type, TYPE_KEY_NAME);
        final KeyFieldValueList fvl = new KeyFieldValueList();
        final byte[] tupleData = getSerializedData(dc);

        fvl.add(TYPE_PATH_FIELD, m_path);
        fvl.add(TYPE_TUPLE_FIELD, tupleData);
        kq.defineQuery(fvl);
        final Iterator<ManagedObject> iterator = kq.getResults(LockMode.WRITELOCK).iterator();
        if (iterator.hasNext()) {
            final ManagedObject obj = iterator.next();
            final byte[] objRef = ManagedObject.getObjectReference(obj);
            _LOGGER.debug("deleting managed instance of type {} for tuple {}",
                          m_type,
                          hexDump((byte[])NativeRuntime.getReference(objRef, TYPE_TUPLE_SLOT)));
            NativeRuntime.deleteSMObject(objRef);
        }
    }

    private byte[] getSerializedData(final DataClassBase dc) throws EvalException {
        // Serializes into a buffer that starts at 1024 bytes and uses the platform's native byte
        // order; the returned copy is what both the stored slot and the key lookup use.
        final ByteOrderedDataOutput tupleBuffer =
                new ByteOrderedDataOutput(TYPE_BUFFER_SIZE, ByteOrder.nativeOrder());
        dc.serializeToBytes(tupleBuffer, 0);
        return tupleBuffer.getExactBufferCopy();
    }

    private void createManagedType() {
        _LOGGER.debug("creating managed type {}", m_type);

        final TypeDescriptor td = new TypeDescriptor(m_type, ManagedObject.class.getName());

        td.addField(new FieldDescriptor(TYPE_PATH_FIELD, TYPE_STRING_SIGNATURE));
        td.addField(new FieldDescriptor(TYPE_TUPLE_FIELD, TYPE_BYTE_ARRAY_SIGNATURE));

        final KeyDescriptor kd = new KeyDescriptor(TYPE_KEY_NAME);
        // Non-unique so that identical tuples on one queue each get their own object; no code here
        // changes an object's path or bytes after creation.
        kd.m_isUnique = false;
        kd.m_isOrdered = true;
        kd.m_isMutable = false;
        kd.addField(td, TYPE_PATH_FIELD);
        kd.addField(td, TYPE_TUPLE_FIELD);
        td.addKey(kd);

        TypeDescriptor.createTypeDescriptor(td, false);

        // The instance is not kept; its onRollback removes this type again by name.
        new Compensation(td.getName());
    }

    private void configureDistribution() {
        _LOGGER.debug("configuring distribution policy {} for queue {}", m_distributionPolicy, m_path);
        try {
            // Spreads objects of this type across the policy's partitions with a round-robin
            // mapper, then registers the policy with each of its availability zones; a
            // HighAvailabilityException is only logged as a warning.
            final DataDistributionPolicy policy = DataDistributionPolicy.get(m_distributionPolicy);
            policy.createRoundRobinMapper(m_type);

            for (final AvailabilityZone availabilityZone : policy.getAvailabilityZones()) {
                availabilityZone.registerDataDistributionPolicy(policy);
            }
        } catch (final HighAvailabilityException e) {
            _LOGGER.warn("Cannot generate data distribution policy {}: {}",
                             m_path,
                             e.getMessage());
        }
    }

    /* nested class copying queue data upon failover */
    static class QueuePartitionNotifier extends PartitionNotifier {
        /**
         * Node name of this JVM, read once from a system property and compared with a partition's
         * new active node.
         */
        private static final String LOCAL_NODE =
                System.getProperty("com.lanbeto.platform.node.name");

        private final String m_type;
        @ByReference private final SequencedStreamTargetTransaction m_target;

        QueuePartitionNotifier(final String type, final SequencedStreamTargetTransaction target) {
            super();
            m_type = type;
            m_target = target;
        }

        @Override
        public void stateChange(final Partition oldPartition, final Partition newPartition) {
            // Acts only on a move from MIGRATING to ACTIVE where this node is the new active node;
            // any other transition, or a takeover by another node, is ignored.
            if (oldPartition.getCurrentState() == Partition.State.MIGRATING &&
                newPartition.getCurrentState() == Partition.State.ACTIVE &&
                LOCAL_NODE.equals(newPartition.getActiveNode())) {
                _LOGGER.info("Processing failover for partition {}", newPartition.getName());
                // Scans only objects stored on this node, under read locks, and leaves them in
                // place; each one is deleted later when its tuple reaches the delegate. Tuples go
                // through transactionalEnqueue rather than enqueue, so no second managed object is
                // written and the tuple-count limit is not checked.
                for (final ManagedObject obj :
                    NativeRuntime.extent(m_type, QueryScope.QUERY_LOCAL, LockMode.READLOCK)) {
                    final byte[] objRef = ManagedObject.getObjectReference(obj);
                    final byte[] tupleData = (byte[])NativeRuntime.getReference(objRef, TYPE_TUPLE_SLOT);
                    _LOGGER.debug("extracted tuple {}", hexDump(tupleData));
                    final DataClassBase dc = m_target.newDataClass();
                    try {
                        dc.populateFromBytes(tupleData,
                                             ByteArrayUtils.get(),
                                             0,
                                             RuntimeEnv.DEFAULT_STATIC);
                        m_target.transactionalEnqueue(dc);
                    } catch (final StreamBaseException ex) {
                        _LOGGER.warn("Could not deserialize tuple", ex);
                    }
                }
            }
        }
    };

    /* install one shared notifier on every partition of the distribution policy */
    private void createPartitionNotifiers() {
        // One notifier is created lazily, only once a first partition name is seen, and that same
        // instance is set on every partition of the policy.
        QueuePartitionNotifier notifier = null;
        try {
            for (final String partName : DataDistributionPolicy.get(m_distributionPolicy).getPartitions()) {
                if (null == notifier) {
                    notifier = new QueuePartitionNotifier(m_type, m_target);
                }
                _LOGGER.debug("installing notifier for partition {}", partName);
                final Partition partition = PartitionManager.getPartition(partName);
                partition.setNotifier(notifier);
            }
        } catch (final HighAvailabilityException e) {
            // logged below
        }

        // A null notifier means the policy listed no partitions or threw before the first one was
        // reached; either way no failover handling is installed.
        if (null == notifier) {
            _LOGGER.warn("No partitions found for {}", m_distributionPolicy);
        }
    }

    private String getTypeName(final String pathName) {
        // For example, the path a:b:c gives the type name queue_type_a_b_c.
        return "queue_type_" + pathName.replace(':', '_');
    }

    /**
     * Convert the given byte array to a string listing every byte in hexadecimal,
     * followed by the printable characters, with '.' for nonprintable bytes.
     * @param array the byte array to be mapped to String
     * @return the hexadecimal representation
     */
    private static String hexDump(final byte[] array) {
        // For the bytes 0x41 0x0a the result is [length=2: 0x41 0x0a: "A."].
        final StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append("length=");
        sb.append(String.valueOf(array.length));
        sb.append(":");
        for (int i = 0; i < array.length; ++i) {
            // %02x prints a negative byte as its unsigned value, so -1 shows as 0xff.
            sb.append(String.format(" 0x%02x", array[i]));
        }
        sb.append(": \"");
        for (int i = 0; i < array.length; ++i) {
            // Negative bytes, 128 to 255 unsigned, fail the first test and print as '.'.
            if (array[i] >= ' ' && array[i] < 127) {
                sb.append((char)(array[i] & 0xff));
            } else {
                sb.append('.');
            }
        }
        sb.append("\"]");
        return sb.toString();
    }

    /**
     * Rollback notifier that removes the type descriptor created for the queue
     * when the creating transaction aborts.
     */
    @SuppressWarnings("unused")
    private static final class Compensation extends TransactionNotifier {
        private final String m_name;

        /**
         * Constructor for the rollback notifier.
         * @param type the type name
         */
        public Compensation(final String type) {
            super();
            m_name = type;
        }

        /**
         * When a transaction aborts, the type definition created in the
         * transaction is removed.
         */
        @Override
        public void onRollback() {
            // Assumes the type still exists when the rollback runs.
            final TypeDescriptor td = TypeDescriptor.getType(m_name);
            assert td != null : m_name;
            _LOGGER.debug("Removing type descriptor for {}", td.getName());
            TypeDescriptor.removeType(td);
        }
    }
}
