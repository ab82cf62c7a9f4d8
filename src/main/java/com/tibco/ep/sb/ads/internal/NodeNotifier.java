/*
 * Reacts to node state changes: a node that becomes active is added to ActiveNode, and one that
 * becomes unavailable has its cached Node and NodeFileCopy references flushed before its
 * ActiveNode entry is removed. Only one notifier exists, under a fixed key, and getOrCreate and
 * get reach it without locks. The asynchronous flush walks every known active node except this
 * one.
 */
package com.tibco.ep.sb.ads.internal;

import com.lanbeto.platform.CacheManager;
import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.annotation.Asynchronous;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyField;

/**
 * Tracks the nodes that run the artifact service, and drops cached references to the
 * {@link Node} and {@link NodeFileCopy} objects of nodes that go away.
 */
@Key(name = "ByName", fields = {"name"}, unique = true)
class NodeNotifier extends com.lanbeto.platform.highavailability.NodeNotifier
{
    // The single key value, so at most one notifier object exists.
    private static final String KEY = "ADS Node Notifier";
    // Read once, when the class loads; compared against ActiveNode names so this node is skipped.
    private static final String NODE_NAME = System.getProperty("com.lanbeto.platform.node.name");

    final String name;

    NodeNotifier(@KeyField(fieldName = "name") String name)
    {
        this.name = name;
    }

    private static KeyQuery<NodeNotifier> query()
    {
        KeyQuery<NodeNotifier> kq = new KeyManager<NodeNotifier>().createKeyQuery(NodeNotifier.class, "ByName");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("name", KEY);
        kq.defineQuery(fvl);
        return kq;
    }

    static NodeNotifier getOrCreate()
    {
        return query().getOrCreateSingleResult(LockMode.NOLOCK, null);
    }

    /**
     * @return the notifier, or null
     */
    static NodeNotifier get()
    {
        return query().getSingleResult(LockMode.NOLOCK);
    }

    @Override
    protected void active(String remoteNode)
    {
        ActiveNode.getOrCreate(remoteNode);
    }

    @Override
    protected void unavailable(String remoteNode)
    {
        // flush looks each object up by name and skips any that is missing, so a node without the
        // artifact service is handled as well.
        flush(remoteNode);
        ActiveNode.delete(remoteNode);
    }

    /**
     * Drops the cached references to every other node's objects.
     */
    @Asynchronous
    void asyncFlushAllDistributedNodeReferences()
    {
        // This node is skipped, so its own objects stay cached.
        for (String nodeName : ActiveNode.getAll())
        {
            if (!nodeName.equals(NODE_NAME))
            {
                flush(nodeName);
            }
        }
    }

    private static void flush(String nodeName)
    {
        Node node = Node.get(nodeName);
        if (node != null)
        {
            CacheManager.CacheFlusher.flush(node);
        }
        NodeFileCopy copy = NodeFileCopy.get(nodeName);
        if (copy != null)
        {
            CacheManager.CacheFlusher.flush(copy);
        }
    }
}
