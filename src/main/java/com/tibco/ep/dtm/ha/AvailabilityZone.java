package com.tibco.ep.dtm.ha;

import com.lanbeto.platform.DeleteTrigger;
import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.annotation.KeyList;
import com.lanbeto.platform.annotation.Managed;
import com.lanbeto.platform.highavailability.Partition;
import com.lanbeto.platform.highavailability.PartitionManager;
import com.tibco.ep.dtm.ha.mappers.PartitionBalancer;
import com.tibco.ep.dtm.ha.notifiers.AvailabilityZoneNodeNotifier;
import com.tibco.ep.dtm.ha.routing.NodeDispatcher;
import com.tibco.ep.dtm.ha.routing.PartitionDispatcher;
import com.tibco.ep.dtm.ha.routing.PartitionedGroupRouter;
import com.tibco.ep.dtm.ha.routing.Router;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that represents an availability zone.   An availability zone is comprised of
 * a list of nodes managed by zero or more partitioned routers assigned to a data distribution policy.
 * An availability zone is identified by a configurable availability zone name.
 *
 */
@SuppressWarnings("serial")
@Managed
@KeyList(keys = {@Key(name = "ByName",   fields = {"availabilityZoneName"},  unique = true ),
                 @Key(name = "ByPolicy", fields = {"policy"},               unique = false, mutable = true)})
public final class AvailabilityZone implements DeleteTrigger
{
	private static final Logger logger = LoggerFactory.getLogger(AvailabilityZone.class);

    private final String availabilityZoneName;
    private DataDistributionPolicy policy;                          // Assumes only one data distribution policy per registered availability zone
    private static final String PARTITIONEDROUTERS = "partitionedRouters";
    private static final String NODES = "nodes";
    private static final long DEFAULT_VOTES = 0;
    private long percentageOfVotes = DEFAULT_VOTES;                 // Percentage of total nodes votes that determines whether partition stays active
    private long minimumNumberOfVotes = DEFAULT_VOTES;              // Minimum number of votes required for partition to stay active


    // Message Constants
	static final String AVAILABILITY_ZONE_DOESNT_EXIST = "Availability zone ''{0}'' does not exist";
	static final String POLICY_NOT_REGISTERED = "Availability zone ''{0}'' has not had a data distribution policy registered";
	static final String VOTES_OUT_OF_RANGE = "Node ''{0}'' votes must be greater than zero";
	static final String PERCENT_OUT_OF_RANGE = "Availability zone ''{0}'' percentage of votes most be between 0 and 100";
	static final String MINIMUM_OUT_OF_RANGE = "Availability zone ''{0}'' minimum number of votes most be greater than 0";
	static final String MULTIPLE_VOTES = "Only one of percentage of votes or minimum votes can be set";
	static final String ROUTER_CONNOT_BE_CREATED = "Partitioned router ''{0}'' could not be created - ''{1}''";
    static final String	ROUTER_DOES_NOT_EXIST = "Router ''{0}'' does not exist in availability zone ''{1}''";
	static public final String NODE_NOT_PART_OF_ZONE = "Node ''{0}'' is not part of availability zone ''{1}''";

	// Default names
	public static final String DEFAULT_DATA_DISTRIBUTION_POLICY = "default-dynamic-data-distribution-policy";
	public static final String DEFAULT_AVAILABILITY_ZONE = "default-cluster-wide-availability-zone";

    private AvailabilityZone(@KeyField(fieldName = "availabilityZoneName") String availabilityZoneName)
    {
        this.availabilityZoneName = availabilityZoneName;
    }

