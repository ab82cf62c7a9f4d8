/*
 * Plays a simulation back inside the server. For each stream, startSimulation looks up the input
 * stream of the same path through the container manager and gives the stream that input stream's
 * properties and schema. A SimulationTimerPlayback then runs the streams. Stopping goes through
 * the timer, and stopSimulation also reports completion.
 */
package com.melnodor.sb.feedsim.runner;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.containers.ContainerManager;
import com.melnodor.sb.feedsim.model.FeedSim.SimStream;
import com.melnodor.sb.feedsim.model.FeedSim.Simulation;
import com.melnodor.sb.feedsim.model.FeedSim.util.FeedSimInputListener;
import com.melnodor.sb.runtime.StreamInfo;
import com.melnodor.sb.util.Path;

/**
 * Plays a feed simulation back inside the server process: each stream's tuples go straight to the
 * enqueuer of the input stream of the same path (a stream name without a container is looked up in
 * the default container).
 */
public class FeedSimRunnerPlayBack extends AbstractFeedSimRunner {
	private final ContainerManager containerManager;
	private SimulationTimerPlayback simulationTimer;

	public FeedSimRunnerPlayBack(ContainerManager containerManager, FeedSimInputListener listener) {
		super(listener);
		this.containerManager = containerManager;
	}

	public StreamInfo getInputStreamInfo(Path path) throws StreamBaseException {
		return containerManager.getStreamInfo(path, CaptureTransformStrategy.FLATTEN);
	}

	public void startSimulation() throws StreamBaseException {
		Simulation sim = getSimulation();
		applyRunSettings(sim);
		for (SimStream stream : sim.getSimStreams()) {
			String name = stream.getName();
			// A name without a dot is taken as a stream of the default container, so "Trades"
			// becomes "default.Trades" while "app.Trades" is used as it is. All lookups happen
			// before the status changes, so an exception from a lookup leaves the status as it
			// was.
			StreamInfo info = getInputStreamInfo(new Path(name.indexOf('.') < 0 ? "default." + name : name));
			stream.setSBStreamProperties(info.getProps());
			stream.setSBSchema(info.getProps().getSchema());
		}
		setStatus(FeedSimulationStatus.RUNNING);
		simulationTimer = new SimulationTimerPlayback(this);
		simulationTimer.start(sim);
	}

	public void stopSimulation() {
		if (simulationTimer != null) {
			simulationTimer.stopSimulationThreads();
		}
		simulationCompleted();
	}

	@Override
	protected void stopRunning() {
		if (simulationTimer != null) {
			simulationTimer.stopSimulationThreads();
		}
	}
}
