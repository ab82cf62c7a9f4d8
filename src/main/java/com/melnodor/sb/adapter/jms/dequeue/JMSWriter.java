/*
 * Sends each input tuple as a JMS message to the destination described by a configuration file,
 * through a converter class loaded by name. init reads the configuration, creates the converter
 * and calls connect. connect opens the session and destination and creates a producer with the
 * configured delivery mode. When a send throws JMSException, processTuple closes the connection,
 * waits, reconnects and sends again until the retries run out or the adapter stops. opened and
 * producer are replaced by each reconnect; they are touched only by the synchronized processTuple
 * and shutdown, or by init before tuples arrive.
 */
package com.melnodor.sb.adapter.jms.dequeue;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.adapter.common.jms.JMSConnectionConfig;
import com.melnodor.sb.adapter.common.jms.dequeue.ToJMSBytesMessageConverter;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import jakarta.jms.JMSException;
import jakarta.jms.MessageProducer;

/**
 * The sending end of a container connection to a JMS queue or topic ({@code jms:jndi:dest}):
 * each tuple on the input port becomes a message (through the converter the ConfigFile names)
 * sent to the destination. A failed send reconnects up to server-num-retries times, every
 * server-reconnect-interval seconds.
 */
public class JMSWriter extends OutputAdapter {
    private static final long serialVersionUID = 1L;

    /**
     * Resolved through getResourceFile in init; typecheck rejects an empty value.
     */
    private String configFile = "";
    private transient JMSConnectionConfig config;
    private transient ToJMSBytesMessageConverter converter;
    /**
     * Its session builds every message and the producer; each connect replaces it and shutdown
     * closes it.
     */
    private transient JMSConnectionConfig.Opened opened;
    private transient MessageProducer producer;

    public JMSWriter() {
        setPortHints(1, 0);
    }

    @Override
    public void typecheck() throws TypecheckException {
        requireInputPortCount(1);
        if (Util.isEmpty(configFile)) {
            throw new PropertyTypecheckException("ConfigFile", "The JMS configuration file must be given");
        }
    }

    @Override
    public void init() throws StreamBaseException {
        config = new JMSConnectionConfig(getResourceFile(configFile), "default-tuple-to-message-converter");
        try {
            // Loads the class by name and calls its no-argument constructor. A missing class, a
            // missing or inaccessible constructor, or a class that is not a
            // ToJMSBytesMessageConverter all become one StreamBaseException that names the class.
            converter = (ToJMSBytesMessageConverter) Class.forName(config.getConverterClass()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new StreamBaseException(Msg.format("{0}: unusable message converter {1}", getName(), config.getConverterClass()), e);
        }
        connect();
    }

    private void connect() throws StreamBaseException {
        opened = config.open();
        try {
            producer = opened.session.createProducer(opened.destination);
            producer.setDeliveryMode(config.getDeliveryMode());
        } catch (JMSException e) {
            // Closes the connection just opened when no producer can be made, so a failed connect
            // leaves no open session behind.
            opened.close();
            throw new StreamBaseException(Msg.format("{0}: unable to send to {1}: {2}", getName(), config.getDestinationName(), e.getMessage()), e);
        }
    }

    @Override
    public synchronized void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        // attempt counts failed sends. With getNumRetries() = 2, failures at attempts 0 and 1 each
        // lead to a reconnect, and a failure at attempt 2 throws, so a tuple gets at most three
        // sends.
        for (int attempt = 0;; attempt++) {
            try {
                producer.send(converter.convert(opened.session, tuple));
                return;
            } catch (JMSException e) {
                // Also gives up at once when the adapter is no longer running, so stopping is not
                // delayed by further reconnects.
                if (attempt >= config.getNumRetries() || !isRunning()) {
                    throw new StreamBaseException(Msg.format("{0}: send to {1} failed: {2}", getName(), config.getDestinationName(), e.getMessage()), e);
                }
                opened.close();
                try {
                    // The interval is in seconds; for example, 5 sleeps 5000 ms before
                    // reconnecting.
                    Thread.sleep(config.getReconnectIntervalSeconds() * 1000L);
                    connect();
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag so that the caller can still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                    throw new StreamBaseException("Interrupted while reconnecting", ie);
                } catch (StreamBaseException again) {
                    Msg.debug(again);
                }
            }
        }
    }

    @Override
    public synchronized void shutdown() {
        // opened is null when init never connected; clearing it makes a second shutdown do
        // nothing.
        if (opened != null) {
            opened.close();
            opened = null;
        }
    }

    public String getConfigFile() { return configFile; }
    public void setConfigFile(String v) { configFile = v; }
}
