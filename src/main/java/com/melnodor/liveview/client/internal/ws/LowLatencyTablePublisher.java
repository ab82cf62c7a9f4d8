package com.melnodor.liveview.client.internal.ws;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.PublisherListener;
import com.melnodor.liveview.client.Table;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.util.Msg;

import java.util.LinkedList;

import javax.ws.rs.client.WebTarget;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes each tuple as soon as it is given, as a one-element batch passed to flush, rather than
 * buffering tuples for a later flush.
 */
final class LowLatencyTablePublisher extends AbstractTablePublisher
{
    Logger logger = LoggerFactory.getLogger(LowLatencyTablePublisher.class);

    LowLatencyTablePublisher(WebTarget publishResource, PublisherVersion publisherVersion, String publisher,
            Table table, AbstractLiveViewWebServiceConnection connection, PublisherListener pubListener) {
        super(publishResource, publisherVersion, publisher, table, 0, connection, pubListener);
    }

    // Throw a publisher closed exception if the publisher is closed.  Otherwise,
    // if there are any problems publishing the tuple, close the 
    // publisher and throw an exception. 
    @Override 
    protected void pubHelper(Long sequenceNumber, Boolean CQSDelete, Tuple tuple) throws LiveViewException
    {
        // This check comes before the tuple is built, so a closed publisher sends nothing.
        if(closed.get()) {
            throw LiveViewExceptionType.PUBLISHER_CLOSED.error();
        }

        try {
            // Prepare the tuple to be sent with sequence number and delete flag.
            Tuple tup = createPublishTuple(sequenceNumber, CQSDelete, tuple);
    
            // publish tuples with low latency
            LinkedList<Tuple> tuples = new LinkedList<>();
            tuples.add(tup);
            flush(tuples);                  

        } catch (NullValueException e) {
            logger.warn(Msg.format("{0}: Null Value {1}, {2}", sequenceNumber, publisher, tuple));
            // Marking the publisher closed before closing the server side makes every later call
            // fail at the closed check above.
            closed.set(true);
            completeClose(false, true);
            // Tuple errors are rethrown unchecked, and the listener is not told of them; only
            // LiveViewException failures reach informTheListener.
            throw new RuntimeException(e);
        } catch (TupleException e) {
            logger.warn(Msg.format("{0}: {1}, {2}", publisher, sequenceNumber, tuple), e);
            closed.set(true);
            completeClose(false, true);
            throw new RuntimeException(e);
        } catch (LiveViewException e) {
            logger.warn(Msg.format("{0}: {1}, {2}", publisher, sequenceNumber, tuple), e);
            closed.set(true);
            informTheListener(e);
            completeClose(false, true);
            throw e;
        }
    }

    @Override
    protected void completeClose(boolean closeClient, boolean closeServer) throws LiveViewException {
        // Only the server side is closed here; closeClient has no effect on this publisher.
        if(closeServer) {
            connection.closePublisher(this);
        }
    }

    /**
     * There is nothing to flush, because every publish has already sent its tuple.
     */
    @Override
    public void flush() throws LiveViewException {
        // ignore flush requests for low latency publisher.
    }
}
