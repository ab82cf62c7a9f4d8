/*
 * Holds the state every runner kind shares and the JMX notifications they send. A runner is set up
 * with initSimulation, a simulation URI or an in-memory Simulation, and run-wide overrides.
 * getSimulation loads the model lazily, and applyRunSettings copies the non-null overrides into
 * each stream's processing options before a run. Progress goes out as Notifications carrying a
 * FeedSimStatus and numbered by one shared sequence. The status moves from RUNNING or PAUSED to a
 * final COMPLETED or ERROR, and only the first end call sets it; subclasses supply starting,
 * pausing and stopRunning.
 */
package com.melnodor.sb.feedsim.runner;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage;
import com.melnodor.sb.feedsim.model.FeedSim.ProcessingOptions;
import com.melnodor.sb.feedsim.model.FeedSim.SimStream;
import com.melnodor.sb.feedsim.model.FeedSim.Simulation;
import com.melnodor.sb.feedsim.model.FeedSim.util.FeedSimInputListener;
import com.melnodor.sb.feedsim.model.FeedSim.util.FeedSimResourceFactoryImpl;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.AttributeChangeNotification;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;

/**
 * What the three ways of running a feed simulation share: the loaded Simulation, the run-wide
 * settings that override each stream's own (max time and tuples, speed-up, tuple buffer), and the
 * JMX notifications that report progress. Every notification's source is a FeedSimStatus; the
 * simulation ends with exactly one COMPLETED (or ERROR) status.
 */
public abstract class AbstractFeedSimRunner extends NotificationBroadcasterSupport {
	/**
	 * Base wait for reader threads; CSVReader polls at a tenth of it.
	 */
	public static final long DEFAULT_THREAD_WAITING_TIME_MS = 100;

	public static final String NOTIFICATION_TYPE = "com.melnodor.sb.feedsim.status";
	public static final String DEMO_MANAGER_NOTIFICATION_TYPE = "com.melnodor.sb.feedsim.generation";

	public enum FeedSimulationStatus {
		/**
		 * The codes are what FeedSimStatus carries and what listeners compare against.
		 */
		RUNNING(0, "Running"), PAUSED(1, "Paused"), COMPLETED(2, "Completed"), ERROR(3, "Error"), CANCELLED(4, "Cancelled");

		private final int code;
		private final String text;

		FeedSimulationStatus(int code, String text) {
			this.code = code;
			this.text = text;
		}

		public int getStatusCode() {
			return code;
		}

		public String getStatusString() {
			return text;
		}
	}

	public enum FeedSimulationOperation {
		STOP, PAUSE, RESUME
	}

	/**
	 * Numbers every notification this runner sends, starting at 1.
	 */
	private final AtomicLong sequence = new AtomicLong();
	/**
	 * Running total added to by sendTupleAttributeChangeNotification; reset only by
	 * initSimulation.
	 */
	private final AtomicLong tuplesProcessed = new AtomicLong();
	/**
	 * Empty when the constructor was given null.
	 */
	private final Optional<FeedSimInputListener> inputListener;

	protected Simulation simulation;
	protected String simulationURIString;
	/**
	 * A null override means the run sets none, so each stream keeps its own value.
	 */
	protected Long maxTime;
	protected Long maxTuples;
	protected double speedupFactor = 1.0;
	protected boolean runAsFastAsPossible;
	protected Integer parentTupleBufferSize;
	protected Boolean parentFillTupleBuffer;
	/**
	 * Starts as COMPLETED, so before a start broadcastError only notifies and simulationCompleted
	 * does nothing; volatile so a change made on one thread is seen by others without locking.
	 */
	protected volatile FeedSimulationStatus status = FeedSimulationStatus.COMPLETED;

	protected AbstractFeedSimRunner(FeedSimInputListener listener) {
		this.inputListener = Optional.ofNullable(listener);
	}

	public Optional<FeedSimInputListener> getInputListener() {
		return inputListener;
	}

