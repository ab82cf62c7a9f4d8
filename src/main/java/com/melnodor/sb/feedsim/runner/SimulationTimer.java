/*
 * Owns the threads of one simulation. start makes a SimulationThread per stream through the
 * subclass factory and starts them, and the threads report back through taskCancelled. The threads
 * list and the running set are shared with those threads. A thread leaves running exactly once,
 * either when it stops itself or when stopSimulationThreads stops it, and only the first of these
 * paths can complete the simulation. Pause and resume reach only threads that are still running.
 */
package com.melnodor.sb.feedsim.runner;

import com.melnodor.sb.feedsim.model.FeedSim.DataRateMethod;
import com.melnodor.sb.feedsim.model.FeedSim.FeedSimFactory;
import com.melnodor.sb.feedsim.model.FeedSim.SimStream;
import com.melnodor.sb.feedsim.model.FeedSim.Simulation;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs the streams of one simulation: makes a SimulationThread per SimStream, starts them (one for
 * the time-synchronized group), and tells the runner the simulation has completed once the last one
 * has stopped.
 */
abstract class SimulationTimer<T extends AbstractFeedSimRunner> {
	protected final T runner;
	/**
	 * Copy-on-write, so the loops below iterate over a snapshot while threads remove themselves.
	 */
	private final List<SimulationThread<T>> threads = new CopyOnWriteArrayList<>();
	private final Set<SimulationThread<?>> running = ConcurrentHashMap.newKeySet();
	private final AtomicLong childTuplesProcessed = new AtomicLong();
	private volatile long simulationStartTime;

	SimulationTimer(T runner) {
		this.runner = runner;
	}

	/** Makes the thread that sends one stream. */
	abstract SimulationThread<T> createSimulationThread(SimStream stream);

	/**
	 * Makes a thread per stream and starts them. Streams paced by a timestamp column that are time
	 * synchronized are marked so they merge their timestamps; the first one's thread alone is
	 * started and sends the whole group. A stream saved without schema or processing options gets
	 * empty ones (all defaults).
	 */
	void start(Simulation simulation) {
		for (SimStream stream : simulation.getSimStreams()) {
			if (stream.getSchema() == null) {
				stream.setSchema(FeedSimFactory.eINSTANCE.createSimSchema());
			}
			if (stream.getProcessingOptions() == null) {
				stream.setProcessingOptions(FeedSimFactory.eINSTANCE.createProcessingOptions());
			}
			SimulationThread<T> thread = createSimulationThread(stream);
			thread.setTimeSynced(stream.getProcessingOptions().getDataGenRateMethod() == DataRateMethod.TIMESTAMP_FROM_COLUMN_LITERAL
					&& stream.getProcessingOptions().isTimeSynchronized());
			threads.add(thread);
			running.add(thread);
		}
		// Recorded before any thread starts, so it is already set when a thread asks for it.
		simulationStartTime = System.currentTimeMillis();
		if (threads.isEmpty()) {
			runner.simulationCompleted();
			return;
		}
		boolean syncedStarted = false;
		// Only the first time-synced stream's thread is started. With A synced, B not synced and C
		// synced, A and B start and C is left to A's thread.
		for (SimulationThread<T> thread : threads) {
			if (thread.isTimeSynced() && syncedStarted) {
				continue;
			}
			syncedStarted |= thread.isTimeSynced();
			thread.setName("FeedSim-" + thread.getSimStream().getName());
			thread.setDaemon(true);
			thread.start();
		}
	}

	List<SimulationThread<T>> getSimulationThreads() {
		return Collections.unmodifiableList(threads);
	}

	/**
	 * A stream stopped on its own; it leaves the streams the others look at, and the last one to
	 * stop completes the simulation, unless it was cancelled (its thread then reports an error).
	 */
	void taskCancelled(SimulationThread<?> task) {
		threads.remove(task);
		// remove returns true only the first time, so a second report from the same thread, or a
		// report after stopSimulationThreads, completes nothing.
		if (running.remove(task) && running.isEmpty() && task.getFeedSimGenerationContext().getSimTaskState()
				!= AbstractFeedSimRunner.FeedSimulationStatus.CANCELLED.getStatusCode()) {
			runner.simulationCompleted();
		}
	}

	/** Stops every stream still running. */
	void stopSimulationThreads() {
		for (SimulationThread<T> thread : threads) {
			// Taking the thread out of running first means its own later report cannot complete
			// the simulation; the runners' stopSimulation does that instead.
			if (running.remove(thread)) {
				thread.stopTaskBySimulationTimer();
			}
		}
	}

	void pauseSimulationThreads() {
		for (SimulationThread<T> thread : threads) {
			if (running.contains(thread)) {
				thread.pauseTask();
			}
		}
	}

	void resumeSimulationThreads() {
		for (SimulationThread<T> thread : threads) {
			if (running.contains(thread)) {
				thread.resumeTask();
			}
		}
	}

	boolean isRunning() {
		return !running.isEmpty();
	}

	long getSimulationStartTime() {
		return simulationStartTime;
	}

	void incChildTuplesProcessed(long count) {
		childTuplesProcessed.addAndGet(count);
	}

	long getTuplesProcessed() {
		return childTuplesProcessed.get();
	}
}
