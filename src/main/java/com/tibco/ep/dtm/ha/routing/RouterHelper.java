/*
 * Links a router name and engine name pair to the Router object living in that engine. The Router
 * constructor calls getOrCreate. Dispatcher queries helpers by router name and calls
 * processRequest on each one, which forwards the payload to the held router.
 */
package com.tibco.ep.dtm.ha.routing;

import com.lanbeto.internal.Pinned;
import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.annotation.Managed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Managed
@Key(fields= {"m_routerName","m_engineName"},name=RouterHelper.KEY_NAME,ordered=true,unique=true)
class RouterHelper {
	
	private static final Logger m_logger = LoggerFactory.getLogger(RouterHelper.class);
	
	public static final String KEY_NAME="ByRouterEngine";

	// May be null, in which case processRequest logs a warning instead of forwarding.
	Router m_router;
	final String m_routerName;
	final String m_engineName;
	
	RouterHelper(@KeyField(fieldName="m_routerName")String routerName, @KeyField(fieldName="m_engineName") String engineName) {
		m_routerName=routerName;
		m_engineName=engineName;
	}
	
	static RouterHelper getOrCreate(Router router) {
		KeyManager<RouterHelper> km = new KeyManager<RouterHelper>();
		KeyQuery<RouterHelper> kq = km.createKeyQuery(RouterHelper.class,KEY_NAME);
		KeyFieldValueList fvl = new KeyFieldValueList();
		fvl.add("m_routerName",router.m_routerName);
		fvl.add("m_engineName", router.m_engineName);

		kq.defineQuery(fvl);

		KeyFieldValueList additionalFields = new KeyFieldValueList();
		additionalFields.add("m_router",router);
		// The additional fields apply only when a new helper is created. An existing helper keeps
		// its stored reference, so the null check below fills it in only when it is missing.
		RouterHelper helper = kq.getOrCreateSingleResult(LockMode.READLOCK,additionalFields);
		if (helper.m_router==null) {
			helper.m_router=router;
		}
		return helper;
	}
	
	String getEngineName () {
	    return m_engineName;
	}

	// Pinned, so the call runs on the engine that holds this helper, where its m_router reference
	// can be used.
	@Pinned
	void processRequest(String nodeName, byte[] payload) {
		m_logger.trace("processRequest from node {} called on engine {}", nodeName, System.getProperty("com.lanbeto.platform.engine.name"));

		if (m_router != null) {
			m_router.processRequest(nodeName, payload);
		} else {
			m_logger.warn("Cannot call processRequest from node {} on engine {} - router {} no-longer exists", nodeName, System.getProperty("com.lanbeto.platform.engine.name"), m_routerName);
		}
	}
	
}