	/** Forgets any earlier simulation and its run-wide settings. */
	public void initSimulation() {
		// status is left as it is; FeedSimRunnerCmdLine.startSimulation sets it to RUNNING.
		simulation = null;
		simulationURIString = null;
		maxTime = null;
		maxTuples = null;
		speedupFactor = 1.0;
		runAsFastAsPossible = false;
		parentTupleBufferSize = null;
		parentFillTupleBuffer = null;
		tuplesProcessed.set(0);
	}

	public String getSimulationURIString() {
		return simulationURIString;
	}

	public void setSimulationURIString(String uri) {
		this.simulationURIString = uri;
		// Dropping the cached model makes the next getSimulation read the new URI.
		this.simulation = null;
	}

	/** Uses a Simulation built in memory instead of one read from a file. */
	public void setSimulation(Simulation simulation) {
		// The URI string is kept; getSimulation reads it only while the simulation is null.
		this.simulation = simulation;
	}

	/**
	 * The simulation, read from the simulation URI on first use (as a new-format .sbfs file).
	 */
	public Simulation getSimulation() throws StreamBaseException {
		if (simulation == null) {
			if (simulationURIString == null) {
				throw new StreamBaseException("No feed simulation has been set");
			}
			simulation = loadSimulation(URI.createURI(simulationURIString));
		}
		return simulation;
	}

	public static Simulation loadSimulation(URI uri) throws StreamBaseException {
		// Touching the package instance registers the FeedSim model before anything is parsed.
		FeedSimPackage.eINSTANCE.eClass();
		ResourceSet rs = new ResourceSetImpl();
		// The default-extension key maps every file extension to the FeedSim factory, so the URI
		// need not end in .sbfs.
		rs.getResourceFactoryRegistry().getExtensionToFactoryMap().put(Resource.Factory.Registry.DEFAULT_EXTENSION, new FeedSimResourceFactoryImpl());
		rs.getPackageRegistry().put(FeedSimPackage.eNS_URI, FeedSimPackage.eINSTANCE);
		Resource resource = rs.createResource(uri);
		try {
			resource.load(null);
		} catch (IOException | RuntimeException e) {
			throw new StreamBaseException("Unable to load feed simulation " + uri + ": " + e.getMessage(), e);
		}
		// The first Simulation among the resource's roots is returned; other roots are ignored.
		for (EObject o : resource.getContents()) {
			if (o instanceof Simulation) {
				return (Simulation) o;
			}
		}
		throw new StreamBaseException("No feed simulation found in " + uri);
	}

	/** Puts the run-wide settings into each stream's processing options. */
	protected void applyRunSettings(Simulation sim) {
		for (SimStream stream : sim.getSimStreams()) {
			ProcessingOptions po = stream.getProcessingOptions();
			// A stream with no processing options gets no overrides.
			if (po == null) {
				continue;
			}
			if (maxTime != null) {
				po.setMaxTime(maxTime);
			}
			if (maxTuples != null) {
				po.setMaxTuples(maxTuples);
			}
			if (parentTupleBufferSize != null) {
				po.setTupleBufferSize(parentTupleBufferSize);
			}
			if (parentFillTupleBuffer != null) {
				po.setPrefillTupleBuffer(parentFillTupleBuffer);
			}
		}
	}

	public long getMaxTime() {
		// Returns 0 when no run-wide limit is set.
		return maxTime == null ? 0 : maxTime;
	}

	public void setMaxTime(long maxTime) {
		this.maxTime = maxTime;
	}

	public long getMaxTuples() {
		return maxTuples == null ? 0 : maxTuples;
	}

	public void setMaxTuples(long maxTuples) {
		this.maxTuples = maxTuples;
	}

	public double getSpeedupFactor() {
		return speedupFactor;
	}

	public void setSpeedupFactor(double speedupFactor) {
		this.speedupFactor = speedupFactor;
	}

	public boolean isRunAsFastAsPossible() {
		return runAsFastAsPossible;
	}

