/*
 * Holds one row read from a data source until its task sends it: the tuple, its delivery time in
 * seconds (0 under rate pacing) and the SimulationThread it belongs to, all fixed at construction.
 */
package com.melnodor.sb.feedsim.runner;

import com.melnodor.sb.Tuple;

/**
 * A tuple read from a data source, waiting to be sent, with its delivery time in seconds (read
 * from the timestamp column, 0 when the stream is paced by rate) and the task that sends it.
 */
class QueuedTuple {
	private final Tuple tuple;
	private final double deliveryTimeStamp;
	private final SimulationThread<?> task;

	QueuedTuple(Tuple tuple, double deliveryTimeStamp, SimulationThread<?> task) {
		this.tuple = tuple;
		this.deliveryTimeStamp = deliveryTimeStamp;
		this.task = task;
	}

	Tuple getTuple() {
		return tuple;
	}

	double getDeliveryTimeStamp() {
		return deliveryTimeStamp;
	}

	SimulationThread<?> getTask() {
		return task;
	}
}
