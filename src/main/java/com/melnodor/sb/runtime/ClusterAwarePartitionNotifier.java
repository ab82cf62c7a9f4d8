/*
 * Starts one named operator of a module while a given high-availability partition is active on
 * this node, and stops it when the partition is active or unavailable with another node named as
 * active. getOrCreate finds or builds the one stored object for the operator's notifier path name
 * and attaches the module; initialize then applies the partition's current state once, and each
 * later stateChange callback runs the same check by partition name. stopStart reads the partition
 * afresh from PartitionManager, compares its active node with this node's name, and uses the
 * started flag so each start or stop runs once per transition.
 */
package com.melnodor.sb.runtime;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.annotation.Asynchronous;
import com.lanbeto.platform.annotation.ByReference;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.highavailability.Partition;
import com.lanbeto.platform.highavailability.PartitionManager;
import com.lanbeto.platform.highavailability.PartitionNotFound;
import com.lanbeto.platform.highavailability.PartitionNotifier;
import com.melnodor.sb.StreamBaseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@com.lanbeto.platform.annotation.Key(fields = "fullPathName", name = "ByName", unique = true)
class ClusterAwarePartitionNotifier extends PartitionNotifier 
{ 
	private static final Logger LOGGER = LoggerFactory.getLogger(ClusterAwarePartitionNotifier.class);

	/**
	 * Read once when the class loads; compared with the partition's active node name to decide
	 * whether this node holds the partition.
	 */
	private static final String NODENAME = System.getProperty("com.lanbeto.platform.node.name");

	private final String fullPathName; // key
	private final String operatorName;
	/**
	 * True only after a successful restart and false again only after a successful shutdown.
	 */
	private boolean started = false;
	
	/**
	 * Attached by getOrCreate after the lookup; stateChange returns early while it is null.
	 */
	@ByReference
	private Module module;
	
	ClusterAwarePartitionNotifier(
			@KeyField(fieldName="fullPathName") String fullPathName, 
			@KeyField(fieldName="operatorName") String operatorName){
		this.fullPathName = fullPathName;
		this.operatorName = operatorName;
	}

	
	static ClusterAwarePartitionNotifier getOrCreate(Module module, String operatorName){
		KeyManager<ClusterAwarePartitionNotifier> km = new KeyManager<>();
		KeyQuery<ClusterAwarePartitionNotifier> kq = km.createKeyQuery(ClusterAwarePartitionNotifier.class, "ByName");
		KeyFieldValueList vl = new KeyFieldValueList();
		vl.add("fullPathName", ClusterAware.getNotifierPathName(operatorName, module));
		kq.defineQuery(vl);
		
		KeyFieldValueList additionalFields = new KeyFieldValueList();
		additionalFields.add("operatorName", operatorName);
		
		// An existing notifier is returned as is apart from its module.
		ClusterAwarePartitionNotifier notifier = kq.getOrCreateSingleResult(LockMode.WRITELOCK, additionalFields); 
		notifier.module = module;
		return notifier;
	}

	/**
	 * Applies the partition's state straight away instead of waiting for the first state change.
	 */
	void initialize(String partitionName){
		stopStart(partitionName);
	}
	
	@Override
	protected void stateChange(Partition oldPartition, Partition newPartition){
		
		if(module == null){
			LOGGER.debug("Module has been removed for operator {} - likely due to re-start.  Ignoring stateChange()", operatorName);
			return;
		}
		LOGGER.debug("ClusterAwarePartitionNotifier: stateChange {}.{} {} {}", operatorName, module.getPath().toString(), newPartition.getName(), newPartition.getCurrentState());
		
		// Only the name is passed on; stopStart fetches the partition again rather than using
		// newPartition.
		stopStart(newPartition.getName());
	}
	
	@Asynchronous
	private void stopStart(String partitionName){
		
		try {
			
			// Looking the partition up by name here makes the decision rest on its state at the
			// time of the call, for initialize and stateChange alike.
			Partition newPartition = PartitionManager.getPartition(partitionName);
			
			// Start case: the partition is ACTIVE and this node is its active node; an already
			// started operator is left running.
			if(newPartition.getCurrentState() == Partition.State.ACTIVE && newPartition.getActiveNode().equals(NODENAME)){
				
				if(!started){
					
					waitModuleStarted();
					
					LOGGER.info("ClusterAwarePartitionNotifier: starting operator {}.{} due to partition {} active on this node", 
							module.getPath().toString(), operatorName, partitionName);
					
					try {
						module.restartOperator(operatorName, false);
						started = true;
					} catch (StreamBaseException e) {
						LOGGER.warn(e.getMessage());
					}
				}

			}else if((newPartition.getCurrentState() == Partition.State.ACTIVE || newPartition.getCurrentState() == Partition.State.UNAVAILABLE) && !newPartition.getActiveNode().equals(NODENAME) && started){
				
				waitModuleStarted();
				
				LOGGER.info("ClusterAwarePartitionNotifier: stopping operator {}.{} due to partition {} not active on this node", 
						module.getPath().toString(), operatorName, partitionName);
				
				try {
					module.shutdownOperator(operatorName, false);
					// A failed shutdown leaves started true, so the next state change tries again.
					started = false;
				} catch (StreamBaseException e) {
					LOGGER.warn(e.getMessage());
				}
				
			}
			
		} catch (PartitionNotFound e) {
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
		return "ClusterAwarePartitionNotifier [fullPathName=" + fullPathName + ", operatorName=" + operatorName
				+ ", started=" + started + ", module=" + module + "]";
	}

	
}
