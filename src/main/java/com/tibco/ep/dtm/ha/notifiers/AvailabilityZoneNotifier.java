package com.tibco.ep.dtm.ha.notifiers;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.annotation.Managed;
import com.tibco.ep.dtm.ha.AvailabilityZone;

import java.util.Arrays;

/**
 * 
 * Base class to notify a given availability zone
 *
 */
@Managed
@Key(name = AvailabilityZoneNotifier.BYZONE_KEY_NAME, unique = false, fields = AvailabilityZoneNotifier.AVAILABILITYZONE_FIELD_NAME)
public abstract class AvailabilityZoneNotifier {
    /**
     * Constructor
     * @param availabilityZoneName
     */
    protected AvailabilityZoneNotifier(@KeyField(fieldName = AvailabilityZoneNotifier.AVAILABILITYZONE_FIELD_NAME) String availabilityZoneName) {
        this.availabilityZoneName = availabilityZoneName;

        // activating availabilityZoneNode and added me its notification list
        AvailabilityZoneNodeNotifier availabilityZoneNodeNotifier = AvailabilityZoneNodeNotifier.getOrCreate(availabilityZoneName);
        // check if myself part of this availability zone
        AvailabilityZone az = AvailabilityZone.get(availabilityZoneName);
        // The local node is added only when the zone exists and lists this node. Otherwise the
        // notifier stays inactive until a later join.
        if (az != null) {
            for (String nodeName : az.getNodes()) {
                if (nodeName.equals(AvailabilityZoneNotifier.NODENAME)) {
                    // addNode is asynchronous, so join() on this notifier runs after construction,
                    // not inside it.
                    availabilityZoneNodeNotifier.addNode(availabilityZoneName, nodeName);
                }
            }
        }
    }

    /**
     * Gets a list of notifier based on availability zone
     * @param availabilityZoneName
     * @return
     */
    static Iterable<AvailabilityZoneNotifier> get(String availabilityZoneName) {
        KeyManager<AvailabilityZoneNotifier> keyManager = new KeyManager<>();
        KeyQuery<AvailabilityZoneNotifier> keyQuery = keyManager.createKeyQuery(AvailabilityZoneNotifier.class, AvailabilityZoneNotifier.BYZONE_KEY_NAME);

        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add(AvailabilityZoneNotifier.AVAILABILITYZONE_FIELD_NAME, availabilityZoneName);
        keyQuery.defineQuery(keyFieldValueList);

        // The key is not unique, so every notifier registered for the zone is returned.
        return keyQuery.getResults(LockMode.READLOCK);
    }

    /**
     * Join is invoked when this instance joins the availability group
     */
    protected abstract void join();

    /**
     * Leave is invoked when this instance leaves the availability group
     */
    protected abstract void leave();

    public String getAvailabilityZoneName() {
        return availabilityZoneName;
    }
    
    public String[] getActiveNodes() {
        // This is the array last set by invokeNotifiers, ordered oldest upTime first.
        return activeNodes;
    }

    /**
     * Gets whether this instance participates in the availability group
     */
    boolean isActive() {
        return active;
    }
    
    /**
     * Sets whether this instance participates in the availability group
     */
    void setActive(boolean active) {
        this.active = active;
    }
    
    void setActiveNodes(String[] activeNodes) {
        this.activeNodes = activeNodes;
    }
    
    @Override
    public String toString() {
        return "AvailabilityZoneNotifier [" + (availabilityZoneName != null ? "availabilityZoneName=" + availabilityZoneName
                + ", " : "") + "active=" + active + ", " + (activeNodes != null ? "activeNodes="
                + Arrays.toString(activeNodes) : "") + "]";
    }

    private final String availabilityZoneName;
    /**
     * Starting inactive means the first evaluation that finds the local node calls join().
     */
    private boolean active = false;
    private String[] activeNodes = {};
    private static final String NODENAME = System.getProperty("com.lanbeto.platform.node.name");

    static final String AVAILABILITYZONE_FIELD_NAME = "availabilityZoneName";

    static final String BYZONE_KEY_NAME = "ByZone";

}
