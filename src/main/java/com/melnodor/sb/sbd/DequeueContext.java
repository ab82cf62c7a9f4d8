/*
 * Holds one reusable native-order buffer. A dequeuer fills it with one stream's tuples after a
 * header area reserved at its start. resetForWrite must be called before filling tuples for a new
 * stream. dequeueTuples appends events until one doesn't fit, then reports the total size needed.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamProperties;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The buffer a dequeuer fills with one stream's tuples, with room left at its start for the
 * protocol's packet header, which the tuple handler writes before sending.
 */
public class DequeueContext {
    private final ByteBuffer buffer;
    private final int headerSize;
    private final long timeout;
    private StreamProperties props;
    private int numTuples;
    /**
     * Kept for the caller only; resetForWrite doesn't clear it.
     */
    private int leadershipStatus;

    /**
     * @param bufferSize bytes for header and tuples
     * @param headerSize bytes reserved at the start for the packet header
     * @param timeout how long a dequeue waits for tuples, in milliseconds
     */
    public DequeueContext(int bufferSize, int headerSize, long timeout) {
        // The capacity is at least headerSize, so position(headerSize) is always valid. For
        // example, bufferSize 10 with a 16-byte header gives capacity 16 and no room for tuples.
        this.buffer = ByteBuffer.allocate(Math.max(bufferSize, headerSize)).order(ByteOrder.nativeOrder());
        this.headerSize = headerSize;
        this.timeout = timeout;
        // Writing starts right after the header area.
        buffer.position(headerSize);
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public long getTimeout() {
        return timeout;
    }

    /**
     * Empties the buffer for tuples of the stream with these properties.
     */
    public void resetForWrite(StreamProperties props) {
        this.props = props;
        this.numTuples = 0;
        // clear sets the limit back to capacity before the position skips the header again.
        buffer.clear();
        buffer.position(headerSize);
    }

    /**
     * Copies the event's tuples after those already in the buffer.
     *
     * @throws DequeueBufferTooSmallException if they don't fit; the buffer is left unchanged
     */
    void dequeueTuples(TupleQueueEvent event) throws DequeueBufferTooSmallException {
        // Example: capacity 1024, header 16, and 900 bytes of tuples already written leave
        // position 916 and 108 remaining. An event of 200 bytes then throws with a required size
        // of 1116.
        if (event.bufferSize() > buffer.remaining()) {
            // the required size covers the header as well as the tuples
            throw new DequeueBufferTooSmallException("Dequeue buffer too small for " + event.bufferSize() + " bytes of tuples",
                                                     buffer.position() + event.bufferSize());
        }
        // The count the event returns is added to the running total for this stream.
        numTuples += event.dequeueTuples(buffer);
    }

    public int getNumTuples() {
        return numTuples;
    }

    public StreamProperties getProps() {
        return props;
    }

    public int getLeadershipStatus() {
        return leadershipStatus;
    }

    public void setLeadershipStatus(int leadershipStatus) {
        this.leadershipStatus = leadershipStatus;
    }
}
