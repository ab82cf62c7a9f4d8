package com.melnodor.sb.feedsim.runner;

import com.ibm.icu.text.MessageFormat;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.feedsim.model.FeedSim.DataRateMethod;
import com.melnodor.sb.feedsim.model.FeedSim.SimStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A thread for data generator stream in feed simulator
 *
 */
class SimulationThreadCmdLine extends SimulationThread<FeedSimRunnerCmdLine> {
    /**
     * Failures while closing the client are logged here rather than thrown, so stopping always
     * proceeds.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(SimulationThreadCmdLine.class);

    /**
     * Either the runner's own client or a buffered client opened for this stream alone, chosen in
     * the constructor.
     */
    private StreamBaseClient streamBaseClient;

    /**
     * constructor
     * create streambase client for enqueueing event
     */
    SimulationThreadCmdLine(FeedSimRunnerCmdLine feedSim, SimulationTimerCmdLine simulationTimer,
            SimStream simStream) {
        // A window of 1 ms is passed when FAVOR_ACCURACY is set, otherwise the default window.
        super(feedSim, simulationTimer, simStream,
                FAVOR_ACCURACY ? 1 : DEFAULT_TIMESTAMP_WINDOW_SIZE_MS);

        StreamBaseClient client = null;
        // Use the external URIs unless we are in synchronized mode and time
        // is generated based on timestamp column values
        if (simStream.getProcessingOptions().getDataGenRateMethod() == DataRateMethod.TIMESTAMP_FROM_COLUMN_LITERAL
                && simStream.getProcessingOptions().isTimeSynchronized()) {
            // This shares the runner's client. stopTask() leaves the shared one open, since the
            // runner and other streams still use it.
            client = feedSim.getStreamBaseClient();
        } else {
            try {
                // A separate connection to the same URIs, buffering up to the per-stream tuple
                // count. Buffered tuples only go out on a flush or close.
                client = new StreamBaseClient(feedSim.getStreamBaseClient().getURIs());
                client.enableBuffering(feedSim.getTupleBufferSizePerStream());
            } catch (StreamBaseException e) {
                // streamBaseClient stays null after this return. The failure is reported through
                // the generation context with ERROR status.
                this.getFeedSimGenerationContext().setLastException(e);
                this.getFeedSimGenerationContext().setSimTaskState(
                        AbstractFeedSimRunner.FeedSimulationStatus.ERROR.getStatusCode());
                return;
            }
        }
        assert client != null : this;
        streamBaseClient = client;
    }

    @Override
    void stopTask(AbstractFeedSimRunner.FeedSimulationStatus simulationStatus) {
        // flush the buffer and close the client
        closeStreambaseClient();
        // The client is closed before the base stop runs, so buffered tuples are flushed first.
        super.stopTask(simulationStatus);
    }

    @Override
    void stopTaskBySimulationTimer() {
        // flush the buffer and close the client
        closeStreambaseClient();
        // Same order as stopTask(): flush and close, then stop.
        super.stopTaskBySimulationTimer();
    }

    /**
     * send out a tuple through streambase client
     * 
     * @param tuple
     *            the tuple needs to be sent out
     * @return true if operation is successful, false otherwise
     */
    @Override
    boolean send(Tuple tuple) {
        try {
            // In this runner the stream's SB properties hold a StreamProperties. The embedded
            // runner stores an Integer port there instead.
            this.streamBaseClient.enqueue((StreamProperties) this.getSimStream()
                    .getSBStreamProperties(), tuple);
            // notify the tuple listeners that this tuple has been enqueued to a stream
            if (this.getFeedSimRunner() != null) {
                final String streamName = this.getSimStream().getName();
                final Tuple sentTuple = tuple;
                // The listener is optional. It is told only after enqueue returned without
                // throwing, so a failed tuple is never reported as sent.
                if (this.getFeedSimRunner().getInputListener().isPresent()) {
                    this.getFeedSimRunner().getInputListener().get()
                            .sentTuple(streamName, sentTuple);
                }
            }
        } catch (StreamBaseException e) {
            this.getFeedSimGenerationContext().setLastErrorMessage(
                    MessageFormat.format(
                            "Sending tuples to Stream {0} is cancelled due to {1}", this
                                    .getSimStream().getName(), e.getMessage()));
            // This goes through the overridden stopTask(), which also closes the client.
            this.stopTask(AbstractFeedSimRunner.FeedSimulationStatus.CANCELLED);
            return false;
        }
        return true;
    }

    /**
     * close the streambase client
     */
    private void closeStreambaseClient() {
        // A client that is no longer connected is skipped. An exception from close() is only
        // logged.
        // The runner's shared client is also skipped, since other streams still use it.
        if (this.streamBaseClient != null && this.streamBaseClient.isConnected()
                && (this.getFeedSimRunner() == null
                        || this.streamBaseClient != this.getFeedSimRunner().getStreamBaseClient())) {
            try {
                if (this.streamBaseClient.isConnected()) {
                    this.streamBaseClient.close();
                }
            } catch (StreamBaseException e) {
                LOGGER.warn(MessageFormat
                        .format("Exception while flushing enqueue buffers and closing client during stopTask(): {0}",
                                e.getMessage()));
            }
        }
    }
}
