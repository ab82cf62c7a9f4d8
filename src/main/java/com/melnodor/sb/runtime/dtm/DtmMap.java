package com.melnodor.sb.runtime.dtm;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.annotation.ByReference;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A map backed by DTM */
public class DtmMap extends TransactionalMemory implements Map<TransactionalMemory, TransactionalMemory> {

    /** Get the value at this key */
    @Override public TransactionalMemory get(Object key) {
        if (!(key instanceof TransactionalMemory)) {
            throw new IllegalArgumentException("Key not a transactional memory object " + key.getClass().getName());
        }
        
        // A node is found by map path plus the key's hashCode, then by the equality of its key, so
        // unequal keys with equal hash codes keep nodes of their own.
        // This read takes no lock; put takes a write lock on the same node instead.
        Optional<Node> node = Node.getNode(getPath(), (TransactionalMemory)key, LockMode.NOLOCK);
        _LOGGER.debug("Get value {} at key {} from map {}", node.isPresent() ? node.get().getValue(m_valueClass) : "<no-value>", key, this);
        if (node.isPresent()) {
            return node.get().getValue(m_valueClass);
        }
        return null;
    }
    
    /** Remove this entry from the map */
    @Override public TransactionalMemory remove(Object key) {
        if (!(key instanceof TransactionalMemory)) {
            throw new IllegalArgumentException("Key not a transactional memory object " + key.getClass().getName());
        }
        
        Optional<Node> node = Node.getNode(getPath(), (TransactionalMemory)key, LockMode.NOLOCK);
        _LOGGER.debug("Removing value {} at key {} from map {}", node.isPresent() ? node.get().getValue(m_valueClass) : "<no-value>", key, this);
        
        if (!node.isPresent()) {
            return null;
        }

        TransactionalMemory value = node.get().getValue(m_valueClass);
        // Only the node is removed, and only when this node is active for the node's partition or
        // the node is unpartitioned. The key and value objects are left alive.
        delete(node.get());
        return value;
    }

    /** Put this value on the corresponding key */
    @Override public TransactionalMemory put(TransactionalMemory key, TransactionalMemory value) {
        // The write lock covers both reading the previous value and replacing it.
        Optional<Node> node = Node.getNode(getPath(), key, LockMode.WRITELOCK);
        TransactionalMemory previous = (node.isPresent()) ? node.get().getValue(m_valueClass) : null;
        _LOGGER.debug("Putting value {} at key {} from map {}, previous value is {}", value, key, this, previous);
        
        // A new node is placed in the key's partition, so key, value and map must share one
        // partition. These asserts run only when the node is created, not when an existing node is
        // overwritten.
        if (!node.isPresent()) {
            assert key.partition.equals(value.partition) : key + ":" + value;
            assert getPartition().equals(key.partition) : this + ":" + key;
            node = Optional.of(new Node(getPath(), key));
        } 
        // The node stores a reference string, not the value itself; getValue resolves it with
        // m_valueClass.
        node.get().setValue(value);
        return previous;
    }

    /** Return the size of the map */
    @Override public int size() { return Node.getSize(this); }
    /** True iff the map is empty */ 
    @Override public boolean isEmpty() { return Node.getSize(this) == 0; }

    /** Not supported */
    @Override public boolean containsKey(Object key) { throw new UnsupportedOperationException("containsKey not supported"); }
    /** Not supported */
    @Override public boolean containsValue(Object value) { throw new UnsupportedOperationException("containsValue not supported"); }
    /** Not supported */
    @Override public void putAll(Map<? extends TransactionalMemory, ? extends TransactionalMemory> m) { throw new UnsupportedOperationException("putAll not supported"); }
    /** Not supported */
    @Override public void clear() { throw new UnsupportedOperationException("clear not supported"); }
    /** Not supported */
    @Override public Set<Entry<TransactionalMemory, TransactionalMemory>> entrySet() { throw new UnsupportedOperationException("entrySet not supported"); }
    
    /** Get the keys */
    @Override public Set<TransactionalMemory> keySet() {
        // Both keySet and values build fresh collections, so changing them does not change the
        // map. The set relies on the keys' equals and hashCode.
        Set<TransactionalMemory> keys = new HashSet<>();
        for (Node n : Node.getNodes(this)) {
            keys.add(n.m_key);
        }
        return keys;
    }

    /** Get the values */
    @Override public Collection<TransactionalMemory> values() {
        Collection<TransactionalMemory> values = new ArrayList<>();
        for (Node n : Node.getNodes(this)) {
            values.add(n.getValue(m_valueClass));
        }
        return values;
    }

    /**
     * Get or create a map on this path
     * @param valueClass The type of the values in this class
     * @param path The path of this map
     * @param partition The partition name, or "__none_" if unpartitioned
     * @return A datamap instance
     */
    @SuppressWarnings("unchecked")
    public static DtmMap getOrCreate(final Class<?> valueClass, String path, String partition) {
        assert valueClass != null : path;

        // Look up an existing map at this path
        Optional<DtmMap> map = TransactionalMemory.<DtmMap>getMemory(DtmMap.class, path, LockMode.WRITELOCK);
        // An existing map is reused as is, and the partition argument is ignored.
        if (map.isPresent()) {
            // The value class is overwritten on every lookup, so the last caller's class decides
            // how stored references are resolved.
            map.get().m_valueClass = valueClass;
            return map.get();
        }
        return new DtmMap(valueClass, path, partition);
    }
    
