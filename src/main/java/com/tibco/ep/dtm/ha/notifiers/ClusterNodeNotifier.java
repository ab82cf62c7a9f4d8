/*
 * Turns node availability events into updates of the shared ClusterNode records, then asks every
 * ClusterNotifier to re-evaluate. Constructing the notifier, keyed by the fixed name Cluster, sets
 * up the ClusterNode cache and registers the local node. active and unavailable forward to addNode
 * and removeNode: adding waits until the node's record can be found, removing deletes it, and both
 * end by calling invokeNotifiers.
 */
package com.tibco.ep.dtm.ha.notifiers;

import com.lanbeto.platform.CacheManager;
import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.annotation.Asynchronous;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.highavailability.NodeNotifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Key(name=ClusterNodeNotifier.BYNAME_KEY_NAME,
        unique=true,
        fields=(ClusterNodeNotifier.NAME_FIELD_NAME))
public class ClusterNodeNotifier extends NodeNotifier {
    private final static Logger LOGGER = LoggerFactory.getLogger(ClusterNodeNotifier.class);
	
    /**
     * Constructor 
     * @param name
     */
    ClusterNodeNotifier(@KeyField(fieldName=ClusterNodeNotifier.NAME_FIELD_NAME) String name) {
        this.name = name;
        // Each construction gets or creates the same named cache and adds ClusterNode to it before
        // the local record is made.
        CacheManager.Cache cache = CacheManager.getOrCreateCache("Cluster node notifier");
        cache.setSizePercent(100);
        cache.addClass(ClusterNode.class);
        // activating clusterNode with me
        
        ClusterNode.getOrCreate(CLUSTER_NAME, NODENAME);
    }

    /**
     * Gets or creates the cluster node notifier  
     * @return
     */
    static ClusterNodeNotifier getOrCreate() {
        KeyManager<ClusterNodeNotifier> keyManager = new KeyManager<>();
        KeyQuery<ClusterNodeNotifier> keyQuery = keyManager.createKeyQuery(ClusterNodeNotifier.class, ClusterNodeNotifier.BYNAME_KEY_NAME);
        
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add(NAME_FIELD_NAME, CLUSTER_NAME);
        keyQuery.defineQuery(keyFieldValueList);

        // The key is unique on the fixed name, so all callers share one notifier; no additional
        // fields are passed because the name is the only constructor argument.
        return keyQuery.getOrCreateSingleResult(LockMode.READLOCK, null);
    }

    @Override
    public void active(String name) {
        LOGGER.debug(ClusterNodeNotifier.class.getSimpleName() +": active " + name);
        addNode(name);
    }

    @Override
    public void unavailable(String name){
        LOGGER.debug(ClusterNodeNotifier.class.getSimpleName() +": unavailable " + name);
        removeNode(name);
    }

    @Asynchronous
    private void addNode(String name) {
    	ClusterNode node;
        // Only the local node's record is created here, with the current time; other nodes'
        // records are only looked up here, never created.
        if (name.equals(ClusterNodeNotifier.NODENAME)) {
    		node = ClusterNode.getOrCreate(ClusterNodeNotifier.CLUSTER_NAME, name);
        }
        else
        {
        	node = ClusterNode.get(ClusterNodeNotifier.CLUSTER_NAME, name);        	
        }
        if (node != null)
        	invokeNotifiers();
        else 
        {
            // Record not found yet: wait 200 ms and try again, repeating until it appears, so
            // notifiers run only once the node is in the list.
            try {
                java.lang.Thread.sleep(200);
            } catch (InterruptedException ie) {            
            }
	        addNode(name); // retry if not created
	    }
    }
    
    @Asynchronous
    void removeNode(String name) {
        LOGGER.debug(ClusterNodeNotifier.class.getSimpleName() +": removeNode " + name);
        ClusterNode node = ClusterNode.get(ClusterNodeNotifier.CLUSTER_NAME, name); 
        if (node != null)
            try {
                ManagedObject.delete(node);
            } catch (NullPointerException ae) { 
                ; 
            }
        // Notifiers run even when no record was found to delete.
        invokeNotifiers();
    }
    
    private void invokeNotifiers()
    {
        // Every ClusterNotifier instance is invoked under a read lock.
        for (ClusterNotifier clusterNotifier : ManagedObject.extent(ClusterNotifier.class,LockMode.READLOCK)) {
            clusterNotifier.invokeNotifier();
        }
    }
    
    private final String name;
    /**
     * Must match the literal used in ClusterNode.getActiveNodes, since that query looks only under
     * this name.
     */
    static final String CLUSTER_NAME = "Cluster";
    private static final String NODENAME = System.getProperty("com.lanbeto.platform.node.name");
    static final String NAME_FIELD_NAME = "name";
    static final String BYNAME_KEY_NAME = "ByName";
}
