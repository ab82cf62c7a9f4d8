/*
 * Starts one named operator of a module when the parent cluster notifier calls enable and stops it
 * on disable. getOrCreate finds or builds the one stored object for the operator's notifier path
 * name, passing the start node count as a constructor field, and then attaches the module; without
 * a module both callbacks log and return. A started flag limits each start or stop to one per
 * transition and changes only after the operator call succeeds. Before acting, both callbacks
 * compare the parent's active node list with its processing node count and log a warning when it
 * is short, yet go ahead with the start or stop.
 */
package com.melnodor.sb.runtime;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.annotation.ByReference;
import com.lanbeto.platform.annotation.KeyField;
import com.melnodor.sb.StreamBaseException;
import com.tibco.ep.dtm.ha.notifiers.ClusterNotifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unique on fullPathName alone, so one operator path has at most one cluster notifier.
 */
@com.lanbeto.platform.annotation.Key(fields = "fullPathName", name = "ByName", unique = true)
class ClusterAwareClusterNotifier extends ClusterNotifier 
{

	private static final Logger LOGGER = LoggerFactory.getLogger(ClusterAwareClusterNotifier.class);
	
	private final String fullPathName; // key
	private final String operatorName;

	/**
	 * True only after restartOperator has returned without error, and false again only after
	 * shutdownOperator has.
	 */
	private boolean started = false;
	
	/**
	 * Attached by getOrCreate after the lookup; null makes enable and disable do nothing.
	 */
	@ByReference
	private Module module;
	
	ClusterAwareClusterNotifier(
			@KeyField(fieldName="fullPathName") String fullPathName, 
			@KeyField(fieldName="operatorName") String operatorName,
			@KeyField(fieldName="clusterStartActiveNodes") long clusterStartActiveNodes) 
	{		
		// The node count goes only to the parent notifier and is not kept in a field here, so
		// toString does not show it.
		super(clusterStartActiveNodes);
		this.fullPathName = fullPathName;
		this.operatorName = operatorName;
	}

	
	static ClusterAwareClusterNotifier getOrCreate(Module module, String operatorName, long clusterStartActiveNodes){
		KeyManager<ClusterAwareClusterNotifier> km = new KeyManager<>();
		KeyQuery<ClusterAwareClusterNotifier> kq = km.createKeyQuery(ClusterAwareClusterNotifier.class, "ByName");
		KeyFieldValueList vl = new KeyFieldValueList();
		vl.add("fullPathName", ClusterAware.getNotifierPathName(operatorName, module));
		kq.defineQuery(vl);
		
		KeyFieldValueList additionalFields = new KeyFieldValueList();
		// Added as a long to match the constructor's clusterStartActiveNodes parameter.
		additionalFields.add("clusterStartActiveNodes", clusterStartActiveNodes);
		additionalFields.add("operatorName", operatorName);
		
		// For an existing object the node count passed now is not applied; the object keeps what
		// it was built with.
		ClusterAwareClusterNotifier notifier = kq.getOrCreateSingleResult(LockMode.WRITELOCK, additionalFields); 
		// Overwritten on every call, so the latest module is the one acted on.
		notifier.module = module;
		return notifier;
	}

	@Override
	protected void enable()
	{
		if(module == null){
			LOGGER.debug("Module has been removed for operator {} - likely due to re-start.  Ignoring enable()", operatorName);
			return;
		}
		
		if(!started){
			// The start goes ahead even if the main module is still not started after about two
			// seconds.
			waitModuleStarted();
			
			LOGGER.info("ClusterAwareClusterNotifier: starting operator {}.{} due to this node now active in the cluster", 
					module.getPath().toString(), operatorName);
			
			// Example: with 2 active nodes and a processing count of 3, the warning is logged and
			// the operator is still restarted.
			if(getActiveNodes().length < getProcessingNodeCount()){
				LOGGER.warn("ClusterAwareClusterNotifier: number of active nodes in the cluster is {}, but expecting {} for operator {}.{}.  Will still be started.", 
						getActiveNodes().length, getProcessingNodeCount(), module.getPath().toString(), operatorName);
			}
			
			try {
				module.restartOperator(operatorName, false);
				// A StreamBaseException skips this line, so the next enable tries the restart
				// again.
				started = true;
			} catch (StreamBaseException e) {
				LOGGER.warn(e.getMessage());
			}
		}
	}

	@Override
	protected void disable()
	{
		if(module == null){
			LOGGER.debug("Module has been removed for operator {} - likely due to re-start.  Ignoring disable()", operatorName);
			return;
		}
		
		if(started){
			waitModuleStarted();
			
			LOGGER.info("ClusterAwareClusterNotifier: stopping operator {}.{} due to this node not active in the cluster", 
					module.getPath().toString(), operatorName);
			
			// Same shortfall check as in enable; it only logs and never prevents the shutdown.
			if(getActiveNodes().length < getProcessingNodeCount()){
				LOGGER.warn("ClusterAwareClusterNotifier: number of active nodes in the cluster is {}, but expecting {} for operator {}.{}.  Will still be stopped.", 
						getActiveNodes().length, getProcessingNodeCount(), module.getPath().toString(), operatorName);
			}
			
			try {
				module.shutdownOperator(operatorName, false);
				// A failed shutdown leaves started true, so the next disable tries again.
				started = false;
			} catch (StreamBaseException e) {
				LOGGER.warn(e.getMessage());
			}
		}
	}
	
	// waits up to about two seconds for the main module to be started
	private void waitModuleStarted(){
		// isStarted is checked before each sleep, so the wait ends as soon as the main module
		// reports started.
		for(long count = 0; count<20 && !module.getMainModule().isStarted(); count++){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
	}
	
	@Override
	public String toString() {
		return "ClusterAwareClusterNotifier [fullPathName=" + fullPathName + ", operatorName=" + operatorName
				+ ", started=" + started + ", module=" + module + "]";
	}

}
