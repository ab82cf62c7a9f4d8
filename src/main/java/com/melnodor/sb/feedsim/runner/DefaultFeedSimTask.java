/*
 * Builds an in-memory Simulation with one default-generation stream per input stream, runs it on a
 * FeedSimRunnerCmdLine, and can block until it ends. A JMX listener registered before the start
 * captures the first COMPLETED or ERROR status and releases a semaphore that the waiting caller
 * acquires. An ERROR is then rethrown to the caller.
 */
package com.melnodor.sb.feedsim.runner;

import com.melnodor.sb.EntityType;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.feedsim.model.FeedSim.DataRateGenerationMethod;
import com.melnodor.sb.feedsim.model.FeedSim.FeedSimFactory;
import com.melnodor.sb.feedsim.model.FeedSim.ProcessingOptions;
import com.melnodor.sb.feedsim.model.FeedSim.SimStream;
import com.melnodor.sb.feedsim.model.FeedSim.Simulation;
import com.melnodor.sb.feedsim.model.FeedSim.util.FeedSimInputListener;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.NotificationListener;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;

/**
 * The load sbfeedsim sends when given no simulation file: random tuples (the default distribution
 * of each field's type) at the default rate to every input stream of the running application, or
 * to the streams named.
 */
public class DefaultFeedSimTask {

	/**
	 * Runs the default load through a command-line runner; with wait, returns when it has ended.
	 *
	 * @param multiplier speed-up factor, or null
	 * @param maxTuples tuples per stream at most, or null
	 * @param maxTime seconds at most, or null
	 * @param streams the streams to send to, or null for every input stream
	 */
	public void generateDefaultLoad(String uri, Double multiplier, Long maxTuples, Long maxTime, boolean wait,
			FeedSimInputListener listener, boolean asFastAsPossible, String[] streams) throws StreamBaseException {
		// null asks the server for every input stream through a short-lived client.
		String[] names = streams;
		if (names == null) {
			try (StreamBaseClient client = new StreamBaseClient(uri)) {
				names = client.listEntities(EntityType.INPUT_STREAM.toString(), 0);
			}
		}
		// An explicit empty array is rejected the same way.
		if (names.length == 0) {
			throw new StreamBaseException("The application has no input streams");
		}
		Simulation sim = FeedSimFactory.eINSTANCE.createSimulation();
		sim.setDescription("Default load");
		for (String name : names) {
			SimStream stream = FeedSimFactory.eINSTANCE.createSimStream();
			// Names are trimmed, so a list such as "a, b" still matches.
			stream.setName(name.trim());
			ProcessingOptions po = FeedSimFactory.eINSTANCE.createProcessingOptions();
			po.setDataGenerationMethod(DataRateGenerationMethod.DEFAULT_LITERAL);
			stream.setProcessingOptions(po);
			sim.getSimStreams().add(stream);
		}

		FeedSimRunnerCmdLine runner = new FeedSimRunnerCmdLine(listener);
		runner.initSimulation();
		// The runner reports connection failures as runtime exceptions; they are rewrapped with
		// their cause so callers get a StreamBaseException.
		try {
			runner.setStreambaseURIString(uri);
		} catch (RuntimeException e) {
			throw new StreamBaseException(e.getMessage(), e.getCause());
		}
		runner.setSimulation(sim);
		if (multiplier != null) {
			runner.setSpeedupFactor(multiplier);
		}
		if (maxTuples != null) {
			runner.setMaxTuples(maxTuples);
		}
		if (maxTime != null) {
			runner.setMaxTime(maxTime);
		}
		runner.setRunAsFastAsPossible(asFastAsPossible);
		// Validation also gives each stream its server schema; only errors abort, and warnings are
		// ignored.
		MultiStatus status = runner.validateSimulationAgainstApplication();
		if (status.getSeverity() == IStatus.ERROR) {
			StringBuilder sb = new StringBuilder();
			for (IStatus s : status.getChildren()) {
				if (s.getSeverity() == IStatus.ERROR) {
					// Error messages are joined with "; ".
					sb.append(sb.length() == 0 ? "" : "; ").append(s.getMessage());
				}
			}
			throw new StreamBaseException(sb.toString());
		}

		Semaphore done = new Semaphore(0);
		AtomicReference<FeedSimStatus> end = new AtomicReference<>();
		// Registered before startSimulation, so an error raised while starting is not missed.
		NotificationListener l = (notification, handback) -> {
			if (notification.getSource() instanceof FeedSimStatus) {
				FeedSimStatus s = (FeedSimStatus) notification.getSource();
				if (s.getCode() == AbstractFeedSimRunner.FeedSimulationStatus.COMPLETED.getStatusCode()
						|| s.getCode() == AbstractFeedSimRunner.FeedSimulationStatus.ERROR.getStatusCode()) {
					// Only the first final status counts, so the semaphore is released once even
					// if both COMPLETED and ERROR arrive.
					if (end.compareAndSet(null, s)) {
						done.release();
					}
				}
			}
		};
		runner.addNotificationListener(l, null, null);
		runner.startSimulation();
		if (!wait) {
			return;
		}
		try {
			// Blocks until the listener sees the end; when wait is false the simulation keeps
			// running after the return.
			done.acquire();
		} catch (InterruptedException e) {
			// An interrupt stops the simulation and restores the flag instead of throwing.
			runner.stopSimulation();
			Thread.currentThread().interrupt();
			return;
		}
		FeedSimStatus s = end.get();
		if (s.getCode() == AbstractFeedSimRunner.FeedSimulationStatus.ERROR.getStatusCode()) {
			// Remaining threads are stopped before the error reaches the caller.
			runner.stopSimulation();
			throw new StreamBaseException(s.getMessage(), s.getException());
		}
	}
}
