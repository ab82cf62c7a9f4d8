/*
 * Stores each entry as a Node under a Key wrapper whose hashCode and equals call the Hasher,
 * backed by a plain HashMap. Lookups wrap the argument in a temporary Key. Stored Keys point at
 * their Node and read the current key from it, so rekeying through getEntry and setKey changes
 * what the stored Key compares by. The entry set iterates the Nodes themselves, so setValue on an
 * entry writes through to the map.
 */
package com.melnodor.sb.collections;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A hash map whose keys are compared with a {@link Hasher} instead of their own equals and
 * hashCode. Entries keep the key objects given, and can be rekeyed in place.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class HasherMap<K, V> extends AbstractMap<K, V> implements MutableEntryMap<K, V>, Serializable {
    private static final long serialVersionUID = 1L;

    // Declared raw, so it receives keys of any type, including null, exactly as callers pass them.
    private final Hasher hasher;
    private final HashMap<Key, Node<K, V>> table = new HashMap<Key, Node<K, V>>();

    public HasherMap(Hasher<?> hasher) {
        this.hasher = hasher;
    }

    /** A key as the hasher sees it. */
    private final class Key implements Serializable {
        private static final long serialVersionUID = 1L;
        final Object o;
        /**
         * Set only on stored keys; a probe key has no node and compares by o.
         */
        Node<?, ?> node;

        Key(Object o) {
            this.o = o;
        }

        private Object obj() {
            // Reading node.key keeps a stored key in step with setKey. The new key must hash and
            // compare the same as the old one, or HashMap would look in the wrong bucket.
            return node != null ? node.key : o;
        }

        @Override
        public int hashCode() {
            return hasher.hashCode(obj());
        }

        @Override
        public boolean equals(Object other) {
            // Both sides go through the hasher, so key equality in this map is decided entirely by
            // the hasher.
            return other instanceof HasherMap.Key && hasher.equals(obj(), ((Key) other).obj());
        }
    }

    private static final class Node<K, V> implements MutableEntryMap.Entry<K, V>, Serializable {
        private static final long serialVersionUID = 1L;
        K key;
        V value;

        Node(K key, V value) {
            this.key = key;
            this.value = value;
        }

        public K getKey() {
            return key;
        }

        public V getValue() {
            return value;
        }

        public V setValue(V v) {
            V old = value;
            value = v;
            return old;
        }

        public void setKey(K k) {
            key = k;
        }
    }

    @Override
    public V get(Object key) {
        Node<K, V> n = table.get(new Key(key));
        return n == null ? null : n.value;
    }

    @Override
    public boolean containsKey(Object key) {
        return table.containsKey(new Key(key));
    }

    @Override
    public V put(K key, V value) {
        // For a key that is already present only the value changes; the stored key object is kept.
        Node<K, V> n = table.get(new Key(key));
        if (n != null)
            return n.setValue(value);
        Node<K, V> added = new Node<K, V>(key, value);
        Key k = new Key(key);
        k.node = added;
        table.put(k, added);
        return null;
    }

    /** Adds the entry only when the key is absent; returns whether it was added. */
    public boolean putNew(K key, V value) {
        Key k = new Key(key);
        // Unlike put, this leaves the value of an existing entry unchanged.
        if (table.containsKey(k))
            return false;
        Node<K, V> added = new Node<K, V>(key, value);
        k.node = added;
        table.put(k, added);
        return true;
    }

    @Override
    public V remove(Object key) {
        // null means either that there was no entry or that the stored value was null.
        Node<K, V> n = table.remove(new Key(key));
        return n == null ? null : n.value;
    }

    public MutableEntryMap.Entry<K, V> getEntry(Object key) {
        // Returns the Node itself, so setValue and setKey act on the map directly.
        return table.get(new Key(key));
    }

    @Override
    public int size() {
        return table.size();
    }

    @Override
    public void clear() {
        table.clear();
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return new AbstractSet<Map.Entry<K, V>>() {
            @Override
            public Iterator<Map.Entry<K, V>> iterator() {
                // Iterates the Nodes, which are the entries themselves, so the iterator's remove
                // takes the entry out of the table.
                final Iterator<Node<K, V>> it = table.values().iterator();
                return new Iterator<Map.Entry<K, V>>() {
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    public Map.Entry<K, V> next() {
                        return it.next();
                    }

                    public void remove() {
                        it.remove();
                    }
                };
            }

            @Override
            public int size() {
                return table.size();
            }
        };
    }
}
