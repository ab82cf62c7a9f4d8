package com.melnodor.sb.feedsim.runner;

import com.ibm.icu.text.MessageFormat;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.feedsim.model.FeedSim.SimStream;
import com.melnodor.sb.runtime.StreamInfo;

/**
 * A thread for data generator stream in feed simulator
 *
 */
class SimulationThreadPlayBack extends SimulationThread<FeedSimRunnerPlayBack> {
    /**
     * Null when the stream lookup in the constructor threw.
     */
    private StreamInfo streamInfo;

    /**
     * The exception thrown by the stream lookup in the constructor, if any.
     */
    private StreamBaseException lookupError;

    /**
     * constructor
     */
    SimulationThreadPlayBack(final FeedSimRunnerPlayBack feedSim, final SimulationTimerPlayback simulationTimer,
            final SimStream theStream) {
        super(feedSim, simulationTimer, theStream, FAVOR_ACCURACY ? 1 : DEFAULT_TIMESTAMP_WINDOW_SIZE_MS);
        try {
            // The stream is looked up by the path from its StreamProperties.
            streamInfo = feedSim.getInputStreamInfo(((StreamProperties) theStream.getSBStreamProperties()).getPath());
        } catch (StreamBaseException e) {
            // streamInfo stays null; send() reports the error and cancels the task
            lookupError = e;
        }
    }

    /**
     * send out a tuple through the stream enqueuer
     *
     * @param tuple
     *            the tuple needs to be sent out
     * @return true if operation is successful, false otherwise
     */
    @Override
    boolean send(final Tuple tuple) {
        // With assertions enabled, this fails fast when the constructor's lookup failed.
        assert streamInfo != null : this;
        if (streamInfo == null) {
            this.getFeedSimGenerationContext()
                    .setLastErrorMessage(
                            MessageFormat.format("Sending tuples to Stream {0} is cancelled due to {1}", this
                                    .getSimStream().getName(), lookupError.getMessage()));
            this.stopTask(AbstractFeedSimRunner.FeedSimulationStatus.CANCELLED);
            return false;
        }
        try {
            // Tuples go straight to the stream's enqueuer, with no client and no input-listener
            // notification.
            streamInfo.getEnqueuer().enqueue(tuple);
        } catch (StreamBaseException e) {
            this.getFeedSimGenerationContext()
                    .setLastErrorMessage(
                            MessageFormat.format("Sending tuples to Stream {0} is cancelled due to {1}", this
                                    .getSimStream().getName(), e.getMessage()));
            // Any enqueue failure cancels this stream's task.
            this.stopTask(AbstractFeedSimRunner.FeedSimulationStatus.CANCELLED);
            return false;
        }
        return true;
    }
}
