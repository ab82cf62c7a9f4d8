package com.tibco.ep.sb.ads.internal;

import com.lanbeto.platform.CacheManager;
import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.ResourceUnavailableException;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.annotation.KeyList;
import com.lanbeto.platform.annotation.Managed;
import com.melnodor.sb.util.Util;
import com.tibco.ep.dtm.discovery.DiscoveryException;
import com.tibco.ep.dtm.discovery.Publish;
import com.tibco.ep.dtm.runtime.RuntimeConstants;
import com.tibco.ep.sb.ads.ArtifactDescriptor;
import com.tibco.ep.sb.ads.ArtifactException;
import com.tibco.ep.sb.ads.ArtifactNotifier;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Artifact Service is used for managing artifact registrations for artifacts of a given type.
 *
 */
public class ArtifactService {
	/** The name of this service. */
	public static final String SERVICE_NAME = "Artifact Distribution Service";
	
	/** The interval that the service sleeps between checks for missing artifacts. */
	private static final int SLEEP_INTERVAL_MS = 100;	// 100 ms.
	
	/** The discovery service type used for a node that supports the artifact distribution service. */
	public static final String ARTIFACT_SERVICE_TYPE = "artifact";
	/** The property for the name of the node providing the artifact distribution service. */
	public static final String ARTIFACT_NODENAME_PROPERTY = "nodename";
	
	/** The name of the container node. */
	private static final String NODE_NAME = System.getProperty("com.lanbeto.platform.node.name");
	/** The name of the container engine. */
	private static final String ENGINE_NAME = System.getProperty("com.lanbeto.platform.engine.name");
	
	/** The default time to wait for the ADS to start up. */
	private static final long DEFAULT_ARTIFACT_WAIT_TIMEOUT_MILLISECONDS = 20000;		// 20 seconds
	
	/** The string used when an exception occurs publishing a service discovery record. */
	private static final String CANNOT_CREATE_CONTAINER_SERVICE_MESSAGE = "Unable to create artifact service discovery record for ";
	
	/** The warning message logged when an artifact server has not contacted this node while it is waiting for artifacts. */
	static final String NO_CONTACT_WITH_ARTIFACT_SERVER =
			"An artifact server did not contact this node to retrieve the list of artifacts needed" +
			" by this fragment." +
			" If this fragment expected to receive its artifacts from an artifact server then this" +
			" might be the reason for the fragment start up failure.";

	/** The service property key for the last model request time. */
	public static final String SERVICE_PROPERTY_NAME = "Last Model Request Time";
	/** The service property date format. */
	private static final String SERVICE_PROPERTY_DATE_FORMAT = "yyyy-MM-dd'T'HH_mm_ss.SSS";
	

	/**
	 * Returns a new ArtifactService.
	 * @return This node's Artifact Distribution Service;
	 */
	public static ArtifactService getArtifactService() {
		// Every call builds a new instance. The replication flag and the engine section of the
		// service name are per instance, so settings made on one instance are not seen by another.
		return(new ArtifactService());
	}
	
	/**
	 * Returns the cause(s) printable string of the specified Exception
	 * @param e - the exception who's cause is to be extracted and returned
	 * @return The cause string of the specified root Exception.
	*/
	public static String getExceptionCauseString(Exception e) {
		// Builds the message followed by every cause in the chain. Example: an exception "load
		// failed" caused by an IOException "disk" gives "load failed Caused by:
		// java.io.IOException: disk."
		StringBuilder sb = new StringBuilder();
		// A null message is appended as the text "null".
		sb.append(e.getMessage());
		Throwable cause = e.getCause();
		while (cause != null) {
			sb.append(" Caused by: ");
			sb.append(cause.toString());
			sb.append(".");
			cause = cause.getCause();
		}
		
		return(sb.toString());
	}
	
	
	/**
	 * Create the ArtifactService.
	 */
	private ArtifactService() {
		m_engineName = System.getProperty("com.lanbeto.platform.engine.name");
		m_engineServiceName = m_engineName;
	}
	

	/**
	 * Initializes the Artifact Distribution Service.
	 * @throws ArtifactException - Exception thrown if an instantiation error occurs.
	 */
	void initialize() throws ArtifactException {		
		// The cache directory comes from ServiceProperties, so a directory set through
		// setArtifactCacheDirectory before this call is the one created.
		try {
			// Create/verify the persistent artifact cache directory. If does not exist, create it.
			new ArtifactCacheDirectory(Paths.get(getArtifactCacheDirectory())).createArtifactDirectory();
		} catch (IOException e) {
			throw new ArtifactException(getExceptionCauseString(e),e);
		}		
		// Runs only after the directory has been created. On an IOException no engine state is set
		// up.
		EngineState.initialize(m_engineName);
	}
	
	
	/**
	 * Returns the service started state of this engine.
	 * @return <code>true</code> if the ADS has started on this engine,
	 * <code>false</code> otherwise.
	 */
	boolean isStarted() {
		EngineState state = EngineState.get(m_engineName);
		// No EngineState means not started.
		return(state == null ? false : state.isStarted());
	}
	
	
	/**
	 * Registers an ArtifactNotifier object for a given operator and artifact type.
	 * 
	 * @param operatorName - The name of the operator to register an artifact notifier for.
	 * @param artifactType - The type of artifact to be handled by the operator, and to be registered for.
	 * @param notifier - the artifact notifier to register, or <code>null</code>.
	 * @return the previously registered ArtifactNotifier, or <code>null</code> if it did not exist.
	 */
	public ArtifactNotifier registerArtifactNotifier(String operatorName, String artifactType,
			ArtifactNotifier notifier) {
		return(registerArtifactNotifier(ENGINE_NAME, operatorName, artifactType, notifier));
	}
	
	/**
	 * Registers an ArtifactNotifier object for a given operator and artifact type.
	 * 
	 * @param engineName - The name of the engine containing the operator to register an artifact notifier for.
	 * @param operatorName - The name of the operator to register an artifact notifier for.
	 * @param artifactType - The type of artifact to be handled by the operator, and to be registered for.
	 * @param notifier - the artifact notifier to register, or <code>null</code>.
	 * @return the previously registered ArtifactNotifier, or <code>null</code> if it did not exist.
	 */
	ArtifactNotifier registerArtifactNotifier(String engineName, String operatorName, String artifactType, ArtifactNotifier notifier) {
		// A null notifier is allowed. The registration then stays in place with no notifier, which
		// still counts as using artifacts.
		logger.debug("Operator {} registered artifact notifier {} for artifact type={}.",operatorName, notifier == null ? "null" : notifier.getClass().getName(), artifactType);
		// Registering again for the same engine, operator and type replaces the notifier and
		// returns the one it replaced.
		ArtifactNotifierRegistration reg = ArtifactNotifierRegistration.getOrCreate(engineName,operatorName,artifactType);
		ArtifactNotifier oldNotifier = reg.getNotifier();
		reg.setNotifier(notifier);
		return(oldNotifier);
	}
	
	/**
	 * Unregisters the registered ArtifactNotifier object for a given operator and artifact type.
	 * 
	 * @param operatorName - The name of the operator to unregister an artifact notifier for.
	 * @param artifactType - The type of artifact handled by the operator, and to be unregistered for.
	 * @return the previously registered ArtifactNotifier, or <code>null</code> if it did not exist.
	 */
	public ArtifactNotifier unregisterArtifactNotifier(String operatorName, String artifactType) {
		return(unregisterArtifactNotifier(m_engineName,operatorName, artifactType));
	}
	
	
	/**
	 * Unregisters the registered ArtifactNotifier object for a given operator and artifact type.
	 * 
	 * @param engineName - The name of the engine containing the operator to unregister the artifact notifier for.
	 * @param operatorName - The name of the operator to unregister an artifact notifier for.
	 * @param artifactType - The type of artifact handled by the operator, and to be unregistered for.
	 * @return the previously registered ArtifactNotifier, or <code>null</code> if it did not exist.
	 */
	ArtifactNotifier unregisterArtifactNotifier(String engineName, String operatorName, String artifactType) {
		logger.debug("Operator {} unregistered artifact notifier for artifact type {}.",operatorName, artifactType);
		ArtifactNotifier notifier = null;
		ArtifactNotifierRegistration reg = ArtifactNotifierRegistration.get(engineName,operatorName,artifactType, LockMode.WRITELOCK);
		// The registration must still exist and not already be deleted. Otherwise null is returned
		// and nothing is deleted.
		if (reg != null && !ManagedObject.isEmpty(reg)) {
			notifier = reg.getNotifier();
			ManagedObject.delete(reg);
		}
		return(notifier);

	}
	
	/**
	 * Returns the registered ArtifactNotifier object for a given operator and artifact type.
	 * 
	 * @param operatorName - The name of the operator to retrieve the artifact notifier for.
	 * @param artifactType - The type of artifact handled by the operator.
	 * @return the previously registered ArtifactNotifier, or <code>null</code> if it did not exist.
	 */
	public ArtifactNotifier getArtifactNotifier(String operatorName, String artifactType) {
		ArtifactNotifier notifier = null;
		ArtifactNotifierRegistration reg = ArtifactNotifierRegistration.get(m_engineName,operatorName,artifactType, LockMode.READLOCK);
		if (reg != null) {
			notifier = reg.getNotifier();
		}
		return(notifier);
	}
	
	
	/**
	 * Removes the given notifier registration.
	 * @param notifierReg - The notifier registration to remove.
	 */
	void cancelNotifierRegistration(ArtifactNotifierRegistration notifierReg) {
		if (notifierReg != null && !ManagedObject.isEmpty(notifierReg)) {
			ManagedObject.delete(notifierReg);
		}
	}
	
	//--------------------------------------------------------------------------------
	
