/*
 * Platform node notifier that mirrors remote node state into ActiveNode records: active adds the
 * node's record and unavailable removes it. Only one instance is used, stored under the fixed name
 * held in key, which getOrCreate and delete share, so a second getOrCreate returns the same
 * notifier.
 */
package com.tibco.ep.dtm.ha.mappers;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyField;

@Key(
        name = "ByName",
        fields = { "name" },
        unique = true)
class NodeNotifier extends com.lanbeto.platform.highavailability.NodeNotifier {

    final String name;
    // Every lookup uses this constant, so only one notifier can exist under the unique ByName key.
    private final static String key = "Notifier";

    NodeNotifier(@KeyField(fieldName = "name") String name) {
        this.name = name;
    }

    static NodeNotifier getOrCreate() {
        KeyManager<NodeNotifier> keyManager = new KeyManager<NodeNotifier>();
        KeyQuery<NodeNotifier> keyQuery = keyManager.createKeyQuery(NodeNotifier.class, "ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("name", key);
        keyQuery.defineQuery(keyFieldValueList);
        return keyQuery.getOrCreateSingleResult(LockMode.NOLOCK, null);
    }

    static void delete() {
        KeyManager<NodeNotifier> keyManager = new KeyManager<NodeNotifier>();
        KeyQuery<NodeNotifier> keyQuery = keyManager.createKeyQuery(NodeNotifier.class, "ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("name", key);
        keyQuery.defineQuery(keyFieldValueList);
        // A write lock is taken before deleting; nothing happens if no notifier exists.
        NodeNotifier notifier = keyQuery.getSingleResult(LockMode.WRITELOCK);
        if (null != notifier) {
            ManagedObject.delete(notifier);
        }
    }

    @Override
    protected void active(String remoteNode) {
        // getOrCreate finds an existing record, so repeated active callbacks for one node keep a
        // single record.
        ActiveNode.getOrCreate(remoteNode);
    }

    @Override
    protected void unavailable(String remoteNode) {
        // A node with no record is ignored inside ActiveNode.delete.
        ActiveNode.delete(remoteNode);
    }
}
