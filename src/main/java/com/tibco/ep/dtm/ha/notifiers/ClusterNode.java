/*
 * Keeps one shared record per cluster member, holding the time that record was created, under a
 * fixed cluster name. getOrCreate registers a node, and get looks one up with the query scope
 * limited to that node. getActiveNodes lists members from earliest to latest creation time, capped
 * at a size the caller gives. ClusterNodeNotifier creates these records as nodes become active and
 * deletes them when nodes become unavailable.
 */
package com.tibco.ep.dtm.ha.notifiers;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyOrderedBy;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.QueryScope;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.annotation.KeyList;
import com.lanbeto.platform.annotation.Managed;

import java.util.ArrayList;

/**
 * Representation of a node in a given cluster
 *
 */
@Managed  
@KeyList(keys = {
                 @Key(name=ClusterNode.BYNAME_KEY_NAME,
                      unique=true,
                      fields={ClusterNode.NAME_FIELD_NAME, ClusterNode.NODENAME_FIELD_NAME}),
                 @Key(name=ClusterNode.BYACTIVE_KEY_NAME,
                      unique=true, ordered=true,
                      fields={ClusterNode.NAME_FIELD_NAME, ClusterNode.UPTIME_FIELD_NAME, ClusterNode.NODENAME_FIELD_NAME})
               })
class ClusterNode {
	/**
	 * Constructor
	 * @param name
	 * @param nodeName
	 * @param upTime
	 */
    ClusterNode(@KeyField(fieldName=ClusterNode.NAME_FIELD_NAME) String name,
           @KeyField(fieldName=ClusterNode.NODENAME_FIELD_NAME) String nodeName,
           @KeyField(fieldName=ClusterNode.UPTIME_FIELD_NAME) long upTime) {
        // The fields are final, so a record's name, node and time never change; a new time needs a
        // new record.
        this.name = name;
        this.nodeName = nodeName;
        this.upTime = upTime;
    }

    /**
     * Gets or creates an object with matching name
     * @param name
     * @param nodeName
     * @return
     */
    static ClusterNode getOrCreate(String name, String nodeName) {
        KeyManager<ClusterNode> keyManager = new KeyManager<>();
        // ByName is unique over name and node name, so at most one record can match.
        KeyQuery<ClusterNode> keyQuery = keyManager.createKeyQuery(ClusterNode.class, ClusterNode.BYNAME_KEY_NAME);
        
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add(ClusterNode.NAME_FIELD_NAME, name);
        keyFieldValueList.add(ClusterNode.NODENAME_FIELD_NAME, nodeName);
        // No query scope is set here, unlike get, so the default scope applies.
        keyQuery.defineQuery(keyFieldValueList);
        
        KeyFieldValueList additionalField = new KeyFieldValueList();
        // The current time is an additional field, not a query field, so it does not affect
        // matching; an existing record keeps its first upTime.
        additionalField.add(ClusterNode.UPTIME_FIELD_NAME, System.currentTimeMillis());
    
        return keyQuery.getOrCreateSingleResult(LockMode.READLOCK, additionalField);
    }

    /**
     * Gets an object with matching name
     * @param name
     * @param nodeName
     * @return
     */
    static ClusterNode get(String name, String nodeName) {
        KeyManager<ClusterNode> keyManager = new KeyManager<>();
        KeyQuery<ClusterNode> keyQuery = keyManager.createKeyQuery(ClusterNode.class, ClusterNode.BYNAME_KEY_NAME);
        
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add(ClusterNode.NAME_FIELD_NAME, name);
        keyFieldValueList.add(ClusterNode.NODENAME_FIELD_NAME, nodeName);
        // The query scope holds only the node being looked up.
        QueryScope qs = new QueryScope();
        qs.addNode(nodeName);
        keyQuery.setQueryScope(qs);
        keyQuery.defineQuery(keyFieldValueList);
         
        return keyQuery.getSingleResult(LockMode.READLOCK);
    }
    
    
    /**
     * Gets an array of names of active nodes - in ascending order
     * @param maxSize
     * @return
     */
    static String[] getActiveNodes(long maxSize) {
        // This literal must equal ClusterNodeNotifier.CLUSTER_NAME, the name records are created
        // under there, or the query matches nothing.
        String name = "Cluster"; // only need one name ever for ClusterNodes 
        KeyManager<ClusterNode> keyManager = new KeyManager<>();
        KeyQuery<ClusterNode> keyQuery = keyManager.createKeyQuery(ClusterNode.class, ClusterNode.BYACTIVE_KEY_NAME);
        
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add(ClusterNode.NAME_FIELD_NAME, name);
        keyQuery.defineQuery(keyFieldValueList);
        ArrayList<String> nodes = new ArrayList<>();
        long count = 0;
        // Ascending order over name, upTime and node name puts the earliest-created records first.
        for (ClusterNode node : keyQuery.getResults(KeyOrderedBy.ASCENDING,LockMode.READLOCK)) {
            // All results are walked but only the first maxSize are kept; e.g. maxSize 2 over [A,
            // B, C] gives [A, B], and zero or a negative size gives an empty array.
            if (count++ < maxSize) { // enough?
                nodes.add(node.nodeName);
            }
        }
        return nodes.toArray(new String[nodes.size()]);
    }

    @Override
    public String toString() {
        return "ClusterNode [" + (nodeName != null ? "nodeName=" + nodeName + ", " : "") + "upTime=" + upTime + "]";
    }
    private final String name;
    private final String nodeName;
    private final long upTime;

    static final String NAME_FIELD_NAME = "name";
    static final String NODENAME_FIELD_NAME = "nodeName";
    static final String UPTIME_FIELD_NAME = "upTime";
    
    static final String BYNAME_KEY_NAME = "ByName";
    static final String BYACTIVE_KEY_NAME = "ByActive";
}
