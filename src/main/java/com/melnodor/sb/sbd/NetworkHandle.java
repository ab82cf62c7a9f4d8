/*
 * Declares a per-client handle identified by a connection id, closed with a status.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Status;

/**
 * A per-client handle on the node (enqueue or dequeue side) that the node closes on shutdown.
 */
public interface NetworkHandle {
    ByteString getConnectionId();

    void close(Status status);

    boolean isClosed();

    Status getStatus();
}
