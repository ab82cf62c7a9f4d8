package com.melnodor.sb.feedsim.runner;

import com.ibm.icu.text.MessageFormat;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.feedsim.model.FeedSim.SimStream;

/**
 * A thread for data generator stream in feed simulator
 *
 */
class SimulationThreadEmbedded extends SimulationThread<FeedSimRunnerEmbedded> {
    /**
     * Window used by embedded threads when FAVOR_ACCURACY is off. Other runners use
     * DEFAULT_TIMESTAMP_WINDOW_SIZE_MS.
     */
    private static final int DEFAULT_EMBEDDED_TIMESTAMP_WINDOW_SIZE_MS = 10;
    private final InputAdapter inputAdapter;

    /**
     * constructor
     * keeps the input adapter used for sending out tuples
     */
    SimulationThreadEmbedded(FeedSimRunnerEmbedded feedSim, SimulationTimerEmbedded simulationTimer,
            SimStream simStream, InputAdapter adapter) {
        super(feedSim, simulationTimer, simStream,
                FAVOR_ACCURACY ? 1 : DEFAULT_EMBEDDED_TIMESTAMP_WINDOW_SIZE_MS);
        // The adapter is never closed by this class.
        this.inputAdapter = adapter;
    }


    /**
     * send out a tuple through the input adapter
     * 
     * @param tuple
     *            the tuple needs to be sent out
     * @return true if operation is successful, false otherwise
     */
    @Override
    boolean send(Tuple tuple) {
        try {
            Integer port;
            // In embedded mode the stream's SB properties hold the adapter's output port index.
            // Any other type fails this cast with ClassCastException.
            port = (Integer) this.getSimStream().getSBStreamProperties();
            inputAdapter.sendOutput(port,tuple);
        } catch (StreamBaseException e) {
            this.getFeedSimGenerationContext().setLastErrorMessage(
                    MessageFormat.format(
                            "Sending tuples to Stream {0} is cancelled due to {1}", this
                                    .getSimStream().getName(), e.getMessage()));
            // Any send failure cancels this stream's task, and false tells the caller to stop
            // sending.
            this.stopTask(AbstractFeedSimRunner.FeedSimulationStatus.CANCELLED);
            return false;
        }
        return true;
    }

}
