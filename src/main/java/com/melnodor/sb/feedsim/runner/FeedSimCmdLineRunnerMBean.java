/*
 * Attributes and operations JMX exposes for a command-line run: URIs, limits and speed-up to set,
 * progress and status to read, and start, stop, pause and resume.
 */
package com.melnodor.sb.feedsim.runner;

/**
 * The JMX management interface of a command-line feed simulation.
 */
public interface FeedSimCmdLineRunnerMBean {
	String getSimulationURIString();

	void setSimulationURIString(String uri);

	String getStreambaseURIString();

	void setStreambaseURIString(String uri);

	long getMaxTime();

	void setMaxTime(long seconds);

	long getMaxTuples();

	void setMaxTuples(long tuples);

	double getSpeedupFactor();

	void setSpeedupFactor(double factor);

	long getTuplesProcessed();

	String getStatus();

	void startSimulation();

	void stopSimulation();

	void pauseSimulation();

	void resumeSimulation();
}