    /**
     * Gets or creates an @link {@link AvailabilityZone} object
     * @param availabilityZoneName  availability zone name
     * @return an {@link AvailabilityZone} object
     */
    public static AvailabilityZone getOrCreate(String availabilityZoneName)
    {
        assert (availabilityZoneName != null);

        KeyManager<AvailabilityZone> keyManager = new KeyManager<AvailabilityZone>();
        KeyQuery<AvailabilityZone> keyQuery = keyManager.createKeyQuery(AvailabilityZone.class, "ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("availabilityZoneName", availabilityZoneName);
        keyQuery.defineQuery(keyFieldValueList);

        KeyFieldValueList args = new KeyFieldValueList();
        // The zone is created from the key field alone when no match exists. It is write-locked so
        // the caller can modify it.
        return keyQuery.getOrCreateSingleResult(LockMode.WRITELOCK, args);
    }

    /**
     * Gets an @link {@link AvailabilityZone} object
     * @param availabilityZoneName  availability zone name
     * @return an {@link AvailabilityZone} object, or null if it does not exist
     */
    public static AvailabilityZone get(String availabilityZoneName)
    {
        assert (availabilityZoneName != null);

        KeyManager<AvailabilityZone> keyManager = new KeyManager<AvailabilityZone>();
        KeyQuery<AvailabilityZone> keyQuery = keyManager.createKeyQuery(AvailabilityZone.class, "ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("availabilityZoneName", availabilityZoneName);
        keyQuery.defineQuery(keyFieldValueList);

        // Write-locked so the caller can modify the zone; returns null when no zone has this name.
        return keyQuery.getSingleResult(LockMode.WRITELOCK);
    }

    /**
     * Checks to see if an @link {@link AvailabilityZone} object exists.
     * @param availabilityZoneName  availability zone name
     * @return true or false depending on whether an availability zone has been created or not.
     */
    public static boolean exists(String availabilityZoneName)
    {
        assert (availabilityZoneName != null);

        KeyManager<AvailabilityZone> keyManager = new KeyManager<AvailabilityZone>();
        KeyQuery<AvailabilityZone> keyQuery = keyManager.createKeyQuery(AvailabilityZone.class, "ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("availabilityZoneName", availabilityZoneName);
        keyQuery.defineQuery(keyFieldValueList);

        // A read lock is enough because only existence is checked.
        AvailabilityZone zone = keyQuery.getSingleResult(LockMode.READLOCK) ;
        if (zone != null)
        {
        	return true;
        }
        return false;
    }

    /**
     * Gets the availability zone names of the specified node
     * @param nodeName     name of the node to get zone names
     * @return  availability zone names as a string array
     */
    public static String[] getNodeAvailabilityZones(String nodeName)
    {
        List<String> zones = new ArrayList<String>();

        // Iterates without locks, so the result may not reflect changes being made concurrently.
        for (AvailabilityZone availabilityZone : ManagedObject.extent(AvailabilityZone.class, LockMode.NOLOCK))
        {
        	// When a partition balancer exists for the zone, it alone decides membership;
        	// otherwise the zone's node map is searched.
        	PartitionBalancer balancer = PartitionBalancer.find(availabilityZone);
        	if (balancer != null)
        	{
        		if (balancer.isNodePartOf(nodeName))
        		{
        			zones.add(availabilityZone.getName());
        		}
        	}
        	else
        	{
	            String nodeNames[] = availabilityZone.getNodes();
	            for (String zoneNodeName : nodeNames)
	            {
	                if (zoneNodeName != null && zoneNodeName.equals(nodeName))
	                {
	                    zones.add(availabilityZone.getName());
	                    // Stops after the first match so each zone is listed at most once.
	                    break;
	                }
	            }
        	}
        }
        return zones.toArray(new String[0]);
    }

    /**
     * Gets the availability zone name.
     * @return  availability zone name.
     */
    public String getName()
    {
        return this.availabilityZoneName;
    }


    /** Add node to availability zone
     * @param nodeName
     * @param votes
     * @throws HighAvailabilityException
     */
    public void addNode(String nodeName, long votes)
        throws HighAvailabilityException
    {
        assert (nodeName != null);
        logger.debug("zone:" + this.availabilityZoneName + " addNode nodeName:" + nodeName +
				" votes:" + votes);

        if (votes < 1)
        {
        	throw new HighAvailabilityException(MessageFormat.format(VOTES_OUT_OF_RANGE,
        				nodeName));
        }

        // Votes are stored as a decimal string, for example 3 becomes "3", and getNodeVotes parses
        // them back.
        ManagedMap.getOrCreate(this, NODES, nodeName, "" + votes);

        // Notify that the node has joined the availability zone
        AvailabilityZoneNodeNotifier notifier = AvailabilityZoneNodeNotifier.get(this.availabilityZoneName);
        if (notifier != null)
        {
            notifier.join(nodeName);
        }
    }



    /**
     * Sets the percentage of votes to determine whether a partition remains active
     * @param votes
     * @throws HighAvailabilityException
     */
    public void setPercentageOfVotes(long votes)
        throws HighAvailabilityException
    {
        logger.debug("zone:" + this.availabilityZoneName + " setPercentageOfVotes votes:" + votes);

        // Zero is accepted and equals DEFAULT_VOTES, so setting 0 clears the percentage and allows
        // a minimum to be set later.
        if (votes < 0 || votes > 100)
        {
        	throw new HighAvailabilityException(MessageFormat.format(PERCENT_OUT_OF_RANGE,
        															 this.availabilityZoneName));
        }

        // The two quorum settings exclude each other, and zero means unset.
        // setMinimumNumberOfVotes rejects zero, so once a minimum is set, a percentage can never
        // be set on this zone.
        if (this.minimumNumberOfVotes != DEFAULT_VOTES)
        {
        	throw new HighAvailabilityException(MULTIPLE_VOTES);
        }

        this.percentageOfVotes = votes;
    }

    /**
     * Sets the minimum number of votes to determine whether a partition remains active
     * @param votes
     * @throws HighAvailabilityException
     */
    public void setMinimumNumberOfVotes(long votes)
        throws HighAvailabilityException
    {
        logger.debug("zone:" + this.availabilityZoneName + " setMinimumNumberOfVotes votes:" + votes);

        if (votes <= 0)
        {
        	throw new HighAvailabilityException(MessageFormat.format(MINIMUM_OUT_OF_RANGE,
			 												   this.availabilityZoneName));
        }

        if (this.percentageOfVotes != DEFAULT_VOTES)
        {
        	throw new HighAvailabilityException(MULTIPLE_VOTES);
        }

        this.minimumNumberOfVotes = votes;
    }


    /**
     * Register a data distribution policy with the availability zone and activate it.
     * @param policy - Data distribution policy to register with this availability zone.
     * @throws HighAvailabilityException
     */
    public void registerDataDistributionPolicy(DataDistributionPolicy policy)
        throws HighAvailabilityException
    {
        assert (policy != null);

        this.policy = policy;

        logger.info("Registering availability zone '{}' to data distribution policy '{}'.  ", getName(), policy.getName());
        logger.info("Availability zone '{}' is configured with '{}'", getName(), this);
        logger.info("Data distribution policy '{}' is configured with '{}'", policy.getName(), policy);

        // Update the indexes with the new value of the policy field.
        KeyManager.updateIndexes(this);

        // Activate the data distribution policy
        policy.activate(this);

        // Initialize the node and partition dispatchers
        NodeDispatcher.initialize();
        PartitionDispatcher.initialize();

        // Restore any partitioned routers created before the data distribution policy was registered
        for (ManagedMap m : ManagedMap.getAll(this, PARTITIONEDROUTERS))
        {
            String routerName = m.getKey();
            String className = m.getValue();
            registerPartitionedRouter(routerName, className);
        }

        // If the availability zone was configured to activate quorum management for
        // this policy, activate the quorum manager
        if (this.minimumNumberOfVotes != DEFAULT_VOTES || this.percentageOfVotes != DEFAULT_VOTES)
        {
            QuorumManager.activate(this);
        }

        // Notify that all nodes of the availability zone have joined
        AvailabilityZoneNodeNotifier notifier = AvailabilityZoneNodeNotifier.get(this.availabilityZoneName);
        if (notifier != null)
        {
            for (String nodeName : getNodes())
            {
                notifier.join(nodeName);
            }
        }
    }

    /**
     * Gets the data distribution policy registered to this availability zone
     * @return A data distribution policy
     * @throws HighAvailabilityException
     */
    public DataDistributionPolicy getDataDistributionPolicy()
    		throws HighAvailabilityException
    {
    	if (this.policy == null)
    	{
    		throw new HighAvailabilityException(MessageFormat.format(POLICY_NOT_REGISTERED,
    				getName()));
    	}
    	return this.policy;
    }

    /**
     * Create a new partitioned router on all nodes. The partitioned router will not be
     * activated until the data distribution policy associated with this availability zone has been registered.
     * @param routerName - Name of the partitioned router
     * @param className - Name of the class where there exists a constructor accepting a parameter
     * 						of type String and a parameter of type String[]
     * @throws HighAvailabilityException
     */
    public void createPartitionedRouter(String routerName, String className)
        throws HighAvailabilityException
    {
    	// Search for the 2-parameter constructor
    	Constructor<?> dc;
    	try
    	{
    		// The empty array only supplies the String[] class for matching the (String, String[])
    		// signature.
    		dc = findPartitionConstructor(className, new String[] {});
    	}
    	catch(ClassNotFoundException e)
    	{
	    	throw new HighAvailabilityException(MessageFormat.format(ROUTER_CONNOT_BE_CREATED,
																	 routerName,
																	 "class " + className + " not found on " + System.getProperty("com.lanbeto.platform.engine.name")));
    	}
		if (dc !=null)
		{
			// Only the name and class are recorded here; the router is instantiated once a policy
			// is registered.
			ManagedMap.getOrCreate(this, PARTITIONEDROUTERS, routerName, className);
		}
		else
		{
	    	throw new HighAvailabilityException(MessageFormat.format(ROUTER_CONNOT_BE_CREATED,
																	 routerName,
																	 "constructor not found"));
		}
    }

    /**
     * Register a partitioned router. The partitioned router will not be
     * activated until the data distribution policy associated with this availability zone has been registered.
     * @param routerName
     * @throws HighAvailabilityException
     */
    public void registerPartitionedRouter(String routerName)
        throws HighAvailabilityException
    {
        // Determine the class of the router to be created based on the
        // name of the router.
        ManagedMap m = ManagedMap.get(this, PARTITIONEDROUTERS, routerName);
    	if (m == null)
    	{
    		throw new HighAvailabilityException(MessageFormat.format(ROUTER_DOES_NOT_EXIST,
    																routerName,
    																this.availabilityZoneName)
    		);
    	}

        String className = m.getValue();

        registerPartitionedRouter(routerName, className);
    }

    private void registerPartitionedRouter(String routerName, String className) throws HighAvailabilityException
    {
        // Get partitions from the data distribution policy
        String partitions[] = getDataDistributionPolicy().getPartitions().toArray(new String[0]);

        // If a router with this name already exists, it only needs to be
        // configured.
        PartitionedGroupRouter oldRouter = (PartitionedGroupRouter) Router.getRouter(routerName);
        if (oldRouter != null)
        {
            // A router that already exists under this name is reconfigured with the current
            // partitions rather than created again. It must be a PartitionedGroupRouter, or the
            // cast above throws ClassCastException.
            oldRouter.configure(this.availabilityZoneName, partitions);
            return;
        }

        // Search for the 2-parameter constructor.
    	Constructor<?> dc;
    	try
    	{
    		dc = findPartitionConstructor(className, partitions);
    	}
    	catch(ClassNotFoundException e)
    	{
	    	throw new HighAvailabilityException(MessageFormat.format(ROUTER_CONNOT_BE_CREATED,
																	 routerName,
																	 "class " + className + " not found on " + System.getProperty("com.lanbeto.platform.engine.name")));
    	}
    	// The class name came from the router map, which createPartitionedRouter writes only after
    	// finding a matching constructor.
    	assert(dc != null) : this;
    	// getDeclaredConstructors also returns non-public constructors, so access is opened before
    	// newInstance.
    	dc.setAccessible(true);
    	try
    	{
    		// The constructor receives null for partitions; the real partition list is supplied by
    		// configure on the next line.
    		PartitionedGroupRouter obj = (PartitionedGroupRouter)dc.newInstance(routerName, null);
    		obj.configure(this.availabilityZoneName, partitions);
    	}
    	catch (InstantiationException | IllegalAccessException | IllegalArgumentException
    			| InvocationTargetException e)
    	{
	    	throw new HighAvailabilityException(	MessageFormat.format(ROUTER_CONNOT_BE_CREATED,
																	 routerName,
																	 e.getMessage()));
    	}
    }

    /**
     * Deletes a partitioned router from the availability zone
     * @param routerName - router to be deleted
     */
    public void deletePartitionedRouter(String routerName)
    {
    	ManagedMap m = ManagedMap.get(this, PARTITIONEDROUTERS, routerName);
    	if (m != null)
    	{
    		ManagedObject.delete(m);
    	}
    }

    /**
     * Gets the votes for a specific node
     * @param nodeName - node name
     * @return votes the number of votes assigned to the specified node
     */
    public long getNodeVotes(String nodeName)
    {
        // Throws NullPointerException when the node is not in this zone.
        return Long.parseLong(ManagedMap.get(this, NODES, nodeName).getValue());
    }

    /**
     * Delete node from the availability zone
     * @param nodeName
     */
    public void deleteNode(String nodeName)
    {
        logger.debug("zone:" + this.availabilityZoneName + " deleteNode nodeName:" + nodeName);

        ManagedMap m = ManagedMap.get(this, NODES, nodeName);
        if (m != null)
        {
        	ManagedObject.delete(m);
        }

        // leave is sent even when the node had no map entry.
        AvailabilityZoneNodeNotifier notifier = AvailabilityZoneNodeNotifier.get(this.availabilityZoneName);
        if (notifier != null)
        {
            notifier.leave(nodeName);
        }
    }

    /**
     * Gets the percentage of votes for a node to determine whether a partition remains active
     * @return percentage of votes specified for this availability zone.  If available, zero otherwise.
     */
    public long getPercentageOfVotes()
    {
        return this.percentageOfVotes;
    }

    /**
     * Gets the minimum number of votes to determine whether a partition remains active
     * @return minimum number of votes specified for this availability zone.  If available, zero otherwise.
     */
    public long getMinimumNumberOfVotes()
    {
        return this.minimumNumberOfVotes;
    }

    /**
     * Return list of nodes associated with this Availability Zone
     * @return array of node names
     */
    public String[] getNodes()
    {
        ArrayList<String> nodes = new ArrayList<String>();

        for (ManagedMap m : ManagedMap.getAll(this, NODES))
        {
            nodes.add(m.getKey());
        }

        return nodes.toArray(new String[0]);
    }

    /**
     * Initiates a rebalance of the partitions for this availability zone.
     * @param properties     partition properties providing the number of threads and
     *                       the number of objects locked per transaction
     */
    public void reBalance(Partition.Properties properties)
        throws HighAvailabilityException
    {
    	// An empty restore node name is passed, which the other overload also treats as no restore
    	// node.
    	getDataDistributionPolicy().rebalance(this,
    										  properties.getNumberOfThreads(),
    										  properties.getObjectsLockedPerTransaction(),
    										  "",
    										  PartitionManager.EnableAction.JOIN_CLUSTER_RESTORE);

    }

    public void reBalance(Long numberofthreads, Long objectspertransaction, String restorefromnode, PartitionManager.EnableAction enableAction)
    	throws HighAvailabilityException
    {
    	// A null or empty restore node skips the membership check and is passed to the policy as
    	// given.
    	if (restorefromnode != null && restorefromnode.length() > 0)
    	{
	    	// Make sure restore from node is a valid member
	    	if (ManagedMap.get(this, NODES, restorefromnode) == null)
	    	{
	    		throw new HighAvailabilityException(MessageFormat.format(NODE_NOT_PART_OF_ZONE,
	    																 restorefromnode,
	    																 this.availabilityZoneName));
	    	}
    	}
    	getDataDistributionPolicy().rebalance(this, numberofthreads, objectspertransaction, restorefromnode, enableAction);
    }


    /**
     * Checks whether this availability zone is rebalancing its partitions
     * @return true if rebalancing, false otherwise
     */
    public boolean isRebalancing()
    {
        try
        {
			return getDataDistributionPolicy().isRebalancing(this.getName());
		}
        catch (HighAvailabilityException e)
        {
			return false;
		}
    }

    /**
     * Gets the quorum status for this availability zone
     * @return a string representation of the quorum status.
     */
    public String getQuorumStatus()
    {
        return QuorumManager.getStatus(this);
    }

    private static Constructor<?> findPartitionConstructor(String className, String partitions[])
    	throws ClassNotFoundException
    {
    	Class<?> cls = Class.forName(className);
    	logger.debug("searching for constructor in class {}", cls.getName());
    	Constructor<?>[] clist = cls.getDeclaredConstructors();
    	for (Constructor<?> c : clist)
    	{
    		logger.debug("examining constructor {} for class {}", c.toGenericString(), cls.getName());
    		Class<?>[] params = c.getParameterTypes();
    		// Parameter types must match exactly (String, String[]), and the first match in
    		// reflection order is returned. Returns null when none matches.
    		if (params.length == 2 && params[0].equals(String.class) && params[1].equals(partitions.getClass()))
    		{
    			return c;
    		}
    	}
    	return null;
    }

    /**
     * Deactivates all the partitions for this availability zone.
     */
    public void deactivatePartitions()
        throws HighAvailabilityException
    {
        logger.debug("deactivating all partitions");
    	getDataDistributionPolicy().deactivatePartitions();
    }


    public void deactivateQuorum()
    {
        QuorumManager.deactivate(this);
    }

    @Override
    public void uponDelete()
    {
    	// Remove all registered routers
        for (ManagedMap m : ManagedMap.getAll(this, PARTITIONEDROUTERS))
        {
			ManagedObject.delete(m);
        }

        for (ManagedMap m : ManagedMap.getAll(this, NODES))
        {
			ManagedObject.delete(m);
		}
    }

    @Override
    public String toString()
    {
    	String nodes = "";

    	for (ManagedMap m : ManagedMap.getAll(this, NODES))
    	{
    		if (nodes.length() > 0)
    		{
    			nodes += " ";
    		}
			nodes += "[name=" + m.getKey() + ",votes=" + m.getValue() + "]";
		}

    	// Example: "[nodes=[name=A,votes=1] [name=B,votes=2], percentageOfVotes=0,
    	// minimumNumberOfVotes=0]". Empty sections are omitted.
    	return "[" +
    			(ManagedMap.getAllAsString(this, PARTITIONEDROUTERS).length() > 0 ? "partitionedRouters=" + ManagedMap.getAllAsString(this, PARTITIONEDROUTERS) + ", " : "") +
    	        (ManagedMap.getAllAsString(this, NODES).length() > 0 ? "nodes=" + nodes + ", " : "") +
    			"percentageOfVotes=" + this.percentageOfVotes + ", " +
    			"minimumNumberOfVotes=" + this.minimumNumberOfVotes +
    			"]";
    }
}
