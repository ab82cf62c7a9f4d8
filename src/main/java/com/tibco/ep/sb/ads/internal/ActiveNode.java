/*
 * Persists the set of nodes running the artifact service as managed objects, unique by name. A
 * node is looked up through the "ByName" key, and getOrCreate adds it when missing. delete removes
 * the node under a write lock, and getAll lists every stored node without locking.
 */
package com.tibco.ep.sb.ads.internal;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.annotation.Managed;

import java.util.ArrayList;
import java.util.List;

/**
 * A node known to run the artifact service.
 */
@Managed
@Key(name = "ByName", fields = {"name"}, unique = true)
final class ActiveNode
{
    // The only field, and the key field of the unique "ByName" index.
    final String name;

    ActiveNode(@KeyField(fieldName = "name") String name)
    {
        this.name = name;
    }

    // Builds a query on the unique "ByName" key with the name as its only value; each call builds
    // a new query.
    private static KeyQuery<ActiveNode> query(String name)
    {
        KeyQuery<ActiveNode> kq = new KeyManager<ActiveNode>().createKeyQuery(ActiveNode.class, "ByName");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("name", name);
        kq.defineQuery(fvl);
        return kq;
    }

    static ActiveNode getOrCreate(String name)
    {
        // NOLOCK is passed along with a null second argument. Calling it again with the same name
        // finds the existing object, so no duplicate is created.
        return query(name).getOrCreateSingleResult(LockMode.NOLOCK, null);
    }

    static void delete(String name)
    {
        // The node is read under a write lock before deletion. An unknown name returns null and
        // the call does nothing.
        ActiveNode node = query(name).getSingleResult(LockMode.WRITELOCK);
        if (node != null)
        {
            ManagedObject.delete(node);
        }
    }

    /**
     * @return the names of the known nodes
     */
    static String[] getAll()
    {
        List<String> names = new ArrayList<>();
        // Every ActiveNode is visited without locks; the array is a copy of the names at that
        // moment.
        for (ActiveNode node : ManagedObject.extent(ActiveNode.class, LockMode.NOLOCK))
        {
            names.add(node.name);
        }
        return names.toArray(new String[0]);
    }
}