	public void setRunAsFastAsPossible(boolean runAsFastAsPossible) {
		this.runAsFastAsPossible = runAsFastAsPossible;
	}

	/** The size of the tuple buffer of data file and JDBC readers (-B, else the default). */
	public int getTupleBufferSize() {
		// Falls back to FeedSimProperties.DEFAULT_TUPLE_BUFFER_SIZE, 40000.
		return parentTupleBufferSize != null ? parentTupleBufferSize : FeedSimProperties.DEFAULT_TUPLE_BUFFER_SIZE;
	}

	public void setParentTupleBufferSize(int size) {
		this.parentTupleBufferSize = size;
	}

	public void setParentFillTupleBuffer(boolean prefill) {
		this.parentFillTupleBuffer = prefill;
	}

	public long getTuplesProcessed() {
		return tuplesProcessed.get();
	}

	public String getStatus() {
		return status.getStatusString();
	}

	protected void setStatus(FeedSimulationStatus status) {
		this.status = status;
	}

	private void send(String type, int code, String message, Throwable cause) {
		// Status code and message both go into the FeedSimStatus source, and the message is also
		// the notification text.
		sendNotification(new Notification(type, new FeedSimStatus(code, message, cause), sequence.incrementAndGet(),
				System.currentTimeMillis(), message));
	}

	/** An informative notification, with the simulation's current status. */
	public void sendNotification(String message) {
		// Carries the current status code, so a message sent while paused reports PAUSED.
		send(NOTIFICATION_TYPE, status.getStatusCode(), message, null);
	}

	/** One generation of one stream: "generation,stream,tuples". */
	public void sendNotificationForDemoManager(String message) {
		send(DEMO_MANAGER_NOTIFICATION_TYPE, status.getStatusCode(), message, null);
	}

	/** Adds a generation's tuples to the total and reports the TuplesProcessed change. */
	public void sendTupleAttributeChangeNotification(long tuples) {
		// Adding and reading in one atomic step gives each caller a consistent pair even when
		// streams report at once: a total of 100 plus 25 gives new 125 and old 100.
		long newValue = tuplesProcessed.addAndGet(tuples);
		long oldValue = newValue - tuples;
		sendNotification(new AttributeChangeNotification(new FeedSimStatus(status.getStatusCode(), null, null),
				sequence.incrementAndGet(), System.currentTimeMillis(), "Tuples processed", "TuplesProcessed", "long",
				oldValue, newValue));
	}

	public void broadcastError(String message) {
		broadcastError(message, null);
	}

	/**
	 * Ends the simulation with an error. Once the simulation has completed, the errors of streams
	 * being stopped are only reported.
	 */
	public void broadcastError(String message, Throwable cause) {
		// A finished simulation is not turned into an error; the message goes out as a plain
		// notification with the final status.
		if (status == FeedSimulationStatus.COMPLETED || status == FeedSimulationStatus.ERROR) {
			sendNotification(message);
			return;
		}
		// Set before sending, so a listener that calls getStatus sees Error.
		status = FeedSimulationStatus.ERROR;
		send(NOTIFICATION_TYPE, FeedSimulationStatus.ERROR.getStatusCode(), message, cause);
	}

	/** Ends the simulation normally; later calls do nothing. */
	public void simulationCompleted() {
		// Check and set under the lock, so only the first of racing callers goes on.
		synchronized (this) {
			if (status == FeedSimulationStatus.COMPLETED || status == FeedSimulationStatus.ERROR) {
				return;
			}
			status = FeedSimulationStatus.COMPLETED;
		}
		// Stopping runs before the COMPLETED notification, so a listener that waits for it, as
		// DefaultFeedSimTask does, resumes only after stopRunning has returned.
		stopRunning();
		send(NOTIFICATION_TYPE, FeedSimulationStatus.COMPLETED.getStatusCode(), "Simulation completed", null);
	}

	/** Stops what still runs once the simulation has completed (threads, clients). */
	protected abstract void stopRunning();
}
