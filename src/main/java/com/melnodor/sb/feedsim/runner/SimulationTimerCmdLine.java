/*
 * Supplies SimulationTimer with threads for command-line runs, giving each stream a
 * SimulationThreadCmdLine tied to this runner and timer.
 */
package com.melnodor.sb.feedsim.runner;

import com.melnodor.sb.feedsim.model.FeedSim.SimStream;

/** Runs the streams of a command-line simulation, each sending through a client. */
class SimulationTimerCmdLine extends SimulationTimer<FeedSimRunnerCmdLine> {
	SimulationTimerCmdLine(FeedSimRunnerCmdLine runner) {
		super(runner);
	}

	@Override
	SimulationThread<FeedSimRunnerCmdLine> createSimulationThread(SimStream stream) {
		return new SimulationThreadCmdLine(runner, this, stream);
	}
}
