/*
 * Keeps one managed dispatcher per node, keyed uniquely by node name, so that senders can reach a
 * given node. initialize() registers the class in a cache and gets or creates the local node's
 * dispatcher under a write lock. get() looks up another node's dispatcher with the query scoped to
 * that node and throws ResourceUnavailableException if none is found. Callers then use the
 * processRequest methods inherited from Dispatcher on the returned object. Each constructed
 * instance also registers a notifier that flushes a remote node's cached dispatcher from shared
 * memory once that node becomes unavailable.
 */
package com.tibco.ep.dtm.ha.routing;

import com.lanbeto.platform.CacheManager;
import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.QueryScope;
import com.lanbeto.platform.ResourceUnavailableException;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The dispatcher used to dispatch messages according to node name
 *
 */
@Key(name="ByNodeName", fields="m_nodeName", ordered=true, unique=true)
public class NodeDispatcher extends Dispatcher {

    private static final String KEY_NAME = "ByNodeName";
    private static final String CACHE_NAME = "Distributed Router Node Dispatching";

    static final Logger m_logger = LoggerFactory.getLogger(NodeDispatcher.class);

    protected final String m_nodeName;

    /**
     * Only unavailability is acted on; active() is left empty because a newly active node's
     * dispatcher is found through get().
     */
    private static class NodeNotifier extends com.lanbeto.platform.highavailability.NodeNotifier {

        @Override
        public void active(String remoteNode) {}

        @Override
        public void unavailable(String remoteNode) {
            m_logger.debug("node {} unavailable, checking cache on engine {}", remoteNode, System.getProperty("com.lanbeto.platform.engine.name"));
            KeyManager<NodeDispatcher> km = new KeyManager<NodeDispatcher>();
            KeyQuery<NodeDispatcher> kq = km.createKeyQuery(NodeDispatcher.class, KEY_NAME);
            KeyFieldValueList fvl = new KeyFieldValueList();
            fvl.add("m_nodeName", remoteNode);

            kq.defineQuery(fvl);
            // Returns null when no instance for that node is held locally, and then there is
            // nothing to flush.
            NodeDispatcher nd = kq.getSingleResult(LockMode.WRITELOCK);
            if (nd != null) {
                m_logger.debug("flushing node instance from shared memory");

                CacheManager.CacheFlusher.flush(nd);
            }
        }
    }

    /**
     * Constructor for NodeDispatcher
     * @param nodeName the name of the node targeted
     */
    NodeDispatcher(@KeyField(fieldName="m_nodeName") String nodeName) {
        m_nodeName = nodeName;
        
        // Create and register a notifier to flush cache instances from shared memory
        new NodeNotifier();
    }

    /**
     * Get the node dispatcher for a node
     *
     * @param routerName the name of the router
     * @param nodeName the name of the node
     */
    static NodeDispatcher get(String routerName, String nodeName) {
        KeyManager<NodeDispatcher> km = new KeyManager<NodeDispatcher>();
        KeyQuery<NodeDispatcher> kq = km.createKeyQuery(NodeDispatcher.class, KEY_NAME);
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_nodeName", nodeName);

        // Restricts the lookup to the target node only, with distribution auditing. For example,
        // get("R", "B") asks node B for the dispatcher keyed "B".
        QueryScope qs = new QueryScope(new String[] {nodeName});
        qs.setAuditMode(QueryScope.AuditMode.AUDIT_DISTRIBUTION);
        kq.setQueryScope(qs);
        kq.defineQuery(fvl);

        NodeDispatcher disp = kq.getSingleResult(LockMode.READLOCK);

        // Null means no dispatcher keyed by that node name exists in scope. BroadcastRouter
        // catches this exception, logs a warning and goes on to the next node.
        if (disp == null) {
            throw new ResourceUnavailableException("Could not find dispatcher for router " + routerName + " on node " + nodeName + //$NON-NLS-1$ //$NON-NLS-2$
                    ", make sure that routing configuration has been activated on that node."); //$NON-NLS-1$
        }
        return disp;

    }

    /**
     * Initialize this instance of the Dispatcher for this node by creating it
     */
    public static void initialize() {
        m_logger.debug("Initializing NodeDispatcher resources for this JVM");

        // Add the dispatcher class to a cache
        CacheManager.Cache cache = CacheManager.getOrCreateCache(CACHE_NAME);
        cache.addClass(NodeDispatcher.class);
        // Caches the class at full size, so remote dispatchers found by get() can be held locally.
        cache.setSizePercent(100);

        String localNode = System.getProperty("com.lanbeto.platform.node.name");
        KeyManager<NodeDispatcher> km = new KeyManager<NodeDispatcher>();
        KeyQuery<NodeDispatcher> kq = km.createKeyQuery(NodeDispatcher.class, KEY_NAME);
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_nodeName", localNode);

        kq.defineQuery(fvl);
        // Creates the local node's dispatcher if it is absent, so that get() calls from other
        // nodes naming this node can succeed; null means no extra fields are set.
        NodeDispatcher nodeDispatcher = kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);

        assert (nodeDispatcher != null);
    }
}
