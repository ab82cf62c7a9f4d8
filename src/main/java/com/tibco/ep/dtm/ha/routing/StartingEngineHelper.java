package com.tibco.ep.dtm.ha.routing;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.Shutdown;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.annotation.Asynchronous;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.annotation.Managed;
import com.lanbeto.platform.ktvmadmin.engine.EngineRecord;

/**
 * Helper attributes and methods related to engine startup handling.
 */
@Managed
@Key(name="ByName", fields={"name"}, unique=true)
public class StartingEngineHelper
{
    /**
     * Create the unique managed object instance of helper, or return it if it already exists.
     * 
     * @return The unique instance of the helper. 
     */
    public static StartingEngineHelper createSingleton()
    {
        // Looks up the helper under the fixed key SINGLETON_NAME and creates it on the first call,
        // with a write lock. The ByName key is unique, so repeated calls return the same instance.
        return StartingEngineHelper.getOrCreate(SINGLETON_NAME);
    }

    /**
     * Get the unique managed object instance of helper.
     * 
     * @return The unique instance of the helper, or null if it does not exist.
     */
    public static StartingEngineHelper getSingleton()
    {
        // Reads without a lock. Returns null until createSingleton has run.
        return StartingEngineHelper.get(SINGLETON_NAME, LockMode.NOLOCK);
    }

    /**
     * Get or create a mo instance of the single StartingEngineHelper instance.
     * 
     * @param name The name of the object to create.
     * @return The StartingEngineHelper instance.
     */
    static StartingEngineHelper getOrCreate(String name)
    {
        KeyManager<StartingEngineHelper> km = new KeyManager<StartingEngineHelper>();
        KeyQuery<StartingEngineHelper> kq = km.createKeyQuery(StartingEngineHelper.class, "ByName");
        KeyFieldValueList fvl = new KeyFieldValueList();        
        fvl.add("name",name);
        kq.defineQuery(fvl);
        
        // Returns the existing object with this name or creates one. The write lock lasts until
        // the enclosing transaction ends.
        return kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
    }
    
    /**
     * Get a mo instance of the single StartingEngineHelper instance.
     * 
     * @param name The name of the object to get.
     * @return The StartingEngineHelper instance or null if not existing.
     */
    static StartingEngineHelper get(String name, LockMode lockMode)
    {
        KeyManager<StartingEngineHelper> km = new KeyManager<StartingEngineHelper>();
        KeyQuery<StartingEngineHelper> kq = km.createKeyQuery(StartingEngineHelper.class, "ByName");
        KeyFieldValueList fvl = new KeyFieldValueList();        
        fvl.add("name",name);
        kq.defineQuery(fvl);
        
        return (kq.getSingleResult(lockMode));
    }

    /**
     * Is an engine in this process in the process of starting.
     * @return True if any starting engine sprite exists.
     */
    static boolean isEngineStarting()
    {
        // Counts sprites for every engine, so this is true while any engine in the process is
        // still starting.
        return(ManagedObject.cardinality(StartingEngine.class) > 0);
    }
    
    /**
     * Is the named engine in this process in the process of starting.
     * @return True if a starting engine sprite exists for the engine.
     */
    static boolean isEngineStarting(final String engineName)
    {
        final KeyManager<StartingEngine> km = new KeyManager<StartingEngine>();
        final KeyQuery<StartingEngine> kq = km.createKeyQuery(StartingEngine.class, "ByEngineName");
        final KeyFieldValueList fvl = new KeyFieldValueList();        
        fvl.add("engineName",engineName);
        kq.defineQuery(fvl);

        // Uses the ByEngineName key. A name with no sprite gives zero, and so false.
        return(kq.cardinality() > 0);
    }

    private final static String SINGLETON_NAME = "System::administration";

    private final String name;

    // Prevent external construction
    private StartingEngineHelper(@KeyField(fieldName="name")String name)
    {
        this.name = name;
    }

    /**
     * Update the whitebox state
     * 
     * @param engineName                The name of the engine.
     * @param fragmentType              The type of engine, currently only ep-eventflow-fragment is supported.
     * @param eventflowFragmentURI      The event flow fragment.
     */
    void setWhiteboxState(String engineName, String fragmentType,
            String eventflowFragmentURI)
    {
        // Creates the record if it is missing, otherwise overwrites both fields. Storing a
        // non-empty URI is what lets the startup poll finish and delete the sprite.
        createEngineState(engineName, fragmentType, eventflowFragmentURI);
    }

    /**
     * Callback when an engine is stopped to be able to free any resources associated with the engine.
     * 
     * @param engineName The name of the engine that has stopped.
     */
    void clearWhiteboxState(String engineName)
    {
        // Removing the record also ends any running startup poll for this engine, because a
        // missing record counts as complete.
        deleteEngineState(engineName);
    }

    // Getters
    String getName()
    {
        return this.name;
    }

    @Asynchronous(isolationLevel = Transaction.IsolationLevel.READ_COMMITTED_SNAPSHOT)
    public void asyncCreateStartingEngineSprite(String engineName)
    {
        // Null when there is no engine record or the fragment type is not ep-eventflow-fragment.
        // Polling starts only when a sprite was created.
        StartingEngine startingEngine = createStartingEngineSprite(engineName);
        if (startingEngine != null)
        {
            asyncPollEngineStartupComplete(engineName);
        }
    }

