/*
 * Keeps one notifier per availability zone that tracks which nodes are present and tells that
 * zone's AvailabilityZoneNotifier instances when the local node enters or drops out of the zone's
 * active list. join and leave forward to addNode and removeNode, which create or delete the
 * AvailabilityZoneNode record for the remote node and then run invokeNotifiers. invokeNotifiers
 * reads the ordered active list, hands it to each notifier and flips that notifier's active flag,
 * calling join or leave only when the flag changes. initialize creates the cache that holds the
 * node records.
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
import com.lanbeto.platform.annotation.Managed;
import com.tibco.ep.dtm.ha.AvailabilityZone;

import java.util.Arrays;

/**
 * Special notifier for availability zones.
 * Watches for nodes to join/leave
 * and invokes {@link AvailabilityZoneNotifier}s.
 *
 */
@Managed
@Key(name=AvailabilityZoneNodeNotifier.BYNAME_KEY_NAME, 
            unique=true,
            fields=AvailabilityZoneNodeNotifier.AVAILABILITYZONE_FIELD_NAME)
public class AvailabilityZoneNodeNotifier {

    
    @Override
    public String toString() {
        return "AvailabilityZoneNodeNotifier [" + (availabilityZoneName != null ? "availabilityZoneName=" + availabilityZoneName
                : "") + "]";
    }

    /**
     * Constructor
     * @param zone
     */
    AvailabilityZoneNodeNotifier(@KeyField(fieldName=AvailabilityZoneNodeNotifier.AVAILABILITYZONE_FIELD_NAME) String zone) {
        this.availabilityZoneName = zone;
        // Creating the zone's notifier also registers the local node in that zone with the current
        // time, when the zone lists it.
        AvailabilityZone az = AvailabilityZone.get(zone);
        if (az != null && Arrays.asList(az.getNodes()).contains(NODENAME))
            AvailabilityZoneNode.getOrCreate(zone, NODENAME);
    }

    /**
     * Gets or creates an availabilityZoneNode
     * @param availabilityZoneName
     * @return {@link AvailabilityZoneNodeNotifier}
     */
    static AvailabilityZoneNodeNotifier getOrCreate(String availabilityZoneName) {
        KeyManager<AvailabilityZoneNodeNotifier> keyManager = new KeyManager<>();
        // The ByName key here is unique over the zone field alone, so there is one notifier per
        // zone name.
        KeyQuery<AvailabilityZoneNodeNotifier> keyQuery = keyManager.createKeyQuery(AvailabilityZoneNodeNotifier.class, AvailabilityZoneNodeNotifier.BYNAME_KEY_NAME);
        
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add(AVAILABILITYZONE_FIELD_NAME, availabilityZoneName);
        keyQuery.defineQuery(keyFieldValueList);

        // Creation takes a write lock; no additional fields are passed because the zone is the
        // only constructor argument.
        return keyQuery.getOrCreateSingleResult(LockMode.WRITELOCK, null);
    }
    
    /**
     * Gets an {@link AvailabilityZoneNodeNotifier}
     * @param availabilityZoneName
     * @return {@link AvailabilityZoneNodeNotifier}
     */
    public static AvailabilityZoneNodeNotifier get(String availabilityZoneName) {
        KeyManager<AvailabilityZoneNodeNotifier> keyManager = new KeyManager<>();
        KeyQuery<AvailabilityZoneNodeNotifier> keyQuery = keyManager.createKeyQuery(AvailabilityZoneNodeNotifier.class, AvailabilityZoneNodeNotifier.BYNAME_KEY_NAME);
        
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add(AVAILABILITYZONE_FIELD_NAME, availabilityZoneName);
        keyQuery.defineQuery(keyFieldValueList);

        // Lookup only; unlike getOrCreate this never creates a notifier.
        return keyQuery.getSingleResult(LockMode.READLOCK);
    }
    
    
    
    // Node joined.
    public void join(String remoteNode) {
        // Forwards with this notifier's own zone; creating the record and notifying happen in
        // addNode.
        addNode(availabilityZoneName, remoteNode);
    }

    // Node left.
    public void leave(String remoteNode) {
        removeNode(availabilityZoneName, remoteNode);
    }
    
    @Asynchronous
    void addNode(String availabilityZoneName, String remoteNode) {
        // make sure remote node for this availability zone is created
        AvailabilityZoneNode.getOrCreate(availabilityZoneName, remoteNode);
        // Notifiers are re-evaluated after the record exists, so the new node is already counted
        // in the active list.
        invokeNotifiers(availabilityZoneName);
    }
    @Asynchronous
    void removeNode(String availabilityZoneName, String remoteNode) {
        // make sure remote node for this availability zone is removed
        AvailabilityZoneNode availabilityZoneNode = AvailabilityZoneNode.get(this.availabilityZoneName, remoteNode); 
        if (availabilityZoneNode != null)
            try {
                ManagedObject.delete(availabilityZoneNode);
            } catch (NullPointerException e) {
                ;
            }
        // Notifiers are re-evaluated even when no record was found to delete, so each still
        // receives the current list.
        invokeNotifiers(availabilityZoneName);
    }

    // Invoke join or leave as appropriate.
    private void invokeNotifiers(String availabilityZoneName) {
        
        // Every notifier registered for the zone is checked, whatever its current flag.
        for (AvailabilityZoneNotifier notifier : AvailabilityZoneNotifier.get(availabilityZoneName)) {
            // The active list is read again for each notifier, ordered by upTime, and stored on it
            // before the flag is checked.
            String[] activeNodes = AvailabilityZoneNode.getActiveNodes(availabilityZoneName);
            notifier.setActiveNodes(activeNodes);
            boolean isActive = false;
            for (String node : activeNodes) {
                // Only the local node's presence matters; e.g. with active nodes [A, B] on node B,
                // an inactive notifier is set active and join() is called once, while an already
                // active one is left as it is.
                if (node.equals(AvailabilityZoneNodeNotifier.NODENAME)) {
                    isActive = true;
                    if (!notifier.isActive()) {
                        notifier.setActive(true);
                        notifier.join();
                    }
                }
            }

            // Leave fires only on a transition: the local node is missing from the list while the
            // flag is still set.
            if (!isActive && notifier.isActive()) {
                // was active but not anymore
                notifier.setActive(false);
                notifier.leave();
            }
        }
    }

    /**
     * Establishes an availabilty zone node notifier 
     */
    public static void initialize() {
        // The cache is sized at 100 percent and receives only the AvailabilityZoneNode class.
        CacheManager.Cache cache = CacheManager.getOrCreateCache("Availability zone notifier");
        cache.setSizePercent(100);
        cache.addClass(AvailabilityZoneNode.class);
    }
    
    private final String availabilityZoneName;
    /**
     * Read once when the class loads; System.getProperty returns null if the property is unset,
     * and then no node name matches it.
     */
    private static final String NODENAME = System.getProperty("com.lanbeto.platform.node.name");
    
    /**
     * Shared with AvailabilityZoneNode, so both classes use the key name ByName over a field named
     * availabilityZoneName.
     */
    static final String AVAILABILITYZONE_FIELD_NAME = AvailabilityZoneNode.AVAILABILITYZONE_FIELD_NAME;
    static final String BYNAME_KEY_NAME = AvailabilityZoneNode.BYNAME_KEY_NAME;
}
