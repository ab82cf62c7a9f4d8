/*
 * Stores one shared record per node per availability zone, holding the time that record was
 * created, and answers lookups over those records. getOrCreate registers a node, and get finds one
 * by zone and node name through the unique ByName key. getActiveNodes reads the ordered ByActive
 * key to list a zone's nodes from earliest to latest upTime. AvailabilityZoneNodeNotifier calls
 * these methods as nodes join and leave, so the order returned by getActiveNodes is the order its
 * notifiers receive.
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
 * 
 * Representation of a node in an availability zone
 *
 */
@Managed
@KeyList(keys = {
        @Key(name=AvailabilityZoneNode.BYNAME_KEY_NAME,
                unique=true,
                fields={
                    AvailabilityZoneNode.AVAILABILITYZONE_FIELD_NAME,
                    AvailabilityZoneNode.NODENAME_FIELD_NAME}),
    @Key(name=AvailabilityZoneNode.BYACTIVE_KEY_NAME,
        unique=true, ordered=true,
        fields={
            AvailabilityZoneNode.AVAILABILITYZONE_FIELD_NAME,
            AvailabilityZoneNode.UPTIME_FIELD_NAME,
            AvailabilityZoneNode.NODENAME_FIELD_NAME})
    })
class AvailabilityZoneNode {
    /**
     * Constructor
     * @param zone
     * @param nodeName
     * @param upTime
     */
    AvailabilityZoneNode(@KeyField(fieldName=AvailabilityZoneNode.AVAILABILITYZONE_FIELD_NAME) String zone,
           @KeyField(fieldName=AvailabilityZoneNode.NODENAME_FIELD_NAME) String nodeName,
           @KeyField(fieldName=AvailabilityZoneNode.UPTIME_FIELD_NAME) long upTime) {
        // All three values are key fields and the fields are final, so a record's zone, node name
        // and time never change after creation.
        this.availabilityZoneName = zone;
        this.nodeName = nodeName;
        this.upTime = upTime;
    }
    
    /**
     * Gets or creates a node
     * @param availabilityZoneName
     * @param nodeName
     * @return an object
     */
    static AvailabilityZoneNode getOrCreate(String availabilityZoneName, String nodeName) {
        KeyManager<AvailabilityZoneNode> keyManager = new KeyManager<>();
        // ByName is unique over zone and node name, so at most one record can match.
        KeyQuery<AvailabilityZoneNode> keyQuery = keyManager.createKeyQuery(AvailabilityZoneNode.class, AvailabilityZoneNode.BYNAME_KEY_NAME);
        
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add(AVAILABILITYZONE_FIELD_NAME, availabilityZoneName);
        keyFieldValueList.add(NODENAME_FIELD_NAME, nodeName);
        // The scope covers the whole cluster, so records held on other nodes are searched too, not
        // just local ones.
        keyQuery.setQueryScope(QueryScope.QUERY_CLUSTER);
        keyQuery.defineQuery(keyFieldValueList);
        
        KeyFieldValueList additionalField = new KeyFieldValueList();
        // The current time is passed as an additional field, not a query field, so it does not
        // affect which record is matched; because upTime is final, an existing record keeps its
        // original time.
        additionalField.add(UPTIME_FIELD_NAME, System.currentTimeMillis());
    
        // Returns the existing or newly created record under a read lock.
        return keyQuery.getOrCreateSingleResult(LockMode.READLOCK, additionalField);
    }
    
    /**
     * Gets an instance of an object
     * @param availabilityZone
     * @param nodeName
     * @return an object
     */
    static AvailabilityZoneNode get(String availabilityZone, String nodeName) {
        KeyManager<AvailabilityZoneNode> keyManager = new KeyManager<>();
        KeyQuery<AvailabilityZoneNode> keyQuery = keyManager.createKeyQuery(AvailabilityZoneNode.class, AvailabilityZoneNode.BYNAME_KEY_NAME);
        
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add(AVAILABILITYZONE_FIELD_NAME, availabilityZone);
        keyFieldValueList.add(NODENAME_FIELD_NAME, nodeName);
        // No query scope is set here, unlike getOrCreate; callers check the result against null
        // before using it.
        keyQuery.defineQuery(keyFieldValueList);
        return keyQuery.getSingleResult(LockMode.READLOCK);
    }
    
    
    /**
     * Gets an array of objects that are active (ascending order)
     * @param availabilityZoneName
     * @return array of nodes
     */
    static String[] getActiveNodes(String availabilityZoneName) {
        KeyManager<AvailabilityZoneNode> keyManager = new KeyManager<>();
        KeyQuery<AvailabilityZoneNode> keyQuery = keyManager.createKeyQuery(AvailabilityZoneNode.class, AvailabilityZoneNode.BYACTIVE_KEY_NAME);
        
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add(AVAILABILITYZONE_FIELD_NAME, availabilityZoneName);
        keyQuery.defineQuery(keyFieldValueList);
        ArrayList<String> nodes = new ArrayList<>();
        // ByActive orders by zone, then upTime, then node name, so ascending results list the
        // earliest-created record first; e.g. B at 100 and A at 250 give [B, A], and equal times
        // fall back to name order.
        for (AvailabilityZoneNode node : keyQuery.getResults(KeyOrderedBy.ASCENDING,LockMode.READLOCK)) {
            nodes.add(node.nodeName);
        }
        // A zone with no records yields an empty array.
        return nodes.toArray(new String[nodes.size()]);
    }

    @Override
    public String toString() {
        return "AvailabilityZoneNode [" + (availabilityZoneName != null ? "availabilityZoneName=" + availabilityZoneName
                + ", " : "") + (nodeName != null ? "nodeName=" + nodeName + ", " : "") + "upTime=" + upTime + "]";
    }

    private final String availabilityZoneName;
    private final String nodeName;
    private final long upTime;
    static final String AVAILABILITYZONE_FIELD_NAME = "availabilityZoneName";

    static final String NODENAME_FIELD_NAME = "nodeName";
    static final String UPTIME_FIELD_NAME = "upTime";

    static final String BYNAME_KEY_NAME = "ByName";
    static final String BYACTIVE_KEY_NAME = "ByActive";
}
