package com.melnodor.sb.runtime.dtm;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.annotation.Managed;
import com.lanbeto.platform.highavailability.Partition;
import com.lanbeto.platform.highavailability.PartitionManager;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Paths are unique only per node and engine, so lookups see only objects created under this node
 * and engine name.
 */
@Managed 
@Key(name = "ByPath", 
     fields = { "primaryNode", "engine", "path" }, 
     mutable = false, 
     ordered = false, 
     unique = true)
public class TransactionalMemory {
    public final String primaryNode;
    public final String engine;
    public final String path;

    /** The name of the DTM partition for this object, "__none_" if unpartitioned */
    public final String partition;

    protected TransactionalMemory(final String path, final String partition) {
        assert partition != null;
        assert path != null;
        // Node and engine names are read from system properties when the object is constructed.
        primaryNode = System.getProperty("com.lanbeto.platform.node.name");
        engine = System.getProperty("com.lanbeto.platform.engine.name");
        this.path = path;
        // An empty partition is stored as "__none_", the unpartitioned marker.
        this.partition = (partition.isEmpty()) ? "__none_" : partition;
    }
    
    // This key-field constructor is used for objects created through a key query. Null node or
    // engine names fall back to the system properties.
    @SuppressWarnings("unused")
    protected TransactionalMemory(@KeyField(fieldName = "primaryNode") String primaryNode, 
            @KeyField(fieldName = "engine") String engine,
            @KeyField(fieldName = "path") String path, 
            @KeyField(fieldName = "partition") String partition) {
        assert partition != null;
        assert path != null;
        this.primaryNode = (primaryNode == null) ? System.getProperty("com.lanbeto.platform.node.name") : primaryNode;
        this.engine = (engine == null) ? System.getProperty("com.lanbeto.platform.engine.name") : engine;
        this.path = path;
        this.partition = (partition.isEmpty()) ? "__none_" : partition;
    }

    public static <T extends TransactionalMemory> Optional<T> getMemory(final Class<T> klass, final String path, final LockMode lockMode) {
        KeyQuery<T> kq = getKeyQuery(klass, path);
        // A missing object gives an empty Optional rather than null.
        return Optional.ofNullable(kq.getSingleResult(lockMode));
    }

    public static <T extends TransactionalMemory> T getOrCreateMemory(final Class<T> klass, final String path, final String partition) {
        KeyQuery<T> kq = getKeyQuery(klass, path);
        KeyFieldValueList additionalFields = new KeyFieldValueList();
        additionalFields.add("partition", partition);
        // The partition given here is used only when a new object is created; an existing object
        // keeps its own partition.
        return kq.getOrCreateSingleResult(LockMode.WRITELOCK, additionalFields);
    }

    /** Delete a transactional memory object residing on a partition which the current node is the primary for */
    public void delete() {
        delete(this);
    }
    
    /**
     * Delete a transactional memory object residing on a partition which the current node is the primary for
     * @param transactionalMemory The object to delete
     */
    public static void delete(final TransactionalMemory transactionalMemory) {
        // On a node that is not active for the object's partition, this call silently does
        // nothing.
        if (shouldDelete(transactionalMemory)) {
            _LOGGER.debug("Deleting {} {}", transactionalMemory.getClass().getCanonicalName(), ManagedObject.objectToReference(transactionalMemory));
            ManagedObject.delete(transactionalMemory);
        }
    }

    /**
     * @return {@code true} if and only if the current node is the active node of the partition
     * 		(or if the object is unpartitioned, in which case everything is "local")
     */
    public static boolean shouldDelete(final TransactionalMemory transactionalMemory) {
        // The object must not already be deleted.
        assert !ManagedObject.isEmpty(transactionalMemory) : transactionalMemory.getClass().getSimpleName() + " " + transactionalMemory;

        // If not partitioned, simply delete 
        if (transactionalMemory.partition.equals("__none_")) {
            return true;
        }

        // Otherwise, delete if we are the active node
        String thisNode = System.getProperty("com.lanbeto.platform.node.name");
        Partition partition = PartitionManager.getPartition(transactionalMemory.partition);
        // Returning false leaves the object for the partition's active node to delete.
        if (partition.getActiveNode().equals(thisNode)) {
            return true;
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return ManagedObject.objectToReference(this);
    }
    
    /** 
     * Get the path for this object 
     * @return the path
     */
    protected String getPath() {
        return path;
    }

    /**
     * Get the partition for this object
     * @return the partition name
     */
    protected String getPartition() {
        return partition;
    }

    /**
     * Get a KeyQuery, based on the node name and engine name as well as the provided path
     * @param <T> The managed type
     * @param klass The managed class to query
     * @param path The path to look up
     * @return The defined key query
     */
    private static <T> KeyQuery<T> getKeyQuery(final Class<T> klass, final String path) {
        KeyManager<T> km = new KeyManager<T>();
        KeyQuery<T> kq = km.createKeyQuery(klass, "ByPath");
        KeyFieldValueList fvl = new KeyFieldValueList();
        // The query is limited to the current node and engine, matching the ByPath key.
        fvl.add("primaryNode", System.getProperty("com.lanbeto.platform.node.name"));
        fvl.add("engine", System.getProperty("com.lanbeto.platform.engine.name"));
        fvl.add("path", path);
        kq.defineQuery(fvl);
        return kq;
    }
    
    private static final Logger _LOGGER = LoggerFactory.getLogger(TransactionalMemory.class);
}
