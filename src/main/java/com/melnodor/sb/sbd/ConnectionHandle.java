/*
 * Declares the enqueue side of one client connection: enqueue hands a buffer of tuples to a
 * stream's Enqueuer, and the getters expose counts and the enqueue currently in progress.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.Enqueuer;
import com.melnodor.sb.sbd.net.ChannelBuffer;
import com.melnodor.sb.util.Path;

import java.net.InetAddress;
import java.util.Set;

/**
 * The enqueue side of one client connection: checks the client's right to enqueue, hands the
 * tuples to the stream's Enqueuer and counts them.
 */
public interface ConnectionHandle extends NetworkHandle {
    /**
     * numTuples is the number of tuples held in the buffer.
     */
    void enqueue(InetAddress remoteAddress, Enqueuer enqueuer, ChannelBuffer buffer, int numTuples) throws StreamBaseException;

    long getTuplesEnqueued();

    long getEnqueuePackets();

    Set<Path> getEnqueuedStreams();

    long getStartEnqueueCount();

    long getCompletedEnqueueCount();

    Enqueuer getCurrentEnqueuer();

    Thread getCurrentEnqueueThread();
}