	/**
	 * Registers the specified artifact for the operator.
	 * 
	 * @param operatorName - the name of the operator to register the artifact descriptor for.
	 * @param artifactDescriptor - the artifact descriptor to register.
	 * 
	 * @throws ArtifactException - Exception thrown if an error occurs.
	 */
	public void registerForArtifact(String operatorName, ArtifactDescriptor artifactDescriptor) throws ArtifactException {
		String type = artifactDescriptor.getType();
		String name = artifactDescriptor.getName();
		String version = artifactDescriptor.getVersion();
		
		if (type == null || type.length() == 0) {
			throw new ArtifactException("The type attribute must be set to a non-empty value when registering for an artifact.");
		}
		if (name == null || name.length() == 0) {
			throw new ArtifactException("The name attribute must be set to a non-empty value when registering for an artifact.");
		}
		// An empty version is accepted; only null is rejected.
		if (version == null) {
			throw new ArtifactException("The version attribute cannot be null registering for an artifact.");
		}
		
		// A notifier must already be registered for this operator and type. Otherwise the artifact
		// would have no one to deliver to.
		ArtifactNotifierRegistration notifierReg =
				ArtifactNotifierRegistration.get(m_engineName,operatorName,type, LockMode.READLOCK);
		if (notifierReg == null) {
			throw new ArtifactException("Operator " + operatorName + " does not have an artifact notifier installed for artifact type " +
					artifactDescriptor.getType());
		}

		// The started check reads ENGINE_NAME, while the registration calls use m_engineName. Both
		// come from the same system property.
		EngineState engineState = EngineState.get(ENGINE_NAME);
		boolean isStarted = engineState == null ? false : engineState.isStarted();
		// An administrator override wins only before the ADS has started, and only when name and
		// version both match. After start the operator registration replaces it.
		OverriddenRegistration override = OverriddenRegistration.get(m_engineName, operatorName, type);
		if (!isStarted &&
				override != null &&
				name.equals(override.getArtifactName()) &&
				version.equals(override.getArtifactVersion()))
		{
			logger.info(MessageFormat.format("Operator {0} not registered for artifact type={1},name={2},version={3}. Registration created by administrator takes precedence.", operatorName, type,name,version));
			return;
		}


		logger.debug("Operator {} registered for artifact [type={},name={},version={}]",operatorName,type,name,version);

		ArtifactRegistration reg = ArtifactRegistration.getOrCreate(m_engineName,operatorName,artifactDescriptor);
		reg.getCreatedFlag();
		reg.setRequiredAtStartup(artifactDescriptor.getRequiredAtStartup());
		reg.setCreator(ArtifactRegistration.Creator.OPERATOR);
		// Reset its state for this new request.
		reg.setState(ArtifactRegistration.State.PENDING,"");
		
		// The wait sprite is what the startup and container waits poll for. Without it, startup
		// does not block on this artifact.
		if (reg.getRequiredAtStartup()) {
			logger.debug("Engine startup will wait for artifact [type={},name={},version={}] to be delivered to operator {}",
					type,name,version,operatorName);
			ArtifactWaitSprite.create(reg);
		}
		
		// Before start, the registration is only recorded and is applied later by artifactWait.
		// After start, nothing else would apply it, so it is requested here.
		if (isStarted) {
			logger.debug("Fragment has already started so process the request for artifact [type={},name={},version={}] immediately.",
					type,name,version);
			EngineArtifactRequester.getOrCreate(ENGINE_NAME, LockMode.READLOCK).requestArtifact(reg);
		}
	}
	
	
	/**
	 * Unregisters the specified artifact for the operator.
	 * 
	 * @param operatorName - the name of the operator to unregister the artifact descriptor for.
	 * @param artifactDescriptor - the artifact descriptor to unregister.
	 */
	public void unregisterForArtifact(String operatorName, ArtifactDescriptor artifactDescriptor) {
		// A null registration is accepted; cancelRegistration ignores it.
		ArtifactRegistration reg = ArtifactRegistration.get(m_engineName,operatorName,artifactDescriptor, LockMode.WRITELOCK);
		cancelRegistration(reg);
	}
	
	/**
	 * Unregisters all artifacts of the given type for the operator.
	 * 
	 * @param operatorName - the name of the operator to unregister the artifact descriptor for.
	 * @param artifactType - the type of artifacts to unregister registrations for.
	 */
	void unregisterForArtifactType(String operatorName, String artifactType) {
		// Selected by operator and type only; the engine is not part of the query.
		Iterable<ArtifactRegistration> registrations =
				ArtifactRegistration.getForOperatorAndType(operatorName,artifactType, LockMode.WRITELOCK);
		for(ArtifactRegistration reg : registrations) {
			cancelRegistration(reg);
		}
	}
	
	
	/**
	 * Removes the given registration & wait object.
	 * @param reg - The registration to remove.
	 */
	void cancelRegistration(ArtifactRegistration reg) {
		if (reg != null && !ManagedObject.isEmpty(reg)) {
			logger.debug("Operator {} cancelled registration for artifact [type={},name={},version={}]",
					reg.getOperatorName(), reg.getArtifactType(), reg.getArtifactName(), reg.getActiveVersion());
			// The wait sprite is deleted before the registration, while the registration it is
			// found through still exists.
			ArtifactWaitSprite.delete(reg);
			ManagedObject.delete(reg);
		}
	}
	
	//---------------------------------------------------------------------
	
	/**
	 * Gets the ArtifactRegistration object for a given operator and artifact descriptor.
	 * 
	 * @param operatorName - The name of the operator associated with the ArtifactRegistration.
	 * @param artifactDescriptor - The artifact descriptor associated with the ArtifactRegistration.
	 * @return the artifact registration object found, or <code>null</code>
	 */
	public ArtifactRegistration getArtifactRegistration(String operatorName, ArtifactDescriptor artifactDescriptor) {
		return(ArtifactRegistration.get(m_engineName,operatorName,artifactDescriptor, LockMode.READLOCK));
	}
	
	
	/**
	 * Calculates the checksum for the given input stream.
	 * 
	 * @param resourcePath - the path of the source resource for the data represented by the input stream.
	 * @param inputStream - stream of data to generate checksum for.
	 * 
	 * @return the checksum.
	 * @throws ArtifactException if the checksum cannot be calculated.
	 */
	public String calculateChecksum(String resourcePath, InputStream inputStream) throws ArtifactException {
		return(ArtifactFile.calculateChecksum(resourcePath, inputStream));
	}
	
	
	//----------------------------------------------------------------------
	
	/**
	 * Sets the replication node pattern.
	 * @param nodePattern - the node pattern.
	 */
	public void setReplicationNodePattern(String nodePattern) {
		ArtifactReplication.get().setReplicationNodePattern(nodePattern);
	}
	
	/**
	 * Gets the replication node pattern.
	 * @return the replication node pattern.
	 */
	public String getReplicationNodePattern() {
		return(ArtifactReplication.get().getReplicationNodePattern());
	}
	
	/**
	 * Gets the default replication node pattern.
	 * @return the default replication node pattern.
	 */
	public String getDefaultReplicationNodePattern() {
		return(ArtifactReplication.get().getDefaultReplicationNodePattern());
	}
	
	/**
	 * Sets the artifact cache directory
	 * @param artifactCacheDirectory - the artifact cache directory.
	 */
	public void setArtifactCacheDirectory(String artifactCacheDirectory) {
		ServiceProperties.getOrCreate(LockMode.WRITELOCK).setArtifactCacheDirectory(artifactCacheDirectory);
	}
	
	/**
	 * Gets the artifact cache directory
	 * @return the artifact cache directory.
	 */
	public String getArtifactCacheDirectory() {
		return(ServiceProperties.getOrCreate(LockMode.READLOCK).getArtifactCacheDirectory());
	}
	
	/**
	 * Gets the default artifact cache directory
	 * @return the artifact cache directory.
	 */
	public String getDefaultArtifactCacheDirectory() {
		return(ArtifactCacheDirectory.getDefaultArtifactCacheDirectory());
	}
	
	/**
	 * Audits the contents of the given artifact cache directory.
	 * 
	 * @param artifactCacheDirectory - the local artifact cache directory to audit.
	 * @throws ArtifactException Exception thrown when the audit fails.
	 */
	public void auditArtifactCacheDirectory(String artifactCacheDirectory) throws ArtifactException {
		new ArtifactCacheDirectory(Paths.get(artifactCacheDirectory)).auditArtifactCacheDirectory();
	}
	
	/**
	 * Sets the number of replica nodes
	 * @param numberOfReplicaNodes - the number of replica nodes.
	 */
	public void setNumberOfReplicaNodes(long numberOfReplicaNodes) {
		ArtifactReplication.get().setNumberOfReplicaNodes(numberOfReplicaNodes);
	}
	
	/**
	 * Gets the number of replica nodes
	 * @return the number of replica nodes.
	 */
	public long getNumberOfReplicaNodes() {
		return(ArtifactReplication.get().getNumberOfReplicaNodes());
	}
	
	/**
	 * Gets the default number of replica nodes
	 * @return the default number of replica nodes.
	 */
	public long getDefaultNumberOfReplicaNodes() {
		return(ArtifactReplication.get().getDefaultNumberOfReplicaNodes());
	}
	
	//----------------------------------------------------------------------
	
	/**
	 * Waits for the ADS to request all artifacts before returning.  The given timeout is the maximum time to be waited.
	 * Waiting stops whenever all required artifacts have been received or when the given timeout occurs. If a timeout occurs, an
	 * ArtifactException is thrown.
	 * 
	 * @param waitDuration - The maximum amount of time to wait for artifacts.
	 * @param unit - The time unit to use for the wait time.
	 * @throws ArtifactException Exception thrown when the required artifacts are not received in time
	 * 			or the service discovery record cannot be published.
	 */
	public void artifactWait(long waitDuration, TimeUnit unit) throws ArtifactException {
		artifactWait(waitDuration, unit,false);
	}
	
	
	/**
	 * Waits for the ADS to request all artifacts before returning.  The given timeout is the maximum time to be waited.
	 * Waiting stops whenever all required artifacts have been received or when the given timeout occurs. If a timeout occurs, an
	 * ArtifactException is thrown.
	 * 
	 * @param waitDuration - The maximum amount of time to wait for artifacts.
	 * @param unit - The time unit to use for the wait time.
	 * @param waitForConfiguredArtifacts - wait (up to the specified timeout), for the
	 * 			program artifacts to be loaded.
	 * @throws ArtifactException Exception thrown when the required artifacts are not received in time
	 * 			or the service discovery record cannot be published.
	 */
	public void artifactWait(long waitDuration, TimeUnit unit, boolean waitForConfiguredArtifacts) throws ArtifactException {
		
		// The timeout is stored first so that later container waits, which read it from
		// EngineState, use this value rather than the 20 s default.
		initializeEngineState(waitDuration, unit);
		
		// An engine with no notifier registrations is still marked started, so registrations that
		// arrive later are requested immediately.
		if (!engineUsesArtifacts()) {
			logger.debug("Fragment does not use artifacts.");
			setADSStarted();
			return;
		}
		
		// Replication is brought up before configured artifacts are loaded, so loads can reach
		// replica nodes.
		if (m_replicationEnabled) {
			ArtifactReplication.initializeAndWait(waitDuration, unit);
		}
		
		loadConfiguredArtifacts();
		
		// Marked started before existing registrations are applied. A registerForArtifact that
		// arrives from now on requests its artifact directly instead of being left for this
		// method.
		setADSStarted();
		
		// A snapshot taken in its own transaction. Each registration is then applied in a separate
		// transaction, so one slow or failing node does not hold locks on the rest.
		ArtifactRegistration[] engineRegistrations = getEngineRegistrations();
		for (ArtifactRegistration reg : engineRegistrations) {
			applyOperatorRegistration(reg,waitForConfiguredArtifacts);
		}
		
		// Administrator-created registrations are applied after all operator-created ones.
		for (ArtifactRegistration reg : engineRegistrations) {
			applyAdministratorRegistration(reg);
		}
		
		// publish service record that we are open for business
		publishServiceDiscoveryRecord();
		
		Date artifactWaitStartTime = new Date();
		// A do-while, so the sprites are checked at least once even when the wait duration is zero
		// or negative. Only a completed sleep is deducted, so an interrupted sleep lengthens the
		// total wait. With the 20000 ms default and 100 ms sleeps, that is at most 200 checks
		// after the first.
		long waitDurationMilliseonds = TimeUnit.MILLISECONDS.convert(waitDuration, unit); // convert wait duration into milliseconds
		do {
			if (!missingArtifacts()) {
				logger.debug("Done waiting for 'required at startup' artifacts");
				return;
			}

			try {
				Thread.sleep(SLEEP_INTERVAL_MS);
				waitDurationMilliseonds -= SLEEP_INTERVAL_MS;			// Decrement the wait time
			} catch (InterruptedException e) {
				// Ignore the Interruption
			}
			
		} while (waitDurationMilliseonds > 0);
		
		// The record is withdrawn before the failure is raised, so the fragment does not stay
		// advertised for artifacts after its startup fails.
		removeServiceDiscoveryRecord();
		
		logStartupFailure(artifactWaitStartTime);

		// Throw an exception to indicate that all required artifacts were not received in time
		throw new ArtifactException(getMissingArtifactsMessage(TimeUnit.MILLISECONDS.convert(waitDuration, unit)));

	}
	
