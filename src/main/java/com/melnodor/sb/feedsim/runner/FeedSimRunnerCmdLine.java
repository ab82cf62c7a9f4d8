/*
 * Command-line runner that drives a simulation through one StreamBaseClient. Setting the server
 * URI connects, and validateSimulationAgainstApplication and startSimulation copy each stream's
 * server properties and schema into the model. A SimulationTimerCmdLine then runs the streams.
 * Pause, resume and stop act on that timer and do nothing before a start. Completion, through
 * stopRunning, stops the threads and flushes the client's buffers before the COMPLETED
 * notification goes out.
 */
package com.melnodor.sb.feedsim.runner;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.feedsim.model.FeedSim.SimSchemaField;
import com.melnodor.sb.feedsim.model.FeedSim.SimStream;
import com.melnodor.sb.feedsim.model.FeedSim.Simulation;
import com.melnodor.sb.feedsim.model.FeedSim.util.FeedSimInputListener;

import java.text.MessageFormat;
import java.util.Timer;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * Runs a feed simulation against a running server, each stream enqueuing through a client
 * (sbfeedsim). The server's stream properties give each SimStream its schema.
 */
public class FeedSimRunnerCmdLine extends AbstractFeedSimRunner implements FeedSimCmdLineRunnerMBean {
	private static final String PLUGIN_ID = "com.melnodor.sb.feedsim";

	/**
	 * Set only after a connection succeeds.
	 */
	private String streambaseURIString;
	private StreamBaseClient streamBaseClient;
	/**
	 * Client-side buffering per stream, 100 by default.
	 */
	private int bufferSizePerStream = FeedSimProperties.DEFAULT_BUFFER_SIZE_PER_STREAM;
	private Timer inputDispatcher;
	private SimulationTimerCmdLine simulationTimer;

	public FeedSimRunnerCmdLine() {
		this(null);
	}

	public FeedSimRunnerCmdLine(FeedSimInputListener listener) {
		super(listener);
	}

	@Override
	public String getStreambaseURIString() {
		return streambaseURIString;
	}

	/**
	 * Connects to the server; a failure is thrown as a RuntimeException.
	 */
	@Override
	public void setStreambaseURIString(String uri) {
		// The old connection is closed first, so after a failed connect the runner has no client
		// and keeps the previous URI string.
		closeClient();
		try {
			streamBaseClient = new StreamBaseClient(uri);
		} catch (StreamBaseException e) {
			// Wrapped unchecked because the JMX setter's signature declares no
			// StreamBaseException.
			throw new IllegalStateException(MessageFormat.format("Unable to connect to {0}: {1}", uri, e.getMessage()), e);
		}
		streambaseURIString = uri;
	}

	public StreamBaseClient getStreamBaseClient() {
		return streamBaseClient;
	}

	public void setBufferSizePerStream(int size) {
		this.bufferSizePerStream = size;
	}

	/** Tuples each stream's client buffers before sending (-b; 0 sends each tuple at once). */
	public int getTupleBufferSizePerStream() {
		return bufferSizePerStream;
	}

	/** The thread on which the end of a simulation is handled; the command line exits on it. */
	public synchronized Timer getInputDispatcher() {
		if (inputDispatcher == null) {
			// Not a daemon (false), so a pending dispatch keeps the JVM running.
			inputDispatcher = new Timer("FeedSim input dispatcher", false);
		}
		return inputDispatcher;
	}

