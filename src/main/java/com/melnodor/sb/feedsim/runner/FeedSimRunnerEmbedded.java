/*
 * Runs a feed simulation inside an input adapter. startSimulation binds each stream, by its
 * position, to the adapter output port of the same number and to that port's schema. It then hands
 * the simulation to a SimulationTimerEmbedded, whose threads send the tuples. Stopping goes
 * through the timer, and stopSimulation also reports completion itself.
 */
package com.melnodor.sb.feedsim.runner;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.feedsim.model.FeedSim.SimStream;
import com.melnodor.sb.feedsim.model.FeedSim.Simulation;
import com.melnodor.sb.feedsim.model.FeedSim.util.FeedSimInputListener;

import java.text.MessageFormat;

/**
 * Runs a feed simulation inside an input adapter of a running application: the simulation's
 * streams, in order, send on the adapter's output ports 0, 1, ...
 */
public class FeedSimRunnerEmbedded extends AbstractFeedSimRunner {
	private final InputAdapter adapter;
	private SimulationTimerEmbedded simulationTimer;

	public FeedSimRunnerEmbedded(InputAdapter adapter, FeedSimInputListener listener) {
		super(listener);
		this.adapter = adapter;
	}

	/**
	 * Binds the streams to the adapter's ports (port number and port schema) and starts them.
	 */
	public void startSimulation() throws StreamBaseException {
		Simulation sim = getSimulation();
		// More streams than ports is rejected before anything is changed; for example, 3 streams
		// on a 2-port adapter throw here.
		if (sim.getSimStreams().size() > adapter.getOutputPortCount()) {
			throw new StreamBaseException(MessageFormat.format("The simulation has {0} streams but the adapter only {1} output ports",
					sim.getSimStreams().size(), adapter.getOutputPortCount()));
		}
		applyRunSettings(sim);
		int port = 0;
		for (SimStream stream : sim.getSimStreams()) {
			stream.setSBStreamProperties(Integer.valueOf(port));
			stream.setSBSchema(adapter.getOutputSchema(port));
			++port;
		}
		// The status is set before the timer starts, because start reports completion at once when
		// there are no streams.
		setStatus(FeedSimulationStatus.RUNNING);
		simulationTimer = new SimulationTimerEmbedded(this, adapter);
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
