/*
 * Turns the messages of a JMS destination into tuples on output port 0, through a converter named
 * by a configuration file and the Schema parsed at typecheck. init loads the converter and
 * registers receive as the adapter's runnable, so all JMS work happens on that runnable. receive
 * opens a connection and consumer, polls with one-second waits and sends each converted message
 * until the adapter stops. A failure to open or consume counts as a failure, and receive pauses
 * for the reconnect interval before opening again. It gives up once the failures in a row exceed
 * getNumRetries(). A message that fails to convert or send is logged and dropped, and the
 * connection stays open.
 */
package com.melnodor.sb.adapter.jms.enqueue;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.common.jms.JMSConnectionConfig;
import com.melnodor.sb.adapter.common.jms.enqueue.FromJMSBytesMessageConverter;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;

/**
 * The receiving end of a container connection from a JMS queue or topic: each message of the
 * destination becomes a tuple of the local stream's Schema (through the converter the
 * ConfigFile names) sent on the output port. A lost connection is opened again up to
 * server-num-retries times, every server-reconnect-interval seconds.
 */
public class JMSReader extends InputAdapter {
    private static final long serialVersionUID = 1L;

    private String configFile = "";
    /**
     * The XML text of the output schema, parsed in typecheck.
     */
    private String schema = "";
    /**
     * Set in typecheck. Because the field is transient it can be null in init (for example after
     * deserialization), and init then takes the schema already declared on port 0.
     */
    private transient Schema outputSchema;

    public JMSReader() {
        setPortHints(0, 1);
    }

    @Override
    public void typecheck() throws TypecheckException {
        if (Util.isEmpty(configFile)) {
            throw new PropertyTypecheckException("ConfigFile", "The JMS configuration file must be given");
        }
        try {
            // A parse failure from the XML or from the Schema becomes a TypecheckException
            // carrying its message; the parsed schema is then declared on port 0.
            outputSchema = new Schema(Xml.parseString(schema).getDocumentElement());
        } catch (StreamBaseException e) {
            throw new TypecheckException(Msg.format("{0}: invalid Schema: {1}", getName(), e.getMessage()));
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
        // Kept local and captured, together with the converter, by the runnable registered below.
        JMSConnectionConfig config = new JMSConnectionConfig(getResourceFile(configFile), "default-message-to-tuple-converter");
        FromJMSBytesMessageConverter converter;
        try {
            converter = (FromJMSBytesMessageConverter) Class.forName(config.getConverterClass()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new StreamBaseException(Msg.format("{0}: unusable message converter {1}", getName(), config.getConverterClass()), e);
        }
        registerRunnable(() -> receive(config, converter), true);
    }

    private void receive(JMSConnectionConfig config, FromJMSBytesMessageConverter converter) {
        // Counts failures in a row; it is reset once a consumer is created. Before each attempt
        // the loop checks failures <= getNumRetries(), so with 3 retries there are at most four
        // attempts: after the fourth failure, 4 <= 3 is false and receive ends.
        int failures = 0;
        // hasNotYetStarted keeps the loop going while the adapter is still starting up.
        while ((isRunning() || hasNotYetStarted()) && failures <= config.getNumRetries()) {
            JMSConnectionConfig.Opened opened = null;
            try {
                opened = config.open();
                MessageConsumer consumer = opened.session.createConsumer(opened.destination);
                failures = 0;
                while (isRunning() || hasNotYetStarted()) {
                    // Waiting at most 1000 ms means the running state is checked at least once a
                    // second, even when no messages arrive.
                    Message m = consumer.receive(1000);
                    if (m == null) {
                        continue;
                    }
                    try {
                        sendOutput(0, converter.convert(m, outputSchema));
                    } catch (StreamBaseException e) {
                        Msg.warn("{0}: message from {1} dropped: {2}", getName(), config.getDestinationName(), e.getMessage());
                    }
                }
                // Reached only when the adapter stops; the finally block still closes the
                // connection.
                return;
            } catch (StreamBaseException | JMSException e) {
                failures++;
                Msg.warn("{0}: JMS connection to {1} failed ({2}); retry {3} of {4}", getName(), config.getDestinationName(),
                         e.getMessage(), failures, config.getNumRetries());
            } finally {
                // opened is still null when config.open itself threw.
                if (opened != null) {
                    opened.close();
                }
            }
            try {
                Thread.sleep(config.getReconnectIntervalSeconds() * 1000L);
            } catch (InterruptedException e) {
                // An interrupt during the pause ends receive.
                return;
            }
        }
    }

    public String getConfigFile() { return configFile; }
    public void setConfigFile(String v) { configFile = v; }
    public String getSchema() { return schema; }
    public void setSchema(String v) { schema = v; }
}
