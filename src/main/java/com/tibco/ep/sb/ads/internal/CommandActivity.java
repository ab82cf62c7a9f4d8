package com.tibco.ep.sb.ads.internal;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.QueryScope;
import com.lanbeto.platform.annotation.ByReference;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.annotation.Managed;
import com.tibco.ep.dtm.dispatch.DirectedTarget;
import com.tibco.ep.sb.ads.ArtifactException;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents the activity of executing commands on a StreamBase engine.
 */
@Managed
@Key(name = "primary",
     fields = "m_name",
     unique = true,
     ordered = false)
class CommandActivity
{

    /**
     * The commands to track
     */
    enum Command {

        /**
         * This is the only command; setExecutionTime and getExecutionTime assert it.
         */
        DISPLAY_REQUIRED
    }

    /** The SLF4J logger. */
    private final static Logger m_logger = LoggerFactory.getLogger(CommandActivity.class);

    // Engine name
    private static final String ENGINE_NAME =
            System.getProperty("com.lanbeto.platform.engine.name");

    // Node name
    private static final String NODE_NAME = System.getProperty("com.lanbeto.platform.node.name");


    /**
     * The primary key.
     */
    private final String m_name;

    /**
     * Timestamps are read and written only on this engine, through CommandActivityDirectedTarget.
     */
    private final String m_engineName;

    /**
     * The set of command timestamps.
     */
    @ByReference
    private Map<Command, Date> m_activityTimestamps;

    /**
     * Initialize the object on the local node and system::administration engine.
     */
    static void initialize()
    {
        // The entry is keyed by node name and owned by the administration engine.
        // ComponentNotifier calls this only on that engine.
        initialize(NODE_NAME, "System::administration");
    }

    /**
     * Initialize the object for the specified {@code name} and {@code engineName}.
     */
    static void initialize(final String name, final String engineName)
    {
        // Query the database for the command activity
        KeyManager<CommandActivity> km =
                new KeyManager<>();
        // The "primary" key is unique on m_name, so each name has at most one entry.
        KeyQuery<CommandActivity> kq =
                km.createKeyQuery(CommandActivity.class,
                                  "primary");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_name", name);

        KeyFieldValueList additionalFields = new KeyFieldValueList();
        additionalFields.add("m_engineName", engineName);
        // These values are applied only when the entry is created. An existing entry keeps its
        // engine name and map.
        additionalFields.add("m_activityTimestamps", new ConcurrentHashMap<Command, Date>());

        // Set the query
        kq.defineQuery(fvl);
        // QUERY_LOCAL limits the lookup or creation to objects on this node.
        kq.setQueryScope(QueryScope.QUERY_LOCAL);

        // Enforce Uniqueness of the names
        kq.getOrCreateSingleResult(LockMode.NOLOCK, additionalFields);
    }


    /**
     * Delete the {@code CommandActivity} object for this node.
     */
    static void delete()
    {
        // Query for the command activity of this node
        KeyManager<CommandActivity> km =
                new KeyManager<>();
        KeyQuery<CommandActivity> kq =
                km.createKeyQuery(CommandActivity.class,
                                  "primary");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_name", NODE_NAME);

        // Set the query
        kq.defineQuery(fvl);
        kq.setQueryScope(QueryScope.QUERY_LOCAL);

        // Delete the entry if found
        CommandActivity notifier =  kq.getSingleResult(LockMode.WRITELOCK);
        // The query returns null when no entry exists, and an empty object is skipped as well.
        if ( notifier != null && !ManagedObject.isEmpty(notifier) )
        {
            ManagedObject.delete(notifier);
        }
    }

    /**
     * Returns the command activity for this node.
     * @return Returns null or the object if found.
     */
    static CommandActivity get()
    {
        // Returns null when initialize has not run for this node.
        return get(NODE_NAME);
    }