	/**
	 * Checks each stream of the simulation against the application: a stream the server does not
	 * have is an error; a simulated field the stream lacks is a warning. Found streams get their
	 * schema and stream properties.
	 */
	public MultiStatus validateSimulationAgainstApplication() {
		MultiStatus result = new MultiStatus(PLUGIN_ID, 0, "Simulation validation", null);
		Simulation sim;
		try {
			// A load failure becomes one error entry instead of an exception.
			sim = getSimulation();
		} catch (StreamBaseException e) {
			result.add(new Status(IStatus.ERROR, PLUGIN_ID, e.getMessage(), e));
			return result;
		}
		if (streamBaseClient == null) {
			result.add(new Status(IStatus.ERROR, PLUGIN_ID, "Not connected to a server"));
			return result;
		}
		for (SimStream stream : sim.getSimStreams()) {
			StreamProperties props;
			try {
				// A lookup failure is reported as the stream being absent, and the loop goes on so
				// every stream is checked.
				props = streamBaseClient.getStreamProperties(stream.getName());
			} catch (StreamBaseException e) {
				result.add(new Status(IStatus.ERROR, PLUGIN_ID,
						MessageFormat.format("Stream \"{0}\" is not in the application: {1}", stream.getName(), e.getMessage())));
				continue;
			}
			if (!props.isInputStream()) {
				result.add(new Status(IStatus.ERROR, PLUGIN_ID, MessageFormat.format("Stream \"{0}\" is not an input stream", stream.getName())));
				continue;
			}
			// Stored only for valid input streams; startSimulation fetches properties for any
			// stream still lacking them.
			stream.setSBStreamProperties(props);
			stream.setSBSchema(props.getSchema());
			if (stream.getSchema() != null) {
				Schema schema = props.getSchema();
				for (SimSchemaField field : stream.getSchema().getFields()) {
					if (!schema.hasField(field.getName())) {
						// The doubled quote is MessageFormat's escape for one apostrophe.
						result.add(new Status(IStatus.WARNING, PLUGIN_ID, MessageFormat.format(
								"Field \"{0}\" of stream \"{1}\" is not in the application''s schema and is not sent",
								field.getName(), stream.getName())));
					}
				}
			}
		}
		return result;
	}

	@Override
	public void startSimulation() {
		try {
			Simulation sim = getSimulation();
			// Overrides are written into the model itself, so they stay in it after the run.
			applyRunSettings(sim);
			for (SimStream stream : sim.getSimStreams()) {
				if (stream.getSBStreamProperties() == null) {
					// Streams not validated beforehand get their properties here; a missing stream
					// throws and fails the start.
					StreamProperties props = streamBaseClient.getStreamProperties(stream.getName());
					stream.setSBStreamProperties(props);
					stream.setSBSchema(props.getSchema());
				}
			}
			// Status is RUNNING before any stream thread starts.
			setStatus(FeedSimulationStatus.RUNNING);
			simulationTimer = new SimulationTimerCmdLine(this);
			simulationTimer.start(sim);
		} catch (StreamBaseException | RuntimeException e) {
			// RUNNING first because broadcastError does not raise an error while the status is
			// COMPLETED, the initial value; without it a failed start would send no ERROR and a
			// waiting caller would never wake.
			setStatus(FeedSimulationStatus.RUNNING);
			broadcastError(MessageFormat.format("Unable to start simulation: {0}", e.getMessage()), e);
		}
	}

	@Override
	public void stopSimulation() {
		if (simulationTimer != null) {
			simulationTimer.stopSimulationThreads();
		}
		// simulationCompleted then sends COMPLETED, unless the run has already ended.
		simulationCompleted();
	}

	@Override
	public void pauseSimulation() {
		if (simulationTimer != null) {
			// Status changes before the threads pause, so notifications sent meanwhile carry
			// PAUSED.
			setStatus(FeedSimulationStatus.PAUSED);
			simulationTimer.pauseSimulationThreads();
		}
	}

	@Override
	public void resumeSimulation() {
		if (simulationTimer != null) {
			setStatus(FeedSimulationStatus.RUNNING);
			simulationTimer.resumeSimulationThreads();
		}
	}

	@Override
	protected void stopRunning() {
		if (simulationTimer != null) {
			simulationTimer.stopSimulationThreads();
		}
		try {
			// Only a connected, buffering client is flushed, so tuples held by -b buffering reach
			// the server before COMPLETED is sent.
			if (streamBaseClient != null && streamBaseClient.isConnected() && streamBaseClient.isBuffering()) {
				streamBaseClient.flushAllBuffers();
			}
		} catch (StreamBaseException e) {
			// A flush failure is reported but does not turn the run into an error.
			sendNotification("Unable to flush the client: " + e.getMessage());
		}
	}

	private void closeClient() {
		if (streamBaseClient != null) {
			try {
				streamBaseClient.close();
			} catch (StreamBaseException e) {
				// already gone
			}
			// Cleared even if close fails, so the next connect starts fresh.
			streamBaseClient = null;
		}
	}
}
