/*
 * Starts and stops one named operator of a module as this node joins or leaves an availability
 * zone, through the join and leave callbacks of its parent notifier. getOrCreate finds or builds
 * the one stored object for the operator's notifier path name and then attaches the current
 * module; while no module is attached, both callbacks log and return. The started flag keeps each
 * change to one per transition: join restarts the operator only when not started, and leave shuts
 * it down only when started.
 */
package com.melnodor.sb.runtime;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.annotation.ByReference;
import com.lanbeto.platform.annotation.KeyField;
import com.melnodor.sb.StreamBaseException;
import com.tibco.ep.dtm.ha.notifiers.AvailabilityZoneNotifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only one object may exist per fullPathName, so a repeat getOrCreate for the same operator and
 * module returns the existing notifier instead of a second one.
 */
@com.lanbeto.platform.annotation.Key(fields = "fullPathName", name = "ByName", unique = true)
class ClusterAwareAvailabilityZoneNotifier extends AvailabilityZoneNotifier 
{

    private static final Logger LOGGER = LoggerFactory.getLogger(ClusterAwareAvailabilityZoneNotifier.class);
	private final String fullPathName; // key
	private final String operatorName;
	private final String availabilityZoneName;

	/**
	 * True only after restartOperator has returned without error, and false again only after
	 * shutdownOperator has; a new notifier starts out false.
	 */
	private boolean started = false;
	
	/**
	 * Set by getOrCreate after the lookup, not through the constructor.
	 */
	@ByReference
	private Module module;
	
	ClusterAwareAvailabilityZoneNotifier(
			@KeyField(fieldName="fullPathName") String fullPathName, 
			@KeyField(fieldName="operatorName") String operatorName, 
			@KeyField(fieldName="availabilityZoneName") String availabilityZoneName) 
	{
		// The zone name is handed to the parent notifier as well as kept here for logging.
		super(availabilityZoneName);
		this.fullPathName = fullPathName;
		this.availabilityZoneName = availabilityZoneName;
		this.operatorName = operatorName;
	}

	
	static ClusterAwareAvailabilityZoneNotifier getOrCreate(Module module, String operatorName, String availabilityZoneName){
		KeyManager<ClusterAwareAvailabilityZoneNotifier> km = new KeyManager<>();
		KeyQuery<ClusterAwareAvailabilityZoneNotifier> kq = km.createKeyQuery(ClusterAwareAvailabilityZoneNotifier.class, "ByName");
		KeyFieldValueList vl = new KeyFieldValueList();
		// Only the path name built from operator and module forms the lookup key; zone and
		// operator name follow as the remaining constructor fields.
		vl.add("fullPathName", ClusterAware.getNotifierPathName(operatorName, module));
		kq.defineQuery(vl);
		
		KeyFieldValueList additionalFields = new KeyFieldValueList();
		additionalFields.add("availabilityZoneName", availabilityZoneName);
		additionalFields.add("operatorName", operatorName);
		
		// An existing object keeps the zone it was built with, since that field is final, even if
		// a different zone is passed in now.
		ClusterAwareAvailabilityZoneNotifier notifier = kq.getOrCreateSingleResult(LockMode.WRITELOCK, additionalFields); 
		// Overwritten on every call, so an existing notifier always acts on the module from the
		// latest getOrCreate.
		notifier.module = module;
		return notifier;
	}

	@Override
	protected void join()
	{	
		if(module == null){
			LOGGER.debug("Module has been removed for operator {} - likely due to re-start.  Ignoring join()", operatorName);
			return;
		}
		
		if(!started){
			// If the main module has still not started after the wait, the restart goes ahead
			// anyway.
			waitModuleStarted();
			
			LOGGER.info("ClusterAwareAvailabilityZoneNotifier: starting operator {}.{} due to this node being part of availability zone {}", 
					module.getPath().toString(), operatorName, availabilityZoneName);
			
			try {
				module.restartOperator(operatorName, false); 
				// Set only after a successful restart, so a StreamBaseException leaves started
				// false and the next join tries again.
				started = true;
			} catch (StreamBaseException e) {
				LOGGER.warn(e.getMessage());
			}
		}
	}

	@Override
	protected void leave()
	{
		if(module == null){
			LOGGER.debug("Module has been removed for operator {} - likely due to re-start.  Ignoring leave()", operatorName);
			return;
		}
		
		if(started){
			waitModuleStarted();
			
			LOGGER.info("ClusterAwareAvailabilityZoneNotifier: stopping operator {}.{} due to this node not part of availability zone {}", 
					module.getPath().toString(), operatorName, availabilityZoneName);
			
			try {
				module.shutdownOperator(operatorName, false);
				// Cleared only after a successful shutdown, so a failed one leaves started true
				// and the next leave tries again.
				started = false;
			} catch (StreamBaseException e) {
				LOGGER.warn(e.getMessage());
			}
		}
	}
	
	// waits up to about two seconds for the main module to be started
	private void waitModuleStarted(){
		// isStarted is checked before each sleep, so the wait ends as soon as the main module
		// reports started; an interrupt cuts short only the current sleep.
		for(long count = 0; count<20 && !module.getMainModule().isStarted(); count++){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
	}
	
	@Override
	public String toString() {
		return "ClusterAwareAvailabilityZoneNotifier [fullPathName=" + fullPathName + ", operatorName=" + operatorName
				+ ", availabilityZoneName=" + availabilityZoneName + ", started=" + started + ", module=" + module + "]";
	}

}