	/**
	 * Sets the ADS state of the engine to 'started'.
	 */
	private void setADSStarted() {
		new Transaction() {
		
			@Override
			protected void run() throws Rollback {
				EngineState.getOrCreate(m_engineName).setStarted(true);				
			}
		}.execute();
	}
	
	/**
	 * Logs a warning if an artifact server failed to contact the node.
	 * @param artifactStartTime - when the artifacts were asked for at engine start.
	 */
	private void logStartupFailure(Date artifactStartTime) {
		new Transaction("ArtifactService.logStartupFailure") {
			
			@Override
			protected void run() throws Rollback {
				// No CommandActivity record, or a display-required command after the wait started,
				// means a server did contact this node, so no warning is logged.
				CommandActivity commandActivity = CommandActivity.get();
				try {
					if (commandActivity == null ||
						commandActivity.hasActivityAfter(CommandActivity.Command.DISPLAY_REQUIRED, artifactStartTime))
					{
						return;
					}
					logger.warn(NO_CONTACT_WITH_ARTIFACT_SERVER);
				} catch (ArtifactException e) {
					logger.info("Unable to determine if an artifact server contacted the node", e);
				}
			}
		}.execute(new Transaction.Properties(Transaction.IsolationLevel.READ_COMMITTED_SNAPSHOT));
		
	}
	
	/**
	 * Initializes the engine's state.
	 * @param waitDuration - the amount of time to wait for the ADS to start.
	 * @param unit - the units of the wait duration.
	 */
	public void initializeEngineState(long waitDuration, TimeUnit unit) {
		new Transaction("ArtifactService.initializeEngineState") {
			
			@Override
			protected void run() throws Rollback {
				EngineState engineState = EngineState.getOrCreate(m_engineName);				
				engineState.setArtifactWaitTimeoutMilliseconds(waitDuration, unit);				
			}
		}.execute();
		
	}
	
	/**
	 * Waits for the ADS to request all artifacts for the given container before returning.  The given timeout is the maximum time to be waited.
	 * Waiting stops whenever all required artifacts have been received or when the given timeout occurs. If a timeout occurs, an
	 * ArtifactException is thrown.
	 * 
	 * @param containerName - the name of the container to wait for artifacts for.
	 * @throws ArtifactException Exception thrown when the artifacts cannot be requested or
	 * are not received in time.
	 */
	public void containerArtifactWait(final String containerName) throws ArtifactException {
		
		// Must be called outside a transaction: this method starts its own transactions and sleeps
		// between polls, and neither may happen inside a caller's transaction.
		assert !Transaction.isActive();
		
		// Does the container use artifacts ?
		if (!containerUsesArtifacts(m_engineName, containerName)) {
			return;
		}
		
		// Create initial artifact info.
		if (m_replicationEnabled) {
			// The delta notifier is created in its own committed transaction, before the
			// requesting transaction starts.
			new Transaction ("Create file replication delta notifier") {
				
				@Override
				protected void run() throws Rollback {
					ArtifactReplication.get().createDeltaNotifier();					
				}
			}.execute();
		}
		
		// Request the deployment's artifacts that the container uses.
		long waitTimeoutMilliseconds = new Transaction("Request artifacts for container " + containerName) {

			@Override
			protected void run() throws Rollback {
				m_exception = null;
				try {
					if (m_replicationEnabled) {
						ArtifactReplication.get().initialize(m_engineName);						
					}
					containerRequestArtifacts(m_engineName, containerName);					
					m_artifactWaitTimeoutMilliseconds = getEngineArtifactWaitTimeout(m_engineName);
				} catch (ArtifactException e) {
					m_exception = e;
				}
			}
			
			long requestArtifacts() throws ArtifactException {
				execute();
				if (m_exception != null) {
					throw(m_exception);
				}
				return(m_artifactWaitTimeoutMilliseconds);
			}
			
			ArtifactException m_exception = null;
			long m_artifactWaitTimeoutMilliseconds;
		}.requestArtifacts();
		
		long remainingTimeMilliseconds = waitTimeoutMilliseconds;
		// Same polling rule as artifactWait: at least one check, and only completed sleeps are
		// deducted.
		do {
			if ( !containerMissingArtifacts(m_engineName, containerName)) {
				logger.debug("No artifacts to wait for for container " + containerName);
				return; // All artifacts have been received so we are done
			}

			try {
				Thread.sleep(SLEEP_INTERVAL_MS);
				remainingTimeMilliseconds -= SLEEP_INTERVAL_MS;			// Decrement the wait time
			} catch (InterruptedException e) {
				// Ignore the Interruption
			}
			
		} while (remainingTimeMilliseconds > 0);
		

		// Handle the wait timeout for a container
		new Transaction("Handle artifact wait timeout for container " + containerName) {
			
			@Override
			protected void run() throws Rollback {
				m_errorMessage = containerMissingArtifactsMessage(m_engineName, containerName,waitTimeoutMilliseconds);
				containerCleanupActiveTransaction(m_engineName,containerName);
			}
			
			String handleWaitTimeout() throws ArtifactException {
				execute();
				throw new ArtifactException(m_errorMessage);
			}
			String m_errorMessage;
		}.handleWaitTimeout();
	}
	
	/**
	 * Requests artifacts for a container for every shared engine that is in the same fragment.
	 * 
	 * @param containerName - the name of the container to wait for artifacts for
	 * @param engineNames - the name of the shared engines in the same fragment.
	 * @throws ArtifactException if the artifacts cannot be requested.
	 */
	public void containerRequestArtifacts(String containerName, String[] engineNames) throws ArtifactException {
		for (String engineName : engineNames) {
			if (containerUsesArtifacts(engineName,containerName)) {
				
				if (m_replicationEnabled) {
					ArtifactReplication.get().initialize(engineName);
				}
				
				containerRequestArtifacts(engineName,containerName);
			}
		}
	}

	
	/**
	 * Request the deployment's artifacts that the container uses.
	 * 
	 * @param engineName - the name of the engine hosting the container to wait for artifacts for
	 * @param containerName - the name of the container to wait for artifacts for
	 * @throws ArtifactException if the service discovery record cannot be published.
	 */
	private void containerRequestArtifacts(String engineName, String containerName) throws ArtifactException {
		

		// Declare that we are open for business
		String serviceName = containerGetServiceName(engineName,containerName);
		try {
			
			// register container with service discovery so that the service
			// running on this node can deliver the identified artifacts.
			removeServiceDiscoveryRecord(serviceName); // delete any errant record
			HashMap<String,String> properties = new HashMap<String,String>();
			properties.put(ARTIFACT_NODENAME_PROPERTY, System.getProperty("com.lanbeto.platform.node.name"));
			new Publish().add(serviceName, ARTIFACT_SERVICE_TYPE, Optional.empty(), Optional.of(properties));
			
			//mark the node's service properties to indicate the last model request time
			SimpleDateFormat dateFormat = new SimpleDateFormat(SERVICE_PROPERTY_DATE_FORMAT);
			new Publish().setProperty(NODE_NAME, SERVICE_PROPERTY_NAME, dateFormat.format(new Date()));
			logger.debug("Updated the node's {} service property to signal that container {} might need artifacts from an artifact server",
					SERVICE_PROPERTY_NAME,containerName);
			
		} catch (DiscoveryException e) {
			throw new ArtifactException(CANNOT_CREATE_CONTAINER_SERVICE_MESSAGE + serviceName + ": " + e.getMessage(), e);
		}
			
		// Created so that engine cleanup can find this container through
		// ContainerState.getForEngine.
		ContainerState.getOrCreate(engineName, containerName);
		
		// To preserve order put the operator artifact registrations into an array first.
		ArtifactRegistration registrations[] = containerRegistrations(engineName,containerName);
		
		for (ArtifactRegistration reg : registrations) {
			if (reg.getCreator() == ArtifactRegistration.Creator.OPERATOR) {
				applyRegistrationInTransaction(reg);
			}
		}
		
		for (ArtifactRegistration reg : registrations) {
			if (reg.getCreator() == ArtifactRegistration.Creator.ADMINISTRATOR) {
				applyRegistrationInTransaction(reg);
			}
		}
	}
	
	/**
	 * Gets the engine's identified artifact wait timeout in milliseconds
	 * @param engineName - the name of the engine to get the artifact wait timeout for.
	 * @return the engine's artifact wait timeout.
	 */
	private long getEngineArtifactWaitTimeout(String engineName) {
		EngineState engineState = EngineState.get(engineName);
		// An engine with no EngineState falls back to the 20000 ms default.
		return(engineState == null ? DEFAULT_ARTIFACT_WAIT_TIMEOUT_MILLISECONDS : engineState.getArtifactWaitTimeoutMilliseconds());
	}
	
