/*
 * Signals that dequeue is disabled for a stream, naming the stream and the client connection.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;

/**
 * Dequeue is disabled on the container of a stream a client uses.
 */
public class DequeueDisabledException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public DequeueDisabledException(Path stream, ByteString connectionId) {
        // Msg.format fills {0} with the stream path and {1} with the connection id.
        super(Msg.format("Dequeue disabled for stream {0} (connection {1})", stream, connectionId));
    }
}
