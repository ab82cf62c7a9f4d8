/*
 * Supplies SimulationTimer with threads that send through an input adapter. Each stream's
 * SimulationThreadEmbedded gets the same adapter this timer was made with.
 */
package com.melnodor.sb.feedsim.runner;

import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.feedsim.model.FeedSim.SimStream;

/** Runs the streams of a simulation inside an input adapter, each sending on the adapter's ports. */
class SimulationTimerEmbedded extends SimulationTimer<FeedSimRunnerEmbedded> {
	private final InputAdapter adapter;

	SimulationTimerEmbedded(FeedSimRunnerEmbedded runner, InputAdapter adapter) {
		super(runner);
		this.adapter = adapter;
	}

	@Override
	SimulationThread<FeedSimRunnerEmbedded> createSimulationThread(SimStream stream) {
		return new SimulationThreadEmbedded(runner, this, stream, adapter);
	}
}