    /** Delete all nodes in this map and then delete the map itself */
    public static void delete(DtmMap map) {
        // Nodes go first because they are found through the map's path. Keys and values stay
        // alive.
        Node.removeAllNodesForMap(map, false);
        TransactionalMemory.delete(map); 
    }

    /** Delete all keys and values in this map and then delete the map itself */
    public static void deleteAll(DtmMap map) {
        // Each key and value is deleted as well, subject to the same active-node check as the
        // nodes.
        Node.removeAllNodesForMap(map, true);
        TransactionalMemory.delete(map); 
    }

    /** Private cons-tor */
    private DtmMap(final Class<?> valueClass, String path, String partition) {
        super(path, partition);
        m_valueClass = valueClass;
    }
    
    /**
     * A non-unique key on m_mapPath lets all nodes of one map be found with a single query; one
     * on m_mapPath and m_hash, the nodes whose keys have one hash code.
     */
    @KeyList(keys = {
        @Key(name=_KEY_NAME, fields={_KEY_FIELD_NAME}, mutable=false, ordered=false, unique=false),
        @Key(name=_HASH_KEY_NAME, fields={_KEY_FIELD_NAME, _HASH_FIELD_NAME}, mutable=false, ordered=false, unique=false) })
    private static class Node extends TransactionalMemory {
        private String m_value;

        private final TransactionalMemory m_key;
        private final String m_mapPath;
        private final int m_hash;

        private Node(String mapPath, TransactionalMemory key) {
            // The node's own path is derived from the map path and the key object itself. The
            // node takes the key's partition.
            super(getNodeKey(mapPath, key), key.getPartition());
            m_mapPath = mapPath;
            m_key = key;
            m_hash = key.hashCode();
        }
        
        private static String getNodeKey(String mapPath, TransactionalMemory key) {
            return mapPath + ".node." + ManagedObject.objectToReference(key);
        }

        /** @return the node of the map whose key equals key */
        private static Optional<Node> getNode(String mapPath, TransactionalMemory key, LockMode lockMode) {
            KeyManager<Node> km = new KeyManager<>();
            KeyQuery<Node> kq = km.createKeyQuery(Node.class, _HASH_KEY_NAME);
            KeyFieldValueList kfvl = new KeyFieldValueList();
            kfvl.add(_KEY_FIELD_NAME, mapPath);
            kfvl.add(_HASH_FIELD_NAME, key.hashCode());
            kq.defineQuery(kfvl);

            for (Node n : kq.getResults(lockMode)) {
                if (n.m_key.equals(key)) {
                    return Optional.of(n);
                }
            }
            return Optional.empty();
        }
        
        private static void removeAllNodesForMap(DtmMap map, boolean deleteContents) {
            KeyManager<Node> km = new KeyManager<>();
            KeyQuery<Node> kq = km.createKeyQuery(Node.class, _KEY_NAME);
            KeyFieldValueList kfvl = new KeyFieldValueList();
            kfvl.add(_KEY_FIELD_NAME, map.getPath());
            kq.defineQuery(kfvl);

            for (Node n : kq.getResults(LockMode.WRITELOCK)) {
                if (deleteContents) {
                    delete(n.m_key);
                    delete(n.getValue(map.m_valueClass));
                }
                delete(n);
            }
        }

        private static Iterable<Node> getNodes(DtmMap map) {
            KeyManager<Node> km = new KeyManager<>();
            KeyQuery<Node> kq = km.createKeyQuery(Node.class, _KEY_NAME);
            KeyFieldValueList kfvl = new KeyFieldValueList();
            kfvl.add(_KEY_FIELD_NAME, map.getPath());
            kq.defineQuery(kfvl);

            // The result is read-locked; callers iterate it directly without copying.
            return kq.getResults(LockMode.READLOCK);
        }
        
        private static int getSize(DtmMap map) {
            KeyManager<Node> km = new KeyManager<>();
            KeyQuery<Node> kq = km.createKeyQuery(Node.class, _KEY_NAME);
            KeyFieldValueList kfvl = new KeyFieldValueList();
            kfvl.add(_KEY_FIELD_NAME, map.getPath());
            kq.defineQuery(kfvl);

            return kq.cardinality();
        }

        @SuppressWarnings("unchecked")
        private TransactionalMemory getValue(Class<?> valueClass) {
            assert valueClass != null : m_value;
            // The cast assumes valueClass names a TransactionalMemory type.
            return (TransactionalMemory) ManagedObject.referenceToObject(valueClass, m_value);
        }

        private void setValue(TransactionalMemory value) {
            m_value = ManagedObject.objectToReference(value);
        }
    }
    
    /**
     * The class is held by reference, not copied into managed memory.
     */
    @ByReference private Class<?> m_valueClass;

    private static final Logger _LOGGER = LoggerFactory.getLogger(DtmMap.class);
    private static final String _KEY_NAME = "ByMapPath";
    private static final String _KEY_FIELD_NAME = "m_mapPath";
    private static final String _HASH_KEY_NAME = "ByMapPathAndHash";
    private static final String _HASH_FIELD_NAME = "m_hash";
}
