/*
 * Restarts one named operator of a module when quorum is regained on an availability zone, and
 * shuts it down when quorum is lost, through the parent quorum notifier's activate and
 * preDeactivate callbacks. Objects are keyed by both the operator's notifier path name and the
 * zone name, so one operator can have a separate notifier per zone. getOrCreate finds or builds
 * the object and attaches the module, and both callbacks log and return while no module is
 * attached. No started flag is kept, so each callback acts every time it is called.
 */
package com.melnodor.sb.runtime;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.annotation.ByReference;
import com.lanbeto.platform.annotation.KeyField;
import com.melnodor.sb.StreamBaseException;
import com.tibco.ep.dtm.ha.notifiers.QuorumNotifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Two key fields: the same operator path with two different zones gives two separate notifiers.
 */
@com.lanbeto.platform.annotation.Key(fields = {"fullPathName", "availabilityZoneName"}, name = "ByName", unique = true)
class ClusterAwareQuorumNotifier extends QuorumNotifier 
{

	private static final Logger LOGGER = LoggerFactory.getLogger(ClusterAwareQuorumNotifier.class);
	
	private final String fullPathName; // key
	private final String operatorName;
	private final String availabilityZoneName;
	
	// Attached by getOrCreate after the lookup; when null, both callbacks return without touching
	// the operator.
	@ByReference
	private Module module;
	
	ClusterAwareQuorumNotifier(
			@KeyField(fieldName="fullPathName") String fullPathName, 
			@KeyField(fieldName="operatorName") String operatorName, 
			@KeyField(fieldName="availabilityZoneName") String availabilityZoneName) {
		super(availabilityZoneName);
		this.fullPathName = fullPathName;
		this.operatorName = operatorName;
		this.availabilityZoneName = availabilityZoneName;
	}

	
	static ClusterAwareQuorumNotifier getOrCreate(Module module, String operatorName, String availabilityZoneName){
		KeyManager<ClusterAwareQuorumNotifier> km = new KeyManager<>();
		KeyQuery<ClusterAwareQuorumNotifier> kq = km.createKeyQuery(ClusterAwareQuorumNotifier.class, "ByName");
		KeyFieldValueList vl = new KeyFieldValueList();
		vl.add("fullPathName", ClusterAware.getNotifierPathName(operatorName, module));
		// The zone joins the path name in the lookup so the query matches the two-field unique
		// key.
		vl.add("availabilityZoneName", availabilityZoneName);
		kq.defineQuery(vl);
		
		KeyFieldValueList additionalFields = new KeyFieldValueList();
        // Operator name is the only constructor field not already supplied by the key.
        additionalFields.add("operatorName", operatorName);
				
		ClusterAwareQuorumNotifier notifier = kq.getOrCreateSingleResult(LockMode.WRITELOCK, additionalFields); 
		// Overwritten on every call, so the latest module is the one acted on.
		notifier.module = module;
		return notifier;
	}

	@Override
	public void activate() 
	{
		if(module == null){
			LOGGER.debug("Module has been removed for operator {} - likely due to re-start.  Ignoring activate()", operatorName);
			return;
		}
		
		// With no started flag, every activate restarts the operator, even when an earlier
		// activate already did.
		waitModuleStarted();
		LOGGER.info("ClusterAwareQuorumNotifier: starting operator {}.{} due to quorum re-gained on availability zone {}", 
				module.getPath().toString(), operatorName, availabilityZoneName);
		
		try {
			module.restartOperator(operatorName, false); 
		} catch (StreamBaseException e) {
			// A failed restart is only logged; nothing is retried here.
			LOGGER.warn(e.getMessage());
		}
	}
	
	@Override
	public boolean preDeactivate(String reason) 
	{
		if(module == null){
			LOGGER.debug("Module has been removed for operator {} - likely due to re-start.  Ignoring unavailable()", operatorName);
			// Returns false here too, so the caller gets the same answer whether or not a module
			// is attached.
			return false;
		}
		
		waitModuleStarted();
		LOGGER.info("ClusterAwareQuorumNotifier: stopping operator {}.{} due to quorum lost on availability zone {}", 
				module.getPath().toString(), operatorName, availabilityZoneName);
		
		try {
			module.shutdownOperator(operatorName, false);
		} catch (StreamBaseException e) {
			LOGGER.warn(e.getMessage());
		}
		
		// Returned on every path; a failed shutdown is only logged.
		return false;
	}

	@Override
	public void postDeactivate() {}
	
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
		return "ClusterAwareQuorumNotifier [fullPathName=" + fullPathName + ", operatorName=" + operatorName
				+ ", availabilityZoneName=" + availabilityZoneName + ", module=" + module + "]";
	}
	
	

}
