package com.tibco.ep.dtm.ha;

import com.lanbeto.platform.KeyComparisonOperator;
import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyFieldValueRangeList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.annotation.KeyList;
import com.lanbeto.platform.annotation.Managed;

/**
 * Managed Map.
 * A key value map implementation using object management.
 * So we can track the order in which keys are set.
 * Keys are unique for a map. If a key is added twice, it is updated.
 */

@Managed
@KeyList( keys = {
        @Key(name="ByKey", unique= true, fields = {"container", "name", "key"}),
        @Key(name="ByName", unique= false, ordered = true, fields = {"order", "container","name"})})

final class ManagedMap {
    /**
     * Container
     */
    private final String container;
    /**
     * Name
     */
    private final String name;
    /**
     * Key
     */
    private final String key;
    /**
     * Order
     */
    private final long order;
    /**
     * Value
     */
    private String value;

    /**
     * @return key
     */
    String
    getKey() {
        return key;
    }

    /**
     * @return value
     */
    String
    getValue() {
        return value;
    }

    /**
     * @return name
     */
    String
    getName() {
        return name;
    }

    /**
     * @return container
     */
    String
    getContainer() {
        return container;
    }

    /**
     * @return order
     */
    long
    getOrder() {
        return order;
    }

    /**
     * Constructor
     * @param container  container
     * @param name name
     * @param key key
     * @param order order
     */
    ManagedMap(@KeyField(fieldName = "container") String container,
               @KeyField(fieldName = "name") String name,
               @KeyField(fieldName = "key") String key,
               @KeyField(fieldName = "order") long order) {
        // Only value can change after construction. The other four fields make up the two keys.
        this.container = container;
        this.name = name;
        this.key = key;
        this.order = order;
    }


    /**
     * @param container container
     * @param name name
     * @param key key
     * @return managed map
     */
    static ManagedMap
    get(Object container, String name, String key) {
        KeyManager<ManagedMap> km = new KeyManager<>();
        KeyQuery<ManagedMap> keyQuery = km.createKeyQuery(ManagedMap.class, "ByKey");
        KeyFieldValueList keyFields = new KeyFieldValueList();
        // The container is matched by its object reference string, so any managed object can own
        // maps, and entries follow it only through that reference.
        keyFields.add("container", ManagedObject.objectToReference(container));
        keyFields.add("name", name);
        keyFields.add("key", key);
        keyQuery.defineQuery(keyFields);
        // Callers treat a null result as no entry for the key.
        return keyQuery.getSingleResult(LockMode.READLOCK);
    }

    /**
     *
     * @param container container
     * @param name name
     * @return maximum order for an item in this key.
     */
    static long getMaximumOrder(Object container, String name) {
        // Starting at -1 gives the first entry of an empty map order 0.
        long max = -1L;
        // This scans every entry of the map, so each getOrCreate costs one pass over the whole
        // map.
        for (ManagedMap m : getAll(container, name)) {
            if (m.order > max) {
                max = m.order;
            }
        }
        return max;
    }

    /**
     *
     * @param container container
     * @param name name
     * @param key key
     * @param value value
     * @return get or create a managed map value from key {@code key} in container {@code container} and name {@code name}
     */
    static ManagedMap getOrCreate(Object container, String name, String key, String value) {
        KeyFieldValueList additionalFields = new KeyFieldValueList();
        // The next order is worked out before the lookup but is used only when a new entry is
        // created. An existing entry keeps its order, and only its value is replaced. Example:
        // orders 0, 1 and 2 give a new key order 3. Deleting the entry with order 2 lets the next
        // key reuse 2, but gaps lower down are never refilled.
        additionalFields.add("order", getMaximumOrder(container, name) + 1L);
        KeyManager<ManagedMap> km = new KeyManager<>();
        KeyQuery<ManagedMap> keyQuery = km.createKeyQuery(ManagedMap.class, "ByKey");
        KeyFieldValueList keyFields = new KeyFieldValueList();
        keyFields.add("container", ManagedObject.objectToReference(container));
        keyFields.add("name", name);
        keyFields.add("key", key);
        keyQuery.defineQuery(keyFields);
        ManagedMap m = keyQuery.getOrCreateSingleResult(LockMode.WRITELOCK, additionalFields);
        // Setting the value after the lookup turns a repeated key into an update, not a duplicate.
        // The unique ByKey index allows only one entry per container, name and key.
        m.value = value;
        return m;
    }

    /**
     *
     * @param container container
     * @param name name
     * @return all values for {@code name} in container {@code container}
     */
    static Iterable<ManagedMap>
    getAll(Object container, String name) {
        KeyManager<ManagedMap> km = new KeyManager<>();
        KeyQuery<ManagedMap> keyQuery = km.createKeyQuery(ManagedMap.class, "ByName");
        KeyFieldValueRangeList keyFields = new KeyFieldValueRangeList();
        // ByName is ordered with order as its first field, so results come back by ascending
        // order, which is insertion order. An order of 0 or more covers every entry because orders
        // start at 0.
        keyFields.add("order", 0L, KeyComparisonOperator.GTE);
        keyFields.add("container", ManagedObject.objectToReference(container), KeyComparisonOperator.EQ);
        keyFields.add("name", name, KeyComparisonOperator.EQ);
        keyQuery.defineQuery(keyFields);
        return keyQuery.getResults(LockMode.READLOCK);
    }

    static String
    getAllAsString(Object container, String name) {
        String result = "";
        KeyManager<ManagedMap> km = new KeyManager<>();
        KeyQuery<ManagedMap> keyQuery = km.createKeyQuery(ManagedMap.class, "ByName");
        KeyFieldValueRangeList keyFields = new KeyFieldValueRangeList();
        keyFields.add("order", 0L, KeyComparisonOperator.GTE);
        keyFields.add("container", ManagedObject.objectToReference(container), KeyComparisonOperator.EQ);
        keyFields.add("name", name, KeyComparisonOperator.EQ);
        keyQuery.defineQuery(keyFields);
        for (ManagedMap m : keyQuery.getResults(LockMode.READLOCK)) {
            // Each entry is followed by a space, so a non-empty map never yields an empty string.
            result +=  "[" + m.getKey() +"," + m.getValue() + "] ";
        }
        return result;
    }

    static String
    getKeysAsString(Object container, String name) {
        String result = "";
        KeyManager<ManagedMap> km = new KeyManager<>();
        KeyQuery<ManagedMap> keyQuery = km.createKeyQuery(ManagedMap.class, "ByName");
        KeyFieldValueRangeList keyFields = new KeyFieldValueRangeList();
        keyFields.add("order", 0L, KeyComparisonOperator.GTE);
        keyFields.add("container", ManagedObject.objectToReference(container), KeyComparisonOperator.EQ);
        keyFields.add("name", name, KeyComparisonOperator.EQ);
        keyQuery.defineQuery(keyFields);
        for (ManagedMap m : keyQuery.getResults(LockMode.READLOCK)) {
            result +=  "[" + m.getKey() +"] ";
        }
        return result;
    }


    @Override
    public String toString() {
        return "ManagedMap [container=" + container + ", name=" + name + ", key=" + key
                + ", order=" + order + ", value=" + value + "]";
    }
}
