/*
 * Keeps one shared managed record for each remote node name reported as active. Records are found
 * or created by the unique ByName key, removed by name, and listed in sorted order. In this
 * document NodeNotifier drives it: it creates a record when a node becomes active and deletes it
 * when the node becomes unavailable.
 */
package com.tibco.ep.dtm.ha.mappers;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.annotation.Asynchronous;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.annotation.Managed;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The unique key on name allows at most one record per node name, so a node reported active twice
 * reuses the same record.
 */
@Key(
        name = "ByName",
        fields = { "name" },
        unique = true)
@Managed
final class ActiveNode {

    public final String name;

    public ActiveNode(@KeyField(fieldName = "name") String name) {
        this.name = name;
    }

    // Returns the existing record for the name or creates one, without taking a lock; repeated
    // calls for one name give the same record.
    public static ActiveNode getOrCreate(String name) {
        KeyManager<ActiveNode> keyManager = new KeyManager<ActiveNode>();
        KeyQuery<ActiveNode> keyQuery = keyManager.createKeyQuery(ActiveNode.class, "ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("name", name);
        keyQuery.defineQuery(keyFieldValueList);
        return keyQuery.getOrCreateSingleResult(LockMode.NOLOCK, null);
    }

    // Returns null when no record exists for the name, as the null check in delete relies on.
    public static ActiveNode get(String name) {
        KeyManager<ActiveNode> keyManager = new KeyManager<ActiveNode>();
        KeyQuery<ActiveNode> keyQuery = keyManager.createKeyQuery(ActiveNode.class, "ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("name", name);
        keyQuery.defineQuery(keyFieldValueList);
        return keyQuery.getSingleResult(LockMode.NOLOCK);
    }

    // An unknown name is ignored; otherwise the read-locked record is removed through asyncDelete,
    // which is marked @Asynchronous.
    public static void delete(String name) {
        KeyManager<ActiveNode> keyManager = new KeyManager<ActiveNode>();
        KeyQuery<ActiveNode> keyQuery = keyManager.createKeyQuery(ActiveNode.class, "ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("name", name);
        keyQuery.defineQuery(keyFieldValueList);
        ActiveNode node = keyQuery.getSingleResult(LockMode.READLOCK);
        if (null != node) {
            node.asyncDelete();
        }
    }

    @Asynchronous
    private void asyncDelete() {
        ManagedObject.delete(this);
    }

    // Collects the name of every ActiveNode instance and sorts the names, so records b and a give
    // {a, b}; with no records the result is a zero-length array.
    public static String[] getAll() {
        ArrayList<String> nodes = new ArrayList<>();
        for(ActiveNode activeNode : ManagedObject.extent(ActiveNode.class)) {
            nodes.add(activeNode.name);
        }
        String[] result = nodes.toArray(new String[0]);
        Arrays.sort(result);
        return result;
    }

 }
