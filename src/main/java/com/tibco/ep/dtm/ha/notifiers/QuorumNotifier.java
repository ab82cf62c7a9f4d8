package com.tibco.ep.dtm.ha.notifiers;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.annotation.KeyList;
import com.lanbeto.platform.annotation.Managed;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Base class for notifiers bound to the quorum of an availability zone.
 * <p>
 * For scenarios to be aware about the cluster as whole,
 * use a {@link ClusterNotifier} instead.
 * 
 */
@Managed
@KeyList(keys ={
    @Key(name = QuorumNotifier.BY_AVAILABILITY_ZONE_KEY, unique = false, ordered = false, fields = QuorumNotifier.AVAILABILITY_ZONE_FIELD),
})
public abstract class QuorumNotifier
{
    /**
     * Constructor
     * @param availabilityZoneName
     */
    protected QuorumNotifier(@KeyField(fieldName = QuorumNotifier.AVAILABILITY_ZONE_FIELD) String availabilityZoneName) {
        // The zone name is a non-unique key, so one zone can have several notifiers.
        this.availabilityZoneName = availabilityZoneName;
    }

    /**
     * Gets the underlying availability zone
     * @return
     */
    public String getAvailabilityZone() {
        return availabilityZoneName;
    }

    /**
     * Gets all notifiers based on an availabilty zone
     * @param availabilityZoneName
     * @param lockMode
     * @return
     */
    public static Iterable<QuorumNotifier> getNotifier(String availabilityZoneName, LockMode lockMode) {
        KeyManager<QuorumNotifier> km = new KeyManager<>();
        KeyQuery<QuorumNotifier> keyQuery = km.createKeyQuery(QuorumNotifier.class, QuorumNotifier.BY_AVAILABILITY_ZONE_KEY);
        KeyFieldValueList keyFields = new KeyFieldValueList();
        keyFields.add(QuorumNotifier.AVAILABILITY_ZONE_FIELD, availabilityZoneName);
        keyQuery.defineQuery(keyFields);
        // The caller picks the lock. Deleting needs WRITELOCK, as in deleteNotifier.
        return keyQuery.getResults(lockMode);
    }
    

    /**
     * Creates a quorum notifier class
     * @param className class name
     * @param availabilityZoneName name of the availability zone
     */
    public static void createNotifier(String className, String availabilityZoneName)
    {
        Class<?> myClass;
        try
        {
            // className must be fully qualified and loadable. The class needs a constructor that
            // takes only the zone name as a String.
            myClass = Class.forName(className);

            Constructor<?> ctor = myClass.getDeclaredConstructor(String.class);
            // This allows a non-public constructor.
            ctor.setAccessible(true);            
            // The new managed object is kept by the runtime and found later through getNotifier;
            // it is not returned.
            ctor.newInstance(availabilityZoneName);
        }
        catch (ClassNotFoundException e)
        {
            throw new RuntimeException(e);
        }
        catch (NoSuchMethodException e)
        {
            throw new RuntimeException(e);
        }
        catch (SecurityException e)
        {
            throw new RuntimeException(e);
        }
        catch (InstantiationException e)
        {
            throw new RuntimeException(e);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
        catch (IllegalArgumentException e)
        {
            throw new RuntimeException(e);
        }
        catch (InvocationTargetException e)
        {
            throw new RuntimeException(e);
        }        
    }
    
    
    /**
     * Deletes quorum notifier
     * @param availabilityZoneName
     */
    public static void deleteNotifier(String availabilityZoneName)
    {
        // Deletes every notifier for the zone. An unknown zone does nothing.
        for (QuorumNotifier qn : getNotifier(availabilityZoneName, LockMode.WRITELOCK)) {
            if (qn != null)
                ManagedObject.delete(qn);
        }        
    }
    /**
     * Invoked on activation
     */
    public abstract void activate();

    /**
     * Invoked before deactivation
     * @param msgCallback
     * @return
     */
    public abstract boolean preDeactivate(String msgCallback);

    /**
     * Invoked after deactivation
     */
    public abstract void postDeactivate();

    public static final String BY_AVAILABILITY_ZONE_KEY = "ByAvailabilityZone";
    // Must equal the field name of availabilityZoneName, because the key refers to it by this
    // string.
    public static final String AVAILABILITY_ZONE_FIELD = "availabilityZoneName";
    private final String availabilityZoneName;
}
