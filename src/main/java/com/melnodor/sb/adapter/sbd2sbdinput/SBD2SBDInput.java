/*
 * Subscribes to a stream on another server through a StreamBaseClient and forwards its tuples on
 * output port 0, converted to the local Schema. typecheck checks the URI, the reconnect interval
 * and the Schema XML, and declares the schema on port 0. init registers receive as the adapter's
 * runnable. receive builds a client, subscribes and dequeues with one-second waits until the
 * connection is gone or the adapter stops. After each session the finally block calls shutdown to
 * close that client; if EnableReconnect is true, receive sleeps ReconnectInterval ms and starts
 * over. client is volatile so that shutdown, called from any thread, sees the client that the
 * receiving thread set.
 */
package com.melnodor.sb.adapter.sbd2sbdinput;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Xml;

/**
 * The receiving end of a container connection from a stream of another sbd server: subscribes
 * through the StreamBaseClient of ExplicitURI to the remote stream UpStreamStream and sends each
 * tuple, mapped by field name onto the local stream's Schema, on its output port. With
 * EnableReconnect, a lost connection is opened again every ReconnectInterval milliseconds.
 */
public class SBD2SBDInput extends InputAdapter {
    private static final long serialVersionUID = 1L;

    private String upStreamStream = "";
    private String explicitURI = "";
    private String schema = "";
    /**
     * Milliseconds, kept as text; typecheck checks that it parses as a long.
     */
    private String reconnectInterval = "10000";
    /**
     * Read with Boolean.parseBoolean, so only "true" in any letter case enables reconnection;
     * "yes" or "1" disable it.
     */
    private String enableReconnect = "true";
    private String logLevel = "INFO";

    /**
     * Transient; init falls back to the schema on port 0 when it is null.
     */
    private transient Schema outputSchema;
    private transient volatile StreamBaseClient client;

    public SBD2SBDInput() {
        setPortHints(0, 1);
    }

    @Override
    public void typecheck() throws TypecheckException {
        if (upStreamStream == null || upStreamStream.isEmpty()) {
            throw new PropertyTypecheckException("UpStreamStream", "The remote stream to subscribe to must be given");
        }
        try {
            // The URI and the interval are parsed only to check them. A bad URI, a bad number or a
            // bad Schema each give one TypecheckException with the cause's message.
            new StreamBaseURI(explicitURI);
            Long.parseLong(reconnectInterval);
            outputSchema = new Schema(Xml.parseString(schema).getDocumentElement());
        } catch (StreamBaseException | NumberFormatException e) {
            throw new TypecheckException(Msg.format("{0}: {1}", getName(), e.getMessage()));
        }
        setOutputSchema(0, outputSchema);
    }

    @Override
    public void processTuple(int inputPort, Tuple tuple) {
        // an input adapter has no input ports
    }

    @Override
    public void init() throws StreamBaseException {
        if (outputSchema == null) {
            outputSchema = getOutputSchema(0);
        }
        registerRunnable(this::receive, true);
    }

    /** Subscribes and forwards tuples until the operator stops. */
    private void receive() {
        while (isRunning() || hasNotYetStarted()) {
            try {
                // Each session gets a new client. It is published in client so that shutdown can
                // close it.
                StreamBaseClient c = new StreamBaseClient(new StreamBaseURI(explicitURI));
                client = c;
                c.subscribe(upStreamStream);
                StreamBaseClient.DequeueResult r;
                // Goes on while a batch arrives or the client is still connected. It ends only
                // when dequeue returns null from a disconnected client, that is, when nothing is
                // left to take.
                while ((r = c.dequeue(1000)) != null || c.isConnected()) {
                    // The stop check comes before each batch is handled; the finally block still
                    // closes the client.
                    if (!isRunning() && !hasNotYetStarted()) {
                        return;
                    }
                    // null means the 1000 ms wait passed with nothing to dequeue.
                    if (r == null) {
                        continue;
                    }
                    for (Tuple remote : r.getTuples()) {
                        // A failure in toLocal or sendOutput throws StreamBaseException, which
                        // ends the whole session through the catch below.
                        sendOutput(0, toLocal(remote));
                    }
                }
            } catch (StreamBaseException e) {
                Msg.warn("{0}: subscription to {1} failed: {2}", getName(), upStreamStream, e.getMessage());
            } finally {
                // Closes this session's client however the session ended, so each reconnect starts
                // from a new client.
                shutdown();
            }
            // Applies after a clean disconnect too: with reconnect off, receive ends after its
            // first session.
            if (!Boolean.parseBoolean(enableReconnect)) {
                return;
            }
            try {
                Thread.sleep(Long.parseLong(reconnectInterval));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * A tuple that already has the local schema passes through as the same object. Otherwise each
     * local field present by name in the remote tuple is copied. Local fields missing remotely
     * keep the value of a new tuple, and remote-only fields are dropped. For example, remote (a,
     * b) and local (b, c): b is copied, c stays as created, and a is lost.
     */
    private Tuple toLocal(Tuple remote) throws StreamBaseException {
        if (remote.getSchema().equals(outputSchema)) {
            return remote;
        }
        Tuple t = outputSchema.createTuple();
        for (Schema.Field f : outputSchema.fields()) {
            if (remote.getSchema().hasField(f.getName())) {
                t.setField(f, remote.getField(f.getName()));
            }
        }
        return t;
    }

    @Override
    public void shutdown() {
        // The field is read and cleared before closing, so a later call finds null and does
        // nothing.
        StreamBaseClient c = client;
        client = null;
        if (c != null) {
            try {
                c.close();
            } catch (StreamBaseException e) {
                Msg.debug(e);
            }
        }
    }

    public String getUpStreamStream() { return upStreamStream; }
    public void setUpStreamStream(String v) { upStreamStream = v; }
    public String getExplicitURI() { return explicitURI; }
    public void setExplicitURI(String v) { explicitURI = v; }
    public String getSchema() { return schema; }
    public void setSchema(String v) { schema = v; }
    public String getReconnectInterval() { return reconnectInterval; }
    public void setReconnectInterval(String v) { reconnectInterval = v; }
    public String getEnableReconnect() { return enableReconnect; }
    public void setEnableReconnect(String v) { enableReconnect = v; }
    public String getLogLevel() { return logLevel; }
    public void setLogLevel(String v) { logLevel = v; }
}
