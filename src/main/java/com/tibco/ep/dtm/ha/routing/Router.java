package com.tibco.ep.dtm.ha.routing;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ResourceUnavailableException;
import com.lanbeto.platform.Shutdown;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.Managed;
import com.tibco.ep.dtm.ha.State;

/**
 * The base class for all routers
 *
 */
@Managed
@Key(fields= {"m_routerName","m_engineName"},name=Router.KEY_NAME,ordered=true,unique=true)
public abstract class Router {
	
	// The state of the router
	private State state = State.INITIAL;
	
	// The name of the key
	public static final String KEY_NAME= "ByRouterEngine";

	/**
	 * Statistics class
	 */
	public static class Stats {
		public int totalTuplesRouted;
		public int totalQueuedTuples;
		public int currentQueuedTuples;
		public int discardedQueuedTuples;
		public int flushedQueuedTuples;
	}

	// Router name plus engine name form the unique key, so each engine holds at most one router of
	// a given name.
	protected final String m_routerName;
	protected final String m_engineName;
	private final String m_nodeName;

	/**
	 * Constructor for derived classes
	 *
	 * @param routerName the name of the router. Must be unique in that engine
	 */
	protected Router(String routerName) {
		m_routerName = routerName;
		m_engineName= System.getProperty("com.lanbeto.platform.engine.name");
		m_nodeName= System.getProperty("com.lanbeto.platform.node.name");
		
		// Must come after the fields are set, since RouterHelper.getOrCreate reads m_routerName
		// and m_engineName.
		RouterHelper helper = RouterHelper.getOrCreate(this);

		// Both the helper and the router are deleted on exit. Deleting a BroadcastRouter also
		// fires its delete trigger, which removes its notifier.
		Shutdown.deleteOnExit(helper);
		Shutdown.deleteOnExit(this);
	}
	
	/**
	 * Get the name of the router
	 *
	 * @return the name of the router
	 */
	public String getRouterName() {
		return m_routerName;
	}
	
	/**
	 * Get the type of the router
	 *
	 * @return the type of the router
	 */
	public abstract String getRouterType();

    /**
     * Return the Router Availability Zone. Can be overridden by different routers
     * if needed 
     * 
     * @return Router Availability Zone
     */
    public String getRouterAvailabilityZone() {
        // The default empty string means no availability zone.
        return "";
    }
	
	/**
	 * Get the statistics of the router
	 *
	 * @return the statistics of the router
	 */
	public Stats getStats() {
		// The default returns a fresh Stats with every counter at zero.
		return new Stats();
	}
	
	/**
	 * Process a request
	 *
	 * @param nodeName the name of the node
	 * @param payload the payload
	 */
	public abstract void processRequest(String nodeName, byte[] payload);
	
	/**
	 * Send a request
	 *
	 * @param type the type of the request
	 * @param nodeName the request will be directed to
	 * @param payload the payload
	 */
	public abstract void sendRequest(RequestType type, String nodeName, byte[] payload);
	
	/**
	 * Send a request
	 *
     * @param type the type of the request
	 * @param disp the dispatcher to send to
	 * @param payload the payload
	 */
	void sendRequest(RequestType type, Dispatcher disp, byte[] payload) {
		assert(disp != null);
		
		// Requests are refused until configure() has run; the state starts as INITIAL and
		// configure is the only change shown.
		if (state != State.CONFIGURED) {
			throw new ResourceUnavailableException("Router " + m_routerName + " on node " + m_nodeName + " has not yet been configured");
		}

		if (type == RequestType.SYNCHRONOUS) {
			disp.processRequest(m_routerName, m_nodeName, payload);
		} else {
			// Only checked with assertions enabled; otherwise any type other than SYNCHRONOUS is
			// sent asynchronously.
			assert(type == RequestType.ASYNCHRONOUS);
			disp.processAsyncRequest(m_routerName, m_nodeName, payload);
		}
	}
	
	/**
	 * Called when this router has been configured. 
	 */
	public void configure() {
		state = State.CONFIGURED;
	}
	
	// Looks only at the router of this name on the current engine, and returns null if there is
	// none.
	public static Router getRouter(String routerName) {
        KeyManager<Router> km = new KeyManager<Router>();
        KeyQuery<Router> kq = km.createKeyQuery(Router.class, Router.KEY_NAME);
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_routerName", routerName);
        fvl.add("m_engineName", System.getProperty("com.lanbeto.platform.engine.name"));
        kq.defineQuery(fvl);
        return kq.getSingleResult(LockMode.READLOCK);
	}
}
