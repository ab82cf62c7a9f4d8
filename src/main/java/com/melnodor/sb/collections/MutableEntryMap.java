/*
 * Lets callers reach the entry for a key and replace the entry's key object in place.
 */
package com.melnodor.sb.collections;

import java.util.Map;

/**
 * A map whose entries can be fetched and rekeyed in place (to a key equal to the old one).
 */
public interface MutableEntryMap<K, V> extends Map<K, V> {

    /** An entry whose key can be replaced by an equal key. */
    interface Entry<K, V> extends Map.Entry<K, V> {
        /**
         * The new key must equal the old one, because the entry stays where it is stored.
         */
        void setKey(K key);
    }

    /** The entry of the key, or null. */
    Entry<K, V> getEntry(Object key);
}
