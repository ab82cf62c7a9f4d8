/*
 * Supplies SimulationTimer with SimulationThreadPlayBack threads, each made from the runner, this
 * timer and its stream.
 */
package com.melnodor.sb.feedsim.runner;

import com.melnodor.sb.feedsim.model.FeedSim.SimStream;

/** Runs the streams of a simulation played back inside the server, through the streams' enqueuers. */
class SimulationTimerPlayback extends SimulationTimer<FeedSimRunnerPlayBack> {
	SimulationTimerPlayback(FeedSimRunnerPlayBack runner) {
		super(runner);
	}

	@Override
	SimulationThread<FeedSimRunnerPlayBack> createSimulationThread(SimStream stream) {
		return new SimulationThreadPlayBack(runner, this, stream);
	}
}