    /**
     * Returns the command activity for the specified {@code name}.
     * @return Returns null or the object if found.
     */
    static CommandActivity get( final String name )
    {
        KeyManager<CommandActivity> km =
                new KeyManager<>();
        KeyQuery<CommandActivity> kq =
                km.createKeyQuery(CommandActivity.class,
                                  "primary");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_name", name);

        // Set the query
        kq.defineQuery(fvl);
        kq.setQueryScope(QueryScope.QUERY_LOCAL);

        // Return null or the object
        return kq.getSingleResult(LockMode.NOLOCK);
    }


    /**
     * Constructs a {@code CommandActivity} object.
     */
    private CommandActivity( @KeyField(fieldName = "m_name")
    final String name,
                          @KeyField(fieldName = "m_engineName")
                          final String engineName,
                          @KeyField(fieldName = "m_activityTimestamps")
                          final Map<Command, Date> activityTimestamps )
    {
        m_name = name;
        m_engineName = engineName;
        m_activityTimestamps = activityTimestamps;
    }

    /**
     * Updates the activity for the specified {@code command} using a distributed DTM target on the engine
     * for this {@code CommandActivity} entry.
     */
    void activity( final Command command )
    {
        // Set parameter
        CommandActivityParameter parameter =
                new CommandActivityParameter(m_name,
                                             CommandActivityParameter.Action.SET,
                                             command);

        // Invoke a dtm target that executes on the engine
        try
        {
            // The timestamp is written on the owning engine, not in the caller's context.
            // Invocation failures are logged at info and otherwise ignored.
            DirectedTarget.invoke(CommandActivityDirectedTarget.TARGET_NAME, m_engineName, parameter);
        }
        catch (ReflectiveOperationException e)
        {
            m_logger.info("Unable to record the execution time of command {}: {}.",
                          command,
                          e.getMessage());
            // The finally block still runs after this return, so the parameter is deleted on every
            // path.
            return;
        }
        finally
        {
            // Clean up memory
            ManagedObject.delete(parameter);
        }
    }

    /**
     * Returns null if the command was never recorded. Invocation failures are wrapped in
     * ArtifactException.
     */
    Date getLastActivity( final Command command )
            throws ArtifactException
    {
        // Set parameter
        CommandActivityParameter parameter =
                new CommandActivityParameter(m_name,
                                             CommandActivityParameter.Action.GET,
                                             command);
        CommandActivityReturn returnValue = null;

        // Invoke a dtm target that executes on the engine
        try
        {
           returnValue =(CommandActivityReturn)DirectedTarget.invoke(CommandActivityDirectedTarget.TARGET_NAME, m_engineName, parameter);
           // The timestamp is read before finally deletes the returned managed object.
           return returnValue.getTimestamp();
        }
        catch (ReflectiveOperationException e)
        {
            throw new ArtifactException(e);
        }
        finally
        {
            // Clean up memory
            ManagedObject.delete(parameter);
            if ( returnValue != null )
                ManagedObject.delete(returnValue);
        }
    }

    boolean hasActivityAfter( final Command command,
                              final Date date )
            throws ArtifactException
    {
        Date lastActivity = getLastActivity(command);
        // No recorded activity yields false. The comparison is strict, so a timestamp equal to the
        // date also yields false.
        return lastActivity == null ? false : lastActivity.after(date);
    }


    /**
     * Ran in the context of the directed target.
     */
    void setExecutionTime(final Command command)
    {
        // Confirmed running in the correct context - catch issues in the test cases if not.
        assert(command == Command.DISPLAY_REQUIRED);
        // This must run on the engine that owns the entry, which is what the directed target
        // provides.
        assert(ENGINE_NAME.equals(m_engineName));
        // The time recorded is the owning engine's clock at the moment the command runs there.
        m_activityTimestamps.put(command, new Date());
    }

    /**
     * Ran in the context of the directed target.
     */
    Date getExecutionTime(final Command command)
    {
        // Confirmed running in the correct context - catch issues in the test cases if not.
        assert(command == Command.DISPLAY_REQUIRED);
        assert(ENGINE_NAME.equals(m_engineName));
        return m_activityTimestamps.get(command);
    }
}