	/**
	 * Gets all registrations for the specified container.
	 * @param engineName - the name of the engine hosting the container.
	 * @param containerName - the name of the container.
	 * @return all registrations for the specified container.
	 */
	private ArtifactRegistration[] containerRegistrations(String engineName, String containerName) {
		
		List<ArtifactRegistration> registrations = new ArrayList<ArtifactRegistration>();
		for (ArtifactRegistration reg :
			ArtifactRegistration.getForEngine(engineName,LockMode.READLOCK)) {
			
			if ( containerMatch(containerName,reg.getOperatorName())) {
				registrations.add(reg);
			}
		}
		
		return(registrations.toArray(new ArtifactRegistration[0]));
	}
	
	/**
	 * Determines if the specified operator named is a definition contained by
	 * the given container name.
	 * @param containerName - the name of the container
	 * @param operatorName - the name of the operators operator.
	 * @return <code>true</code> if the operator is contained by the container,
	 * <code>false</code> otherwise
	 */
	private boolean containerMatch(String containerName, String operatorName) {
		// The trailing dot keeps container "a" from claiming operator "ab.op". Only operators
		// named "a.<something>" match.
		return(operatorName.startsWith(containerName + "."));
	}

	/**
	 * Removes a single container service name record registration.
	 * @param serviceName - the name of the service record name registration to remove. 
	 */
	private void removeServiceDiscoveryRecord(String serviceName) {
		try {
			new Publish().remove(serviceName);
		} catch (DiscoveryException e) {
			// Do nothing, it probably was not there in the first place
		}
	}
	
	
	/**
	 * Polls for the ADS to request all artifacts required by any of the container's shared engines. 
	 * 
	 * @param containerName - the name of the container waiting for artifacts.
	 * @param engineNames - the names of the shared engines the container is in. 
	 * @param elapsedWaitTimeMilliseconds - total time spent waiting so far for shared engines.
	 * @return <code>true</code> if all required artifacts have been received.
	 * @throws ArtifactException if an artifact wait timeout occurs.
	 */
	public boolean containerPollRequiredArtifacts(
			String containerName,
			String[] engineNames,
			long elapsedWaitTimeMilliseconds) throws ArtifactException {
		
		int missingCount = 0;
		
		// Check every shared engine so that all timed out engines are reported.
		List<String> timeoutMessages = new ArrayList<String>();
		// Every engine is checked before throwing, so a single exception reports all timed-out
		// engines. A timeout is reached when elapsed >= that engine's own timeout; with the
		// default, 20000 ms elapsed is already too late.
		for (String engineName : engineNames) {
			long maximumWaitTimeMilliseconds = getEngineArtifactWaitTimeout(engineName);
			
			if (ArtifactWaitSprite.spritesExist(engineName,containerName)) {
				++missingCount;
				if (elapsedWaitTimeMilliseconds >= maximumWaitTimeMilliseconds) {
					timeoutMessages.add(containerMissingArtifactsMessage(engineName, containerName,
							maximumWaitTimeMilliseconds));
				}
			}
		}
		
		if (timeoutMessages.size() > 0) {
			StringBuilder sb = new StringBuilder();				
			sb.append("Timeout waiting for the artifacts required for container startup");
			sb.append(". ");
			for (String errorMessage : timeoutMessages) {
				sb.append(errorMessage);
				sb.append(". ");
			}
			throw new ArtifactException(sb.toString());
		}
		
		// True only when no shared engine has an outstanding sprite for the container. An engine
		// still inside its timeout makes this false without throwing.
		return(missingCount == 0);
	}
	
	
	/**
	 * Cleans up the state for the container.
	 * @param containerName - the name of the container in the engine being cleaned up.
	 */
	public void containerCleanup(String containerName) {
		containerCleanup(m_engineName,containerName);
	}
	
	/**
	 * Cleans up the state for the container.
	 * @param engineName - the name of engine hosting the container.
	 * @param containerName - the name of the container in the engine being cleaned up.
	 */
	public void containerCleanup(String engineName, String containerName) {
		// Reuses the caller's transaction when there is one. Otherwise it runs in its own.
		if (Transaction.isActive()) {
			containerCleanupActiveTransaction(engineName,containerName);
		} else {
			new Transaction("containerCleanup("+containerName+")") {
				
				@Override
				protected void run() throws Rollback {
					containerCleanupActiveTransaction(engineName,containerName);
				}
			}.execute();
		}
	}
	
	/**
	 * Cleans up the state for the container in all the given engines.
	 * @param containerName - the name of the container in the engine being cleaned up
	 * @param engineNames - the names of all the shared engines in the same fragment.
	 */
	public void containerCleanup(String containerName, String[] engineNames) {
		// No transaction is started here, so the caller must provide one.
		for (String engineName : engineNames) {
			containerCleanupActiveTransaction(engineName,containerName);
		}
	}

	/**
	 * Cleans up the state for the given container.
	 * @param engineName - the name of the engine containing the container.
	 * @param containerName - the name of the container to clean up.
	 */
	private void containerCleanupActiveTransaction(String engineName, String containerName) {
		// Removal failures are ignored, so cleanup also works for a container that never published
		// a record on this node.
		try {
			new Publish().remove(containerGetServiceName(engineName,containerName));
		} catch (DiscoveryException e) {
			// Container might not have been registered on this node. In that case
			// the service discovery record doesn't exist. So, just eat the exception.
		}
		
		registrationCleanup(engineName, containerName);
		
		// getOrCreate followed by delete, so the container has no ContainerState afterwards
		// whether or not one existed.
		ContainerState containerState = ContainerState.getOrCreate(engineName, containerName);
		if (containerState != null && !ManagedObject.isEmpty(containerState)) {
			ManagedObject.delete(containerState);
		}
	}
	

	/**
	 * Gets the given container's service name.
	 * <p>
	 * The service name is of the form:
	 * <p>
	 * artifact.&lt;containerName&gt;.&lt;engineName&gt;.&lt;nodeName&gt;
	 * @param engineName - the name of the engine hosting the container.
	 * @param containerName - the name of the container to get the name of the service for.
	 * @return the given container's service name.
	 */
	public String containerGetServiceName(String engineName, String containerName) {
		return(containerGetServiceName(NODE_NAME, engineName, containerName));
	}
	
	/**
	 * Gets the given container's service name.
	 * <p>
	 * The service name is of the form:
	 * <p>
	 * artifact.&lt;containerName&gt;.&lt;engineName&gt;.&lt;nodeName&gt;
	 * @param nodeName - the name of the node hosting the container.
	 * @param engineName - the name of the engine hosting the container.
	 * @param containerName - the name of the container to get the name of the service for.
	 * @return the given container's service name.
	 */
	String containerGetServiceName(String nodeName, String engineName, String containerName) {
		
		// Build a unique container name from the deployment's engine name, node name of the
		// engine, and the name of the container on the engine.
		String defaultServiceName = buildContainerServiceName(containerName, engineName, nodeName);
		// Names of 255 characters or fewer are used unchanged. Longer ones have parts replaced by
		// the hex MD5 of that part, in the order engine, node, container, until the name fits. A
		// part is replaced only when it is longer than its hash, so short parts are never swapped
		// out.
		if (defaultServiceName.length() <= RuntimeConstants.SERVICE_MAXIMUM_NAME_LENGTH ) {
			return(defaultServiceName);
		}
		
		// Replace name parts by their hashes until the service name fits.
		String serviceName = defaultServiceName;
		try {
			
			String containerNamePart = containerName;
			String engineNamePart = engineName;
			String nodeNamePart = nodeName;
			
			// Each replacement rebuilds from the current parts, so a part already hashed stays
			// hashed in the later attempts.
			String engineNameHash = getHashOfName(engineName);
			if (engineName.length() > engineNameHash.length()) {
				engineNamePart = engineNameHash;
				serviceName = buildContainerServiceName(containerNamePart, engineNamePart, nodeNamePart);
			}
			
			if (serviceName.length() > RuntimeConstants.SERVICE_MAXIMUM_NAME_LENGTH) {
				String nodeNameHash = getHashOfName(nodeName);
				if (nodeName.length() > nodeNameHash.length()) {
					nodeNamePart = nodeNameHash;
					serviceName = buildContainerServiceName(containerNamePart, engineNamePart, nodeNamePart);
				}
			}
			
			if (serviceName.length() > RuntimeConstants.SERVICE_MAXIMUM_NAME_LENGTH) {
				String containerNameHash = getHashOfName(containerName);
				if (containerName.length() > containerNameHash.length()) {
					containerNamePart = containerNameHash;
					serviceName = buildContainerServiceName(containerNamePart, engineNamePart, nodeNamePart);
				}
			}
			
			assert(serviceName.length() <= RuntimeConstants.SERVICE_MAXIMUM_NAME_LENGTH);

		} catch (NoSuchAlgorithmException e) {
			// Without MD5 the full-length name is used, so callers can get a name longer than 255
			// characters.
			logger.warn("Unable to create an MD5 hash when trying to shorten the artifact service name.", e);			
			serviceName = defaultServiceName;
		}
		
		return(serviceName);
	}
	
	/**
	 * Builds the container service name from the given names.
	 * @param containerPart - the container name part to use.
	 * @param enginePart - the engine name part to use.
	 * @param nodePart - the node name part to use.
	 * @return the container service name.
	 */
	private String buildContainerServiceName(String containerPart, String enginePart, String nodePart) {
		return(ARTIFACT_SERVICE_TYPE +
				"." + containerPart +
				"." + enginePart +
				"." + nodePart);		
	}
	
	/**
	 * Determines if the container uses artifacts.
	 * @param engineName - the name of the engine.
	 * @param containerName - the name of the container.
	 * @return <code>true</code> if the container uses artifacts.
	 */
	public boolean containerUsesArtifacts(String engineName, String containerName) {

		// Works inside or outside a transaction. When one is active, the lookup joins the caller's
		// transaction instead of starting its own.
		if (Transaction.isActive()) {
			return(notifierRegistrationExists(engineName,containerName));
		} else {
			return(new Transaction("Check if container users artifacts") {
				
				@Override
				protected void run() throws Rollback {

					m_usesArtifacts = notifierRegistrationExists(engineName,containerName);
				}
				
				boolean usesArtifacts() {
					execute();
					return(m_usesArtifacts);
				}
				
				boolean m_usesArtifacts;
			}.usesArtifacts());
		}
		
	}