    /**
     * Create a sprite to indicate an engine is starting. Returns the created sprite.
     * 
     * @param engineName The name of the engine that is starting.
     * @return The sprite created to indicate engine is starting.
     */
    StartingEngine createStartingEngineSprite(String engineName)
    {
        StartingEngine startingEngine = null;
        // Ensure engine is a type we expect to find in this process
        EngineRecord engineRecord = getEngineRecord(engineName);
        // Only eventflow fragment engines get a sprite. Any other type, or an engine with no
        // record yet, leaves the result null.
        if ((engineRecord != null) && engineRecord.fragmentType.equals("ep-eventflow-fragment"))
        {
            startingEngine = StartingEngine.getOrCreate(engineName);
            // Registers the sprite for deletion on exit, so it is also removed if the process
            // stops before polling sees startup complete.
            Shutdown.deleteOnExit(startingEngine);
        }
        return startingEngine;
    }

    /**
     * Delete the starting engine sprite.
     * 
     * @param engineName The name of the engine that has completed startup or stopped.
     */
    public void deleteStartingEngineSprite(String engineName)
    {
        // Write lock because the sprite may be deleted. A missing sprite is ignored, so repeated
        // calls are harmless.
        StartingEngine startingEngine = StartingEngine.get(engineName, LockMode.WRITELOCK);
        if (startingEngine != null)
        {
            ManagedObject.delete(startingEngine);
        }
    }

    /**
     * Poll waiting for the engine to start. Once started or if engine cannot be located then delete the sprite.
     * 
     * @param engineName The name of the engine that is being polled for startup.
     */
    @Asynchronous(isolationLevel = Transaction.IsolationLevel.READ_COMMITTED_SNAPSHOT)
    private void asyncPollEngineStartupComplete(String engineName)
    {
        // Ends when the record is gone or carries a non-empty URI. Until then it checks again
        // about once a second.
        if (isEngineStartupComplete(engineName))
        {
            deleteStartingEngineSprite(engineName);
        }
        else
        {
            try
            {
                // Retry once a second
                Thread.sleep(1000);
            }
            catch (InterruptedException ie)
            {
            }
            // The next check is a new call of this method, so the sprite stays until one of the
            // two end conditions holds.
            asyncPollEngineStartupComplete(engineName);            
        }
    }

    /**
     * Has the engine startup completed or engine has stopped.
     * 
     * @param engineName The name of the engine under test.
     * @return True if the engine has completed startup or has stopped.
     */
    private boolean isEngineStartupComplete(String engineName)
    {
        EngineRecord engineRecord = getEngineRecord(engineName);
        if (engineRecord == null)
        {
            // A missing record means the engine stopped or was never recorded. Both end polling.
            return(true);
        }
        else
        {
            // engine record exists, check for startup complete via eventFlowFragmentUri which is updated only after engine is ready
            String eventFlowFragmentURI = engineRecord.eventFlowFragmentURI; 
            // A null URI and an empty string both mean the engine is not ready yet.
            return ((eventFlowFragmentURI != null) && (eventFlowFragmentURI.length() > 0));
        }
    }
    
    /**
     * Get the instance of the Discovery engine record for the given engine name.
     * 
     * @param engineName The name of the engine to fetch an engine record for.
     * @return The engine record or null if it doesn't exist.
     */
    EngineRecord getEngineRecord(String engineName)
    {
        KeyManager<EngineRecord> km = new KeyManager<EngineRecord>();
        KeyQuery<EngineRecord> kq = km.createKeyQuery(EngineRecord.class, "ByName");
        KeyFieldValueList fields = new KeyFieldValueList();
        fields.add("name", engineName);
        kq.defineQuery(fields);

        // Null when no record with this name exists.
        return kq.getSingleResult(LockMode.READLOCK);
    }

    /**
     * Create the engine state for the sprite
     * 
     * @param engineName                The name of the engine.
     * @param fragmentType              The fragment type, currently only we can only handle ep-eventflow-fragment.
     * @param eventFlowFragmentURI      The ladmin URI for the engine event flow fragment.
     */
    private void createEngineState(final String engineName,
            String fragmentType, String eventFlowFragmentURI)
    {
        KeyManager<EngineRecord> km = new KeyManager<EngineRecord>();
        KeyQuery<EngineRecord> kq = km.createKeyQuery(EngineRecord.class, "ByName");
        KeyFieldValueList fields = new KeyFieldValueList();
        fields.add("name", engineName);
        kq.defineQuery(fields);

        // Creates the record when absent. An existing record keeps its identity and has both
        // fields replaced.
        EngineRecord engineRecord = kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
        engineRecord.fragmentType = fragmentType;
        engineRecord.eventFlowFragmentURI = eventFlowFragmentURI;
    }

    /**
     * Delete the EngineState MO instance.
     * 
     * @param engineName The name of the engine to delete state for.
     */
    private void deleteEngineState(final String engineName)
    {
        KeyManager<EngineRecord> km = new KeyManager<EngineRecord>();
        KeyQuery<EngineRecord> kq = km.createKeyQuery(EngineRecord.class, "ByName");
        KeyFieldValueList fields = new KeyFieldValueList();
        fields.add("name", engineName);
        kq.defineQuery(fields);

        // Nothing to do when no record exists, so clearing an unknown engine is allowed.
        EngineRecord engineRecord = kq.getSingleResult(LockMode.READLOCK);
        if (engineRecord != null)
        {
            ManagedObject.delete(engineRecord);
        }
    }

}
