/*
 * Enqueues each input tuple into a stream on another server, through a StreamBaseClient built from
 * ExplicitURI. typecheck checks the port, the stream name, the URI and the numeric properties.
 * init connects: it builds the client, turns on client buffering when BufferSize is above 0, and
 * looks up the remote stream's properties. processTuple enqueues with client and stream properties
 * read under the adapter's lock. On failure, if reconnect is enabled and the adapter is running,
 * it pauses ReconnectInterval ms, reconnects and tries again, with no limit on attempts. connect
 * and that read both lock the adapter, so the pair is never read while a connect is halfway
 * through.
 */
package com.melnodor.sb.adapter.sbd2sbdoutput;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Msg;

/**
 * The sending end of a container connection to a stream of another sbd server
 * ({@code sb://host:port/container;sb_stream=a.b}): each tuple arriving on the input port is
 * enqueued to the remote stream DownStreamStream through the StreamBaseClient of ExplicitURI.
 * With EnableReconnect, a lost connection is opened again every ReconnectInterval milliseconds.
 */
public class SBD2SBDOutput extends OutputAdapter {
    private static final long serialVersionUID = 1L;

    private String downStreamStream = "";
    private String explicitURI = "";
    /**
     * Milliseconds between reconnect attempts, kept as text.
     */
    private String reconnectInterval = "10000";
    /**
     * Read with Boolean.parseBoolean, so any value other than "true" (in any letter case) disables
     * reconnection.
     */
    private String enableReconnect = "true";
    /**
     * Kept as text; 0 or below leaves buffering off, and FlushInterval is then unused.
     */
    private String bufferSize = "0";
    private String flushInterval = "250";
    private String logLevel = "INFO";

    /**
     * Replaced by each successful connect; remoteStream belongs to the same connect.
     */
    private transient StreamBaseClient client;
    private transient StreamProperties remoteStream;

    public SBD2SBDOutput() {
        setPortHints(1, 0);
    }

    @Override
    public void typecheck() throws TypecheckException {
        requireInputPortCount(1);
        if (downStreamStream == null || downStreamStream.isEmpty()) {
            throw new PropertyTypecheckException("DownStreamStream", "The remote stream to enqueue to must be given");
        }
        try {
            new StreamBaseURI(explicitURI);
            Integer.parseInt(bufferSize);
            Long.parseLong(flushInterval);
            Long.parseLong(reconnectInterval);
        } catch (StreamBaseException | NumberFormatException e) {
            throw new TypecheckException(Msg.format("{0}: {1}", getName(), e.getMessage()));
        }
    }

    @Override
    public void init() throws StreamBaseException {
        connect();
    }

    private synchronized void connect() throws StreamBaseException {
        client = new StreamBaseClient(new StreamBaseURI(explicitURI));
        // Parsed again at each connect; typecheck has already checked that the values parse.
        if (Integer.parseInt(bufferSize) > 0) {
            client.enableBuffering(Integer.parseInt(bufferSize), Long.parseLong(flushInterval));
        }
        // Looked up on each connect, so enqueue uses the properties returned by the current
        // client.
        remoteStream = client.getStreamProperties(downStreamStream);
    }

    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        while (true) {
            try {
                StreamBaseClient c;
                StreamProperties p;
                // Copies both fields under the lock connect uses; the enqueue itself then runs
                // outside the lock.
                synchronized (this) {
                    c = client;
                    p = remoteStream;
                }
                c.enqueue(p, tuple);
                return;
            } catch (StreamBaseException e) {
                // Without reconnection, or once the adapter is stopping, the original exception
                // goes to the caller. Otherwise the tuple is retried every ReconnectInterval ms
                // until it is enqueued or the adapter stops.
                if (!Boolean.parseBoolean(enableReconnect) || !isRunning()) {
                    throw e;
                }
                Msg.warn("{0}: enqueue to {1} failed ({2}); reconnecting", getName(), downStreamStream, e.getMessage());
                reconnectPause();
                try {
                    connect();
                } catch (StreamBaseException again) {
                    Msg.debug(again);
                }
            }
        }
    }

    private void reconnectPause() {
        try {
            Thread.sleep(Long.parseLong(reconnectInterval));
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it; the pause ends early.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void shutdown() {
        // Closes the client from the last connect, and errors on close are only logged; the field
        // keeps its value.
        StreamBaseClient c = client;
        if (c != null) {
            try {
                c.close();
            } catch (StreamBaseException e) {
                Msg.debug(e);
            }
        }
    }

    public String getDownStreamStream() { return downStreamStream; }
    public void setDownStreamStream(String v) { downStreamStream = v; }
    public String getExplicitURI() { return explicitURI; }
    public void setExplicitURI(String v) { explicitURI = v; }
    public String getReconnectInterval() { return reconnectInterval; }
    public void setReconnectInterval(String v) { reconnectInterval = v; }
    public String getEnableReconnect() { return enableReconnect; }
    public void setEnableReconnect(String v) { enableReconnect = v; }
    public String getBufferSize() { return bufferSize; }
    public void setBufferSize(String v) { bufferSize = v; }
    public String getFlushInterval() { return flushInterval; }
    public void setFlushInterval(String v) { flushInterval = v; }
    public String getLogLevel() { return logLevel; }
    public void setLogLevel(String v) { logLevel = v; }
}