	/**
	 * Determines if a notifier registration exists for a stream that is related to the
	 * container.
	 * @param engineName - the name of the engine hosting the container.
	 * @param containerName - the name of the container
	 * @return <code>true</code> if a notifier registration exists for the specified container.
	 */
	private boolean notifierRegistrationExists(String engineName, String containerName) {
		// NOLOCK, because only existence is being tested.
		for (ArtifactNotifierRegistration reg :
			ArtifactNotifierRegistration.getForEngine(engineName,LockMode.NOLOCK)) {
			
			if ( containerMatch(containerName,reg.getOperatorName())) {
				return(true);
			}
		}
		return(false);
	}
	
	/**
	 * Returns a description of the missing artifacts for the specified container.
	 * @param engineName - the name of the engine providing artifacts to the container.
	 * @param containerName - the name of the container.
	 * @param artifactWaitTimeoutMilliseconds - the timeout on waiting for an artifact, in milliseconds.
	 * @return a description of the missing artifacts for the specified container.
	 */
	private String containerMissingArtifactsMessage(String engineName, String containerName, long artifactWaitTimeoutMilliseconds) {
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("Artifacts required by container ");
		sb.append(containerName);
		sb.append(" on engine ");
		sb.append(engineName);
		sb.append(" were not received within ");
		sb.append(artifactWaitTimeoutMilliseconds);
		sb.append(" milliseconds. The missing artifacts are:");
		boolean firstEntry = true;
		// Only sprites of operators inside the container are listed. Entries are joined with ", "
		// and the first entry gets no separator.
		for (ArtifactWaitSprite sprite :
			ArtifactWaitSprite.getForEngine(engineName)) {
			
			if ( containerMatch(containerName,sprite.getOperatorName())) {
				
				if (!firstEntry) {
					sb.append(", ");
				}
				firstEntry = false;
				
				sb.append(" artifact ");
				sb.append(sprite.getArtifactIdentifier());
				sb.append(" requested by operator ");
				sb.append(sprite.getOperatorName());
			}
		}
		
		return(sb.toString());
	}
	
	//---------------------------------------------------------------------
	
	/**
	 * Test method used to shut down replication and flush the remote nodes from the cache.
	 */
	public void testCleanup() {
		ArtifactReplication.shutdown();
		
		// The local node is skipped; only remote node objects are flushed from the cache.
		for(String nodeName : ActiveNode.getAll()) {
			if (!nodeName.equals(NODE_NAME)) {
				Node remoteNode = Node.get(nodeName);
				if (remoteNode != null && !ManagedObject.isEmpty(remoteNode)) {
					CacheManager.CacheFlusher.flush(remoteNode);
				}
			}
		}
	}
	
	/**
	 * Determines if there are any missing artifacts that have 'required at startup'.
	 * @return <code>true</code> if there are missing artifacts.
	 */
	private boolean missingArtifacts() {
		return(new Transaction("Check for missing artifacts") {
			
			@Override
			protected void run() throws Rollback {

				// Any sprite for the engine counts, whatever its container.
				m_missingArtifacts = ArtifactWaitSprite.spritesExist(m_engineName);
			}
			
			boolean missingArtifacts() {
				execute();
				return(m_missingArtifacts);
			}
			
			boolean m_missingArtifacts;
		}.missingArtifacts());
	}
	
	/**
	 * Determines if there are any missing artifacts that have 'required at startup' for the
	 * specified container.
	 * @param engineName - the name of the engine hosting the container.
	 * @param containerName - the name of the container to check if there are any missing artifacts for.
	 * @return <code>true</code> if there are missing artifacts.
	 */
	private boolean containerMissingArtifacts(String engineName, String containerName) {
		return(new Transaction("Check for missing artifacts for container " + containerName) {
			
			@Override
			protected void run() throws Rollback {

				m_missingArtifacts = ArtifactWaitSprite.spritesExist(engineName,containerName);
			}
			
			boolean missingArtifacts() {
				execute();
				return(m_missingArtifacts);
			}
			
			boolean m_missingArtifacts;
		}.missingArtifacts());
	}

	//----------------------------------------------------------------------
	
	/**
	 * Loads all artifacts that are configured for the engine.
	 * Logs an error if any artifact fails to load.
	 */
	private void loadConfiguredArtifacts() {
		
		// A snapshot taken in its own transaction. Each artifact is then loaded in a separate
		// transaction, so one failing load does not roll back the others.
		ConfiguredArtifact configuredArtifacts[] = getConfiguredArtifacts();
		for(ConfiguredArtifact ca : configuredArtifacts) {
			
			new Transaction("Load configured artifact") {
				
				@Override
				protected void run() throws Rollback {
					loadConfiguredArtifact(m_configuredArtifact);					
				}
				
				void doLoad(ConfiguredArtifact configuredArtifact) {
					m_configuredArtifact = configuredArtifact;
					execute();
				}
				
				ConfiguredArtifact m_configuredArtifact;
			}.doLoad(ca);
		}
	}
	
	/**
	 * Loads all artifacts that are configured by the identified configuration. 
	 *
	 * @param configType the type of the configuration
	 * @param configName the name of the configuration.
	 * @param configVersion the version of the configuration.
	 */
	public void loadConfiguredArtifacts(final String configType, final String configName, final String configVersion) {
		
		new Transaction("Load configured artifacts ") {

			@Override
			protected void run() throws Rollback {
				
				// All three configuration fields must match exactly. A configured artifact with a
				// null configuration field would throw here.
				for(ConfiguredArtifact ca : ManagedObject.extent(ConfiguredArtifact.class,LockMode.READLOCK)) {
					
					if (ca.getConfigurationType().equals(configType) &&
							ca.getConfigurationName().equals(configName) &&
							ca.getConfigurationVersion().equals(configVersion)) {
						
						loadConfiguredArtifact(ca);
					}
				}				
			}
			
		}.execute();
	}

	
	
	/**
	 * Loads the specified configured artifact.
	 * @param configuredArtifact the configured artifact to load.
	 */
	public void loadConfiguredArtifact(ConfiguredArtifact configuredArtifact)  {

		String type =  configuredArtifact.getArtifactType();
		String name =  configuredArtifact.getArtifactName();
		String version = configuredArtifact.getArtifactVersion();
		String artifactId = ArtifactTarget.getArtifactId(type, name, version);
		logger.info(MessageFormat.format("Loading artifact {0} from configuration {1}:{2}:{3}",
				artifactId, configuredArtifact.getConfigurationType(), configuredArtifact.getConfigurationName(),
				configuredArtifact.getConfigurationVersion()));
		
		ArtifactData artifactData = null;
		try {

			// The load is routed to the node chosen for this type, name and version, which may be
			// remote.
			Node artifactNode = ArtifactTarget.getTargetNode(type, name, version);

			// Copy the resource from the fragment jar and pass the temp file name to the target node as
			// an ArtifactData object.
			String tempFilePath = copyArtifactToNodeTempFile(artifactNode, configuredArtifact);

			logger.debug("Routing the load of configured artifact [{}] to node {}",artifactId,artifactNode.nodeName);

			// Pass the temp file to the intended node.
			artifactData = new ArtifactData(configuredArtifact, tempFilePath);
			String errorMessage = artifactNode.loadConfiguredArtifact(artifactData);
			// An empty message means the load succeeded. Any other text is a failure that is
			// logged but not thrown.
			assert(errorMessage != null);
			if (errorMessage.length() > 0) {
				logLoadError(artifactId, configuredArtifact, errorMessage);
			}
			logger.debug("Artifact load completed on node {}.  Error={}",artifactNode.nodeName,errorMessage);

		} catch (ResourceUnavailableException e) {			
			logLoadError(artifactId, configuredArtifact, e.getMessage());
			return;
		} catch (ArtifactException e) {
			logLoadError(artifactId, configuredArtifact, e.getMessage());
			return;
		} finally {
			// The ArtifactData is deleted whether the load succeeded or failed. It exists only to
			// hand the temp file path to the target node.
			if (artifactData != null) {
				ManagedObject.delete(artifactData);
			}
		}
	}
	
	
	/**
	 * Copies the fragment's resourceName to a temporary file on one member node.  Returns the name of the
	 * temporary file on that node
	 * @param node - the node to copy the artifact resource to.
	 * @param configuredArtifact the configured artifact containing the resource name of the artifact.
	 * @return the name of the temporary file copied to on the given node.
	 * @throws ArtifactException if the copy fails.
	 */
	private String copyArtifactToNodeTempFile(Node node,
			ConfiguredArtifact configuredArtifact) throws ArtifactException {
		
		String type =  configuredArtifact.getArtifactType();
		String name =  configuredArtifact.getArtifactName();
		String version = configuredArtifact.getArtifactVersion();
		String resourcePath = configuredArtifact.getResourcePath();
		
		// The resource is read from this class's loader, so resourcePath is a class-path resource
		// name, not a file system path. The stream is closed on every path.
		try(InputStream dataStream = getClass().getClassLoader().getResourceAsStream(resourcePath))
		{
			String tempFilePath;
			
			// On the local node the data is copied into a temp file directly. For any other node
			// it is pushed there, and the returned path is valid on that node.
			if (NODE_NAME.equals(node.nodeName)) {
				
				// Create a temp artifact file on this node by copying the data from the resource.
				ArtifactFile tempArtifactFile = ArtifactFile.createTempFile(dataStream);
				tempFilePath = tempArtifactFile.getArtifactFile();
				logger.debug("Data for configured artifact [type={},name={},version={}] copied from {} to temporary file {}",
						type,name,version,resourcePath,tempFilePath);

			} else {
				
				// Create a temp artifact file on a remote node by copying the data from the resource.
				logger.debug("Transferring data for configured artifact [type={},name={},version={}] from {} to node {}",
						type,name,version,resourcePath,node.nodeName);
				RemoteArtifactFile artifactRCP = new RemoteArtifactFile(type,name,version);
				tempFilePath = artifactRCP.pushNewArtifactToTempFile(node, dataStream);
				logger.debug("Data for configured artifact copied to temporary file {} on node {}",tempFilePath,node.nodeName);
			}
			
			return(tempFilePath);
			
		} catch (IOException e) {

			// Only the message of the IOException is kept in the ArtifactException.
			throw new ArtifactException(MessageFormat.format("unable to copy resource {0} to node {1}: {2} ",
					resourcePath, node.nodeName,e.getMessage()));
		}

	}
	
	/**
	 * Logs a failure that occurred during load of a configured artifact.
	 * @param artifactId - the id of the artifact.
	 * @param configuredArtifact - the configured artifact.
	 * @param errorMessage - the error message describing the failure.
	 */
	void logLoadError(String artifactId, ConfiguredArtifact configuredArtifact, String errorMessage) {
		logger.warn(MessageFormat.format("Could not load artifact {0} from configuration {1}:{2}:{3}: {4}",
				artifactId, configuredArtifact.getConfigurationType(), configuredArtifact.getConfigurationName(),
				configuredArtifact.getConfigurationVersion(), errorMessage));
	}
	
	/**
	 * Removes a configured artifact from the servers cache.
	 * 
	 * @param artifactType - the type of the configured artifact to remove.
	 * @param artifactName - the name of the configured artifact to remove.
	 * @param artifactVersion - the version of the configured artifact to remove.
	 */
	public void removeConfiguredArtifact(String artifactType, String artifactName, String artifactVersion) {
		String artifactId = ArtifactTarget.getArtifactId(artifactType, artifactName, artifactVersion);
		logger.debug("remove artifact loaded from configuration: " + artifactId);
		
		try {
			Node artifactNode = ArtifactTarget.getTargetNode(artifactType, artifactName, artifactVersion);
			artifactNode.removeConfiguredArtifact( artifactType, artifactName, artifactVersion);
		} catch (ResourceUnavailableException e) {			
			logger.info(MessageFormat.format("Could not remove artifact {0}: {1}", artifactId, e.getMessage()));
			return;
		} 
	}
	
	/**
	 * Gets an array containing all configured artifacts for the engine.
	 * @return the array of configured artifacts.
	 */
	private ConfiguredArtifact[] getConfiguredArtifacts() {
		
		return(new Transaction("get configured artifacts") {
			
			@Override
			protected void run() throws Rollback {
				
				List<ConfiguredArtifact>configuredArtifactList = new ArrayList<ConfiguredArtifact>();
				for (ConfiguredArtifact reg : ConfiguredArtifact.getForEngine(m_engineName,LockMode.NOLOCK)) {
					configuredArtifactList.add(reg);
				}
				m_configuredArtifacts = configuredArtifactList.toArray(new ConfiguredArtifact[0]);
			}
			
			ConfiguredArtifact[]  getConfiguredArtifacts() {
				execute();
				return(m_configuredArtifacts);
			}
			
			ConfiguredArtifact m_configuredArtifacts[];
		}.getConfiguredArtifacts());
	}

	
	/**
	 * Gets an array containing all Artifact registrations for the engine.
	 * @return the array of registrations.
	 */
	private ArtifactRegistration[] getEngineRegistrations() {
		
		return(new Transaction("get engine registrations") {
			
			@Override
			protected void run() throws Rollback {
				
				List<ArtifactRegistration>registrationList = new ArrayList<ArtifactRegistration>();
				for (ArtifactRegistration reg :
					ArtifactRegistration.getForEngine(m_engineName,LockMode.NOLOCK)) {
					
					registrationList.add(reg);
				}
				
				m_engineRegistrations = registrationList.toArray(new ArtifactRegistration[0]);
			}
			
			ArtifactRegistration[] getRegistrations() {
				execute();
				return(m_engineRegistrations);
			}
			
			ArtifactRegistration[] m_engineRegistrations;
		}.getRegistrations());
	}
	
	/**
	 * Applies the given operator-created registration.
	 * @param reg - the registration to apply.
	 * @param waitForConfiguredArtifacts - whether startup waits for configured artifacts.
	 */
	private void applyOperatorRegistration(ArtifactRegistration reg, boolean waitForConfiguredArtifacts) {
		
		new Transaction("Apply artifact registration") {
			
			@Override
			protected void run() throws Rollback {
				
				if (reg.getCreator() != ArtifactRegistration.Creator.OPERATOR) {
					return;
				}
				logger.debug("Checking if the artifact exists for " + reg);

				String type = reg.getArtifactType();
				String name = reg.getArtifactName();
				String version = reg.getArtifactVersion();
				String artifactId = ArtifactTarget.getArtifactId(type, name, version);


				try {
					Node artifactNode = ArtifactTarget.getTargetNode(type, name, version);
					logger.debug("Routing to node {} the processing of artifact registration [{}]",artifactNode.nodeName, reg);
					// The target node is pinged before the registration is sent to it.
					artifactNode.ping(Node.Command.APPLY);
					// With waitForConfiguredArtifacts, a registration that is not required at
					// startup but has a matching configured artifact still gets a wait sprite.
					// Startup then also waits for configured artifacts to be delivered.
					if (waitForConfiguredArtifacts &&
							!reg.getRequiredAtStartup() &&
							ConfiguredArtifact.configuredArtifactExists(m_engineName, type, name, version)) {
						
						ArtifactWaitSprite.create(reg);
					}
					artifactNode.applyRegistration(reg.getNodeName(),reg.getEngineName(), reg.getOperatorName(), type, name, version);

				} catch (ResourceUnavailableException e) {
					logger.info(MessageFormat.format("Could not check for the existence of artifact {0} for operator {1}: {2}",
							artifactId, reg.getOperatorName(), e.getMessage()));
				}
			}

			void applyRegistration() {
				execute();
			}
		}.applyRegistration();
	}
	
	/**
	 * Applies the given administrator-created registration.
	 * @param reg - the registration to apply.
	 */
	private void applyAdministratorRegistration(ArtifactRegistration reg) {
		
		new Transaction("Apply administrator-created artifact registration") {
			
			@Override
			protected void run() throws Rollback {
				
				// Called for every engine registration, so the check on the creator filters this
				// pass down to administrator-created ones.
				if (reg.getCreator() != ArtifactRegistration.Creator.ADMINISTRATOR) {
					return;
				}
				logger.debug("Checking if the artifact exists for " + reg);

				String type = reg.getArtifactType();
				String name = reg.getArtifactName();
				String version = reg.getArtifactVersion();
				String artifactId = ArtifactTarget.getArtifactId(type, name, version);


				try {
					Node artifactNode = ArtifactTarget.getTargetNode(type, name, version);
					logger.debug("Routing to node {} the processing of artifact registration [{}]",artifactNode.nodeName, reg);
					artifactNode.ping(Node.Command.APPLY);
					artifactNode.applyRegistration(reg.getNodeName(),reg.getEngineName(), reg.getOperatorName(), type, name, version);

				} catch (ResourceUnavailableException e) {
					logger.info(MessageFormat.format("Could not check for the existence of artifact {0} for operator {1}: {2}",
							artifactId, reg.getOperatorName(), e.getMessage()));
				}
			}

			void applyRegistration() {
				execute();
			}
		}.applyRegistration();
	}
	
	/**
	 * Applies the given registration within the active transaction.
	 * <p>
	 * If the registration is still PENDING, it is routed to the node identified by the
	 * artifact attributes. 
	 * @param reg - the registration to apply.
	 */
	void applyRegistrationInTransaction(ArtifactRegistration reg) {
		
		// Requires an active transaction, because the registration is read and routed without
		// starting one.
		assert(Transaction.isActive());
		
		// Deleted registrations and ones already ACTIVE are skipped. Anything else is expected to
		// be PENDING.
		if (ManagedObject.isEmpty(reg) || reg.getState() == ArtifactRegistration.State.ACTIVE) {
			return;
		}
		assert(reg.getState() == ArtifactRegistration.State.PENDING);
		
		logger.debug("Checking if the artifact exists for " + reg);

		String type = reg.getArtifactType();
		String name = reg.getArtifactName();
		String version = reg.getArtifactVersion();
		String artifactId = ArtifactTarget.getArtifactId(type, name, version);


		try {
			Node artifactNode = ArtifactTarget.getTargetNode(type, name, version);
			logger.debug("Routing to node {} the processing of artifact registration [{}]",artifactNode.nodeName, reg);
			artifactNode.ping(Node.Command.APPLY);
			artifactNode.applyRegistration(reg.getNodeName(),reg.getEngineName(), reg.getOperatorName(), type, name, version);

		} catch (ResourceUnavailableException e) {
			logger.info(MessageFormat.format("Could not check for the existence of artifact {0} for operator {1}: {2}",
					artifactId, reg.getOperatorName(), e.getMessage()));
		}
	}
	
	
	/**
	 * Determines if the engine uses artifacts.
	 * @return <code>true</code> if the engine uses artifacts.
	 */
	private boolean engineUsesArtifacts() {
		
		return(new Transaction("Check if the engine uses artifacts") {
			
			@Override
			protected void run() throws Rollback {
				
				m_usesArtifacts = false;
				for (ArtifactNotifierRegistration reg :
					ArtifactNotifierRegistration.getForEngine(m_engineName,LockMode.NOLOCK)) {
					
					m_usesArtifacts = true;
					break;
				}
				
				// usesADS is recorded so that removeServiceDiscoveryRecord later knows a record
				// was published for this engine.
				if (m_usesArtifacts) {
					EngineState.getOrCreate(m_engineName).setUsesADS(true);
				}
			}
			
			boolean usesArtifacts() {
				execute();
				return(m_usesArtifacts);
			}
			
			boolean m_usesArtifacts;
		}.usesArtifacts());
	}
	
	/**
	 * Determines if the node uses artifacts.
	 * @return <code>true</code> if the node uses artifacts.
	 */
	static boolean nodeUsesArtifacts() {
		// Looks at notifier registrations of every engine on the node, not just this one.
		boolean usesArtifacts = false;
		for (ArtifactNotifierRegistration reg :
			ManagedObject.extent(ArtifactNotifierRegistration.class,LockMode.NOLOCK)) {
			
			usesArtifacts = true;
			break;
		}
				
		return(usesArtifacts);
	}

	/**
	 * Determines if the engine's Artifact Distribution Service has started.
	 * @param engineName - the name of the engine to determine if the ADS has started.
	 * @return <code>true</code> if the engine's ADS has started, <code>false</code> otherwise.
	 */
	public static boolean isStarted(String engineName) {
		return(EngineState.isStarted(engineName));
	}
	
	
	/**
	 * Gets a string describing the outstanding artifacts that are missing.
	 * @param waitDurationMilliseconds - the amount of time to wait for artifacts.
	 * @return a string describing outstanding missing artifacts
	 */
	private String getMissingArtifactsMessage(long waitDurationMilliseconds) {
		
		return(new Transaction("Construct missing artifacts error message") {
			
			// run() cannot return a value, so the message is kept in this field and returned after
			// execute().
			private String missingArtifacts;
			
			@Override
			protected void run() throws Rollback {

				StringBuilder sb = new StringBuilder();
				
				sb.append("Artifacts required by the fragment were not received within ");
				sb.append(waitDurationMilliseconds);
				sb.append(" milliseconds. The missing artifacts are:");
				// Lists every sprite of the engine, whatever its container. Entries are joined
				// with ", ".
				boolean firstEntry = true;
				for (ArtifactWaitSprite sprite :
					ArtifactWaitSprite.getForEngine(m_engineName)) {
					
					if (!firstEntry) {
						sb.append(", ");
					}
					firstEntry = false;
					
					sb.append(" artifact ");
					sb.append(sprite.getArtifactIdentifier());
					sb.append(" requested by operator ");
					sb.append(sprite.getOperatorName());
				}
				
				missingArtifacts = sb.toString();
			}
			
			String getMissingArtifactsMessage(long waitDurationMilliseconds) {
				execute();
				return(missingArtifacts);
			}
			
		}.getMissingArtifactsMessage(waitDurationMilliseconds));
	}
	
	
	/**
	 * Cleans up the resources for this engine.
	 */
	public void engineCleanup() {
		
		// Must run before EngineState.cleanup at the end: the record is removed only while the
		// EngineState still exists and reports usesADS.
		removeServiceDiscoveryRecord();
		
		if (attachedDeployment()) {
			for(OverriddenRegistration override : OverriddenRegistration.getForEngine(m_engineName, LockMode.WRITELOCK)) {
				ManagedObject.delete(override);
			}
		}
		
		// Without an attached deployment, administrator-created registrations survive engine
		// cleanup and are only reset to PENDING for the next start. Every other registration is
		// cancelled together with its wait sprite.
		for(ArtifactRegistration reg : ArtifactRegistration.getForEngine(m_engineName, LockMode.WRITELOCK)) {
			if (!attachedDeployment() && reg.getCreator() == ArtifactRegistration.Creator.ADMINISTRATOR) {
				reg.setState(ArtifactRegistration.State.PENDING, "");
			} else {
				cancelRegistration(reg);
			}
		}
		
		for(ArtifactNotifierRegistration notifierReg :
			ArtifactNotifierRegistration.getForEngine(m_engineName,LockMode.WRITELOCK)) {
			
			cancelNotifierRegistration(notifierReg);
		}
		
		for(ContainerState containerState :
			ContainerState.getForEngine(m_engineName,LockMode.WRITELOCK)) {
			
			containerCleanupActiveTransaction(containerState.m_engineName,containerState.m_containerName);
		}
		
		EngineState.cleanup(m_engineName);
	}
	
	/**
	 * Deletes the artifact resources for the engine and optionally the container
	 * @param engineName - the name of the engine to delete the resources for.
	 * @param containerName - optionally the name of the container to delete the resources for.
	 */
	private void registrationCleanup(String engineName, String containerName) {

		// Overrides are dropped only for an attached deployment. An empty container name means
		// every override for the engine.
		if (attachedDeployment()) {
			for(OverriddenRegistration override : OverriddenRegistration.getForEngine(engineName,LockMode.WRITELOCK)) {
				if (containerName.length() == 0 || containerMatch(containerName, override.getOperatorName())) {
					ManagedObject.delete(override);
				}
			}
		}

		// Delete operator-created registrations but only delete administrator-created registrations
		// if an attached deployment.
		for(ArtifactRegistration reg : ArtifactRegistration.getForEngine(engineName,LockMode.WRITELOCK)) {
			// This branch does not look at the container name, so without an attached deployment
			// every administrator-created registration of the engine is reset to PENDING.
			// Operator-created registrations are cancelled only when they match the container, or
			// when the container name is empty.
			if (!attachedDeployment() && reg.getCreator() == ArtifactRegistration.Creator.ADMINISTRATOR) {
				reg.setState(ArtifactRegistration.State.PENDING, "");
			} else if (containerName.length() == 0 || containerMatch(containerName, reg.getOperatorName())) {
				cancelRegistration(reg);
			}
		}
		
		for(ArtifactNotifierRegistration notifierReg :
			ArtifactNotifierRegistration.getForEngine(engineName,LockMode.WRITELOCK)) {
			
			if (containerName.length() == 0 || containerMatch(containerName, notifierReg.getOperatorName())) {
				cancelNotifierRegistration(notifierReg);
			}
			
		}		
	}
	
	private boolean attachedDeployment() {
		boolean attached = false;
		// An absent property counts as not attached. "true" (any case) means detached, and any
		// other value counts as attached.
		String detachProperty = System.getProperty("com.lanbeto.application.detach");
		if (detachProperty != null) {
			attached = !Boolean.parseBoolean(detachProperty);
		}
		return attached;
	}
	
	/**
	 * Publish a new service discovery record with Artifact data 
	 * @throws ArtifactException if a DiscoveryException occurs
	 */
	private void publishServiceDiscoveryRecord() throws ArtifactException {
		new Transaction("Publish service discovery record") {
			
			// run() can only throw Rollback, so the DiscoveryException is stored there and wrapped
			// after execute() returns, with the original kept as the cause.
			void publish() throws ArtifactException {
				execute();
				if (m_exception != null) {
					StringBuilder message = new StringBuilder();
					message.append("Unable to create service discovery record for service ");
					message.append(getServiceName());
					// Only append the message if there is one; the causing exception is chained.
					if (m_exception.getMessage() != null) {
						message.append(": ");
						message.append(m_exception.getMessage());
					}
					throw(new ArtifactException(message.toString(),m_exception));
				}
			}
			
			@Override
			protected void run() throws Rollback {
				m_exception = null;
				
				try {
					String serviceName = getServiceName();
					
					// Remove any errant record
					removeServiceDiscoveryRecord(serviceName);
					
					HashMap<String,String> properties = new HashMap<String,String>();
					properties.put(ARTIFACT_NODENAME_PROPERTY, System.getProperty("com.lanbeto.platform.node.name"));
					new Publish().add(serviceName, ARTIFACT_SERVICE_TYPE, Optional.empty(), Optional.of(properties));
					
					logger.debug("Added service discovery record {}", serviceName);
					
					//mark the node's service properties, indicating the last model request time
					updateModelRequestTimeProperty();
					
				} catch (DiscoveryException e) {
					m_exception = e;
				}

			}
			
			DiscoveryException m_exception = null;
			
		}.publish();
	}
	
	/**
	 * Updates the node's Artifact specific service property with the current time indicating this fragment might
	 * need to collect models from an artifact server.
	 * @throws DiscoveryException if the service property cannot be set.
	 */
	void updateModelRequestTimeProperty() throws DiscoveryException {
		SimpleDateFormat dateFormat = new SimpleDateFormat(SERVICE_PROPERTY_DATE_FORMAT);
		new Publish().setProperty(NODE_NAME, SERVICE_PROPERTY_NAME, dateFormat.format(new Date()));
		logger.debug("Updated the node's {} service property to signal that this fragment might need artifacts from an artifact server",
				SERVICE_PROPERTY_NAME);
	}
	
	/**
	 * Removes this node's service discovery record if the engine uses the ADS.
	 */
	public void removeServiceDiscoveryRecord() {
		// Works with or without an active transaction. Nothing is removed unless this engine's
		// state says it uses the ADS, so engines without artifacts make no discovery calls.
		if (Transaction.isActive()) {
			try {
				EngineState engineState = EngineState.get(System.getProperty("com.lanbeto.platform.engine.name"));
				if (engineState != null && !ManagedObject.isEmpty(engineState) && engineState.usesADS()) {
					String serviceName = getServiceName();
					new Publish().remove(serviceName);
					logger.debug("Removed service discovery record {}", serviceName);
				}
			} catch (DiscoveryException e1) {
				// Service discovery record must not have been published.
			}
			
		} else {
			// Removal errors are ignored in both branches, since the record may never have been
			// published.
			new Transaction("ArtifactService.removeServiceDiscoveryRecord") {

				@Override
				protected void run() throws Rollback {
					try {
						EngineState engineState = EngineState.get(System.getProperty("com.lanbeto.platform.engine.name"));
						if (engineState != null && !ManagedObject.isEmpty(engineState) && engineState.usesADS()) {
							String serviceName = getServiceName();
							new Publish().remove(serviceName);
							logger.debug("Removed service discovery record {}", serviceName);
						}
					} catch (DiscoveryException e1) {
						// Service discovery record must not have been published.
					}
				}

			}.execute();
		}
		
	}
	
	/**
	 * Gets the name of the service record for this service.
	 * <p>
	 * The service name is of the form:
	 * <p>
	 * artifact.&lt;engineName&gt;.&lt;nodeName&gt;
	 * @return the name of the service record for this service.
	 */
	public String getServiceName( ) {
		// m_engineServiceName can differ from m_engineName once setEngineSectionOfServiceName has
		// been called. Publishing and removal both go through this method, so a change between the
		// two makes removal look for a different record.
		return(getServiceName(m_engineServiceName,NODE_NAME));
	}
	
	/**
	 * Gets the name of the service record for this service.
	 * <p>
	 * The service name is of the form:
	 * <p>
	 * artifact.&lt;engineName&gt;.&lt;nodeName&gt;
	 * @param engineName - the name of the engine associated with the service record.
	 * @param nodeName - the name of the node associated with the service record.
	 * @return the name of the service record for this service.
	 */
	String getServiceName(String engineName, String nodeName) {
		// Build a unique service name from the deployment's engine name and the
		// name of the node that this container is running on.
		String defaultServiceName = buildServiceName(engineName, nodeName);
		// Same rule as for container service names, but only the engine and node parts can be
		// hashed here.
		if (defaultServiceName.length() <= RuntimeConstants.SERVICE_MAXIMUM_NAME_LENGTH ) {
			return(defaultServiceName);
		}
		
		// Replace name parts by their hashes until the service name fits.
		String serviceName = defaultServiceName;
		try {
			String engineNamePart = engineName;
			String nodeNamePart = nodeName;
			
			String engineNameHash = getHashOfName(engineName);
			if (engineName.length() > engineNameHash.length()) {
				engineNamePart = engineNameHash;
				serviceName = buildServiceName(engineNamePart, nodeNamePart);
			}
			
			if (serviceName.length() > RuntimeConstants.SERVICE_MAXIMUM_NAME_LENGTH) {
				String nodeNameHash = getHashOfName(nodeName);
				if (nodeName.length() > nodeNameHash.length()) {
					nodeNamePart = nodeNameHash;
					serviceName = buildServiceName(engineNamePart, nodeNamePart);
				}
			}
			
			assert(serviceName.length() <= RuntimeConstants.SERVICE_MAXIMUM_NAME_LENGTH);

		} catch (NoSuchAlgorithmException e) {
			logger.warn("Unable to create an MD5 hash when trying to shorten the artifact service name.", e);			
			serviceName = defaultServiceName;
		}
		
		return(serviceName);
	}
	
	private String buildServiceName(String enginePart, String nodePart) {
		return(ARTIFACT_SERVICE_TYPE +
				"." + enginePart +
				"." + nodePart);		
	}
	
	private String getHashOfName(String name) throws NoSuchAlgorithmException {

		MessageDigest messageDigest = MessageDigest.getInstance("MD5");	
		// getBytes() uses the platform default charset. The result is the hex form of the 16-byte
		// MD5 digest.
		messageDigest.update(name.getBytes());
		return(Util.toHexString(messageDigest.digest()));
	}
	
	/**
	 * Sets the engine section of the service name.
	 * @param engineServiceName - the engine name.
	 */
	public void setEngineSectionOfServiceName(String engineServiceName) {
		m_engineServiceName = engineServiceName;
	}
	
	/**
	 * Sets whether the primary node should replicate the artifacts to the secondary.
	 * @param enabled - <code>true</code> if the primary node should replicate the
	 * artifacts to the secondary.
	 */
	public void useReplication(boolean enabled) {
		m_replicationEnabled = enabled;
	}
	
	/**
	 * Returns whether the primary node should replicate the
	 * artifacts to the secondary.
	 * @return <code>true</code> if the primary node should replicate the
	 * artifacts to the secondary.
	 */
	boolean replicationEnabled() {
		return(m_replicationEnabled);
	}
	
	/**
	 * A flag indicating whether the primary node should replicate the
	 * artifacts to the secondary.
	 */
	private boolean m_replicationEnabled = true;
	
	private final Logger logger = LoggerFactory.getLogger(getClass());

	/** The name of the engine in which the ADS runs. */
	private final String m_engineName;
	
	/** The engine section of the service name. */
	private String m_engineServiceName;
	
	/**
	 * Instances of this class reflect the state of the ADS on a given engine.
	 */
	@Managed
	@Key(name="PrimaryKey", ordered=false, unique=true, fields = "m_engineName" )
	static class EngineState {
		
		/** The name of the engine. */
		private final String m_engineName;
		/** The flag indicating if the engine's ADS service is started. */
		private boolean m_started;
		/** The flag indicating if the engine's ADS is required by the engine. */
		private boolean m_usesADS;
		/** The engine's artifact wait timeout in milliseconds. */
		private long m_artifactWaitTimeoutMilliseconds;	
		/** The flag indicating if replication has been initialized for the engine. */
		private boolean m_initializedReplication;
		
		/**
		 * Initializes the engine state for the specified engine name.
		 * @param name - the name of the engine.
		 */
		static void initialize(String name) {
			// The requester is created together with the state, so requestArtifact after start
			// always finds one for this engine.
			EngineState.getOrCreate(name);
			EngineArtifactRequester.getOrCreate(name,LockMode.READLOCK);
		}
		
		/**
		 * Gets or creates an EngineState for the specified engine.
		 * @param name - the name of the engine.
		 * @return the EngineState for the specified engine.
		 */
		static EngineState getOrCreate(String name) {
			KeyManager<EngineState> km = new KeyManager<EngineState>();
			KeyQuery<EngineState> kq = km.createKeyQuery(EngineState.class, "PrimaryKey");		
			KeyFieldValueList fvl = new KeyFieldValueList();		
			fvl.add("m_engineName", name);		
			kq.defineQuery(fvl);	
			// WRITELOCK, because a missing state is created here. At most one EngineState exists
			// per engine name, since the key is unique.
			return(kq.getOrCreateSingleResult(LockMode.WRITELOCK, null));
		}
		
		/**
		 * Gets the EngineState for the specified engine.
		 * @param name - the name of the engine.
		 * @return the EngineState if found, <code>null</code> otherwise.
		 */
		static EngineState get(String name) {
			KeyManager<EngineState> km = new KeyManager<EngineState>();
			KeyQuery<EngineState> kq = km.createKeyQuery(EngineState.class, "PrimaryKey");		
			KeyFieldValueList fvl = new KeyFieldValueList();		
			fvl.add("m_engineName", name);		
			kq.defineQuery(fvl);
			return(kq.getSingleResult(LockMode.READLOCK));
		}
		
		/**
		 * Deletes the EngineState for the named engine.
		 * @param name - the name of the engine.
		 */
		static void cleanup(String name) {
			KeyManager<EngineState> km = new KeyManager<EngineState>();
			KeyQuery<EngineState> kq = km.createKeyQuery(EngineState.class, "PrimaryKey");		
			KeyFieldValueList fvl = new KeyFieldValueList();		
			fvl.add("m_engineName", name);		
			kq.defineQuery(fvl);
			// Deletes the state and the engine's requester. A missing object of either kind is
			// skipped.
			EngineState engineState = kq.getSingleResult(LockMode.WRITELOCK);
			if (engineState != null) {
				ManagedObject.delete(engineState);
			}
			
			EngineArtifactRequester engineArtifactRequester = EngineArtifactRequester.get(name);
			if (engineArtifactRequester != null) {
				ManagedObject.delete(engineArtifactRequester);
			}
		}
		
		
		/**
		 * Returns the service started state of the specified engine.
		 * @param engineName - the name of the engine to determine if the ADS is started.
		 * @return <code>true</code> if the ADS has started on the engine,
		 * <code>false</code> otherwise.
		 */
		static boolean isStarted(String engineName) {
			EngineState engineState = EngineState.get(engineName);
			return(engineState == null ? false : engineState.isStarted());
		}
		
		/**
		 * Constructs an EngineState object.
		 * @param name - the name of the engine for which this EngineState is being created.
		 */
		private EngineState(@KeyField(fieldName = "m_engineName") String name) {
			m_engineName = name;
			m_started = false;
			m_usesADS = false;
			// A new state starts not started, not using the ADS, not replicated, and with the
			// 20000 ms default timeout.
			m_artifactWaitTimeoutMilliseconds = DEFAULT_ARTIFACT_WAIT_TIMEOUT_MILLISECONDS;
			m_initializedReplication = false;
			
		}
		
		/**
		 * Sets the given flag
		 * @param started - the flag to set.
		 */
		void setStarted(boolean started) {
			m_started = started;
		}
		
		/**
		 * Sets the given flag
		 * @param usesADS - the flag to set.
		 */
		void setUsesADS(boolean usesADS) {
			m_usesADS = usesADS;
		}
		
		/**
		 * Sets the given artifact wait timeout.
		 * @param waitDuration - the amount of time to wait for the ADS to start.
		 * @param unit - the time unit of the value.
		 */
		void setArtifactWaitTimeoutMilliseconds(long waitDuration, TimeUnit unit) {
			// Stored in milliseconds whatever the unit. Example: 30 SECONDS becomes 30000.
			m_artifactWaitTimeoutMilliseconds = TimeUnit.MILLISECONDS.convert(waitDuration, unit);
		}
		
		/**
		 * Sets the given flag
		 * @param value - the flag to set.
		 */
		void setInitializedReplication(boolean value) {
			m_initializedReplication = value;
		}
		
		
		/**
		 * Gets the flag indicating if the engine's ADS service is started.
		 * @return <code>true</code> if the engine's ADS service is started,
		 * <code>false</code> otherwise.
		 */
		boolean isStarted() {
			return(m_started);
		}
		
		/**
		 * Gets the flag indicating if the engine's ADS is required.
		 * @return <code>true</code> if the engine's ADS is required,
		 * <code>false</code> otherwise.
		 */
		boolean usesADS() {
			return(m_usesADS);
		}
		
		/**
		 * Gets the flag indicating if the engine has been initialized for
		 * replication.
		 * @return <code>true</code> if the engine has been initialized for
		 * replication, <code>false</code> otherwise.
		 */
		boolean initializedReplication() {
			return(m_initializedReplication);
		}
		
		/**
		 * Gets the engine's name.
		 * @return the engine's name.
		 */
		String getName( ) {
			return(m_engineName);
		}
		
		/**
		 * Gets the engine's artifact wait timeout.
		 * @return the engine's artifact wait timeout.
		 */
		long getArtifactWaitTimeoutMilliseconds( ) {
			return(m_artifactWaitTimeoutMilliseconds);
		}
	}
	
	/**
	 * Instances of this class reflect the artifacts used by a given container.
	 */
	@Managed
	@KeyList(keys = {
	    @Key(name = "PrimaryKey", ordered = false, unique = true, fields = {"m_engineName", "m_containerName" }),
	    @Key(name = "ByEngineName", ordered = false, unique = false, mutable=true, fields = {"m_engineName" })
	})
	static class ContainerState {
		
		/**
		 * Gets or creates a ContainerState object.
		 * @param engineName - the name of the engine.
		 * @param containerName - the name of the container.
		 * @return the ContainerState object
		 */
		static ContainerState getOrCreate(String engineName, String containerName) {
			KeyManager<ContainerState> km = new KeyManager<ContainerState>();
			KeyQuery<ContainerState> kq = km.createKeyQuery(ContainerState.class, "PrimaryKey");
			
			KeyFieldValueList fvl = new KeyFieldValueList();
			fvl.add("m_engineName", engineName);
			fvl.add("m_containerName", containerName);
			
			kq.defineQuery(fvl);
	
			// WRITELOCK, because the object is created here when it does not exist.
			return(kq.getOrCreateSingleResult(LockMode.WRITELOCK, null));
		}
		
		/**
		 * Gets all container states for the specified engine.
		 * @param engineName - the name of the engine.
		 * @param lockMode - the lock mode when accessing the container states.
		 * @return the container states for the specified engine.
		 */
		static Iterable<ContainerState> getForEngine(String engineName, LockMode lockMode) {
			KeyManager<ContainerState> km = new KeyManager<ContainerState>();
			KeyQuery<ContainerState> kq = km.createKeyQuery(ContainerState.class, "ByEngineName");
			
			KeyFieldValueList fvl = new KeyFieldValueList();
			fvl.add("m_engineName", engineName);
			
			kq.defineQuery(fvl);
	
			return(kq.getResults(lockMode));
		}
		
		private ContainerState(@KeyField(fieldName = "m_engineName") String engineName,
								@KeyField(fieldName = "m_containerName") String containerName) {
			m_engineName = engineName;
			m_containerName = containerName;
		}
		
		private final String m_engineName;
		private final String m_containerName;
	}
	
}
