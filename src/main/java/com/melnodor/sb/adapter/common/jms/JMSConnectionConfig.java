/*
 * Reads an XML settings file once, in the constructor, and keeps the jms-server element, the
 * destination's name and its delivery mode. Every other setting is read from jms-server attributes
 * on demand through attr(), which treats empty and absent alike. open() builds a JNDI environment
 * from those attributes, looks up the connection factory and makes a connection and a
 * non-transacted session. It then resolves the destination through JNDI or creates it, starts the
 * connection and returns all three as an Opened. Each call to open makes a new connection, and the
 * caller releases it with Opened.close().
 */
package com.melnodor.sb.adapter.common.jms;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Xml;

import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.DeliveryMode;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.Session;

import java.io.File;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.w3c.dom.Element;

/**
 * The JMS settings of a jms: container connection, as containers.Endpoint writes them:
 * {@code <sb-jms-adapter-config>} with the converter class, one {@code <jms-server>} whose
 * attributes are the JNDI and connection settings, and its one {@code <destination>}.
 */
public class JMSConnectionConfig {
    private final Element server;
    private final String destinationName;
    private final String deliveryMode;
    private final String converterClass;

    /**
     * @param converterElement the element naming the converter class
     */
    public JMSConnectionConfig(File configFile, String converterElement) throws StreamBaseException {
        // Each step descends one level: root, jms-servers, jms-server, destinations, destination.
        Element root = Xml.parseFile(configFile).getDocumentElement();
        // Trimmed, so whitespace around the class name in the file is ignored.
        converterClass = Xml.getText(Xml.onlyTag(root, converterElement)).trim();
        server = Xml.onlyTag(Xml.onlyTag(root, "jms-servers"), "jms-server");
        Element destination = Xml.onlyTag(Xml.onlyTag(server, "destinations"), "destination");
        // The destination name must be non-empty. delivery-mode is optional and stays null when
        // absent.
        destinationName = Xml.attribute(destination, "name", Xml.NON_EMPTY);
        deliveryMode = Xml.attributeOrNull(destination, "delivery-mode");
    }

    public String getConverterClass() {
        return converterClass;
    }

    public String getDestinationName() {
        return destinationName;
    }

    /** @return PERSISTENT unless the destination says NON_PERSISTENT */
    public int getDeliveryMode() {
        // The constant is on the left, so a null mode is handled. The comparison ignores case:
        // "non_persistent" gives NON_PERSISTENT, and absent or any other text gives PERSISTENT.
        return "NON_PERSISTENT".equalsIgnoreCase(deliveryMode) ? DeliveryMode.NON_PERSISTENT : DeliveryMode.PERSISTENT;
    }

    private String attr(String name) {
        // DOM getAttribute returns "" for an absent attribute, so mapping empty to null makes an
        // empty attribute mean "use the default".
        String v = server.getAttribute(name);
        return v == null || v.isEmpty() ? null : v;
    }

    public int getReconnectIntervalSeconds() {
        // The default is 5. A non-numeric value throws NumberFormatException here, when asked, and
        // not when the file is read.
        return attr("server-reconnect-interval") == null ? 5 : Integer.parseInt(attr("server-reconnect-interval"));
    }

    public int getNumRetries() {
        // The default is 10 retries. As above, a bad number fails only at this call.
        return attr("server-num-retries") == null ? 10 : Integer.parseInt(attr("server-num-retries"));
    }

    /**
     * A started connection, its session and destination, made through JNDI as configured.
     */
    public static class Opened {
        public final Connection connection;
        public final Session session;
        public final Destination destination;

        Opened(Connection connection, Session session, Destination destination) {
            this.connection = connection;
            this.session = session;
            this.destination = destination;
        }

        /**
         * A close failure is logged at debug level and swallowed. Closing a JMS connection also
         * closes its session.
         */
        public void close() {
            try {
                connection.close();
            } catch (JMSException e) {
                Msg.debug(e);
            }
        }
    }

    /**
     * Looks the connection factory (and the destination, unless create-destinations is true) up
     * through JNDI, connects (with username/password and client-id when given) and starts.
     */
    public Opened open() throws StreamBaseException {
        // Only keys whose attributes are set are added, so InitialContext fills the rest from its
        // usual sources such as system properties.
        Hashtable<String, String> env = new Hashtable<String, String>();
        put(env, Context.INITIAL_CONTEXT_FACTORY, "provider-context-factory");
        put(env, Context.PROVIDER_URL, "provider-url");
        put(env, Context.SECURITY_PRINCIPAL, "jndi-security-principal");
        put(env, Context.SECURITY_CREDENTIALS, "jndi-security-credentials");
        put(env, Context.SECURITY_AUTHENTICATION, "jndi-security-authentication");
        put(env, Context.SECURITY_PROTOCOL, "jndi-security-protocol");
        put(env, Context.AUTHORITATIVE, "jndi-authoritative");
        put(env, Context.DNS_URL, "jndi-dns-url");
        put(env, Context.REFERRAL, "jndi-referral");
        // Declared outside the try so the catch block can close a connection that was made before
        // a later step failed.
        Connection connection = null;
        try {
            InitialContext ctx = new InitialContext(env);
            // With no connection-factory-name set, the factory is looked up under
            // "ConnectionFactory".
            String cfName = attr("connection-factory-name") == null ? "ConnectionFactory" : attr("connection-factory-name");
            ConnectionFactory cf = (ConnectionFactory) ctx.lookup(cfName);
            // With a username but no password, a null password is passed.
            connection = attr("username") == null ? cf.createConnection() : cf.createConnection(attr("username"), attr("password"));
            if (attr("client-id") != null) {
                connection.setClientID(attr("client-id"));
            }
            // Read case-insensitively: CLIENT_ACKNOWLEDGE or DUPS_OK_ACKNOWLEDGE, and absent or
            // any other value gives AUTO_ACKNOWLEDGE.
            int ack = "CLIENT_ACKNOWLEDGE".equalsIgnoreCase(attr("acknowledge-mode")) ? Session.CLIENT_ACKNOWLEDGE
                : "DUPS_OK_ACKNOWLEDGE".equalsIgnoreCase(attr("acknowledge-mode")) ? Session.DUPS_OK_ACKNOWLEDGE
                : Session.AUTO_ACKNOWLEDGE;
            // false makes the session non-transacted, so the acknowledge mode applies.
            Session session = connection.createSession(false, ack);
            Destination destination;
            // parseBoolean(null) is false, so topics and creating destinations are both off unless
            // the attribute is "true" in any case.
            boolean topics = Boolean.parseBoolean(attr("use-topics"));
            // When true, JNDI is not consulted for the destination; it is made by name on the
            // session.
            if (Boolean.parseBoolean(attr("create-destinations"))) {
                destination = topics ? session.createTopic(destinationName) : session.createQueue(destinationName);
            } else {
                try {
                    destination = (Destination) ctx.lookup(destinationName);
                } catch (NamingException e) {
                    // A failed JNDI lookup is not an error: the destination is then created by
                    // name. An object of the wrong type instead throws ClassCastException, which
                    // the outer catch reports.
                    destination = topics ? session.createTopic(destinationName) : session.createQueue(destinationName);
                }
            }
            // Started only after the session and destination exist, so incoming delivery begins
            // once everything is in place.
            connection.start();
            return new Opened(connection, session, destination);
        } catch (NamingException | JMSException | ClassCastException e) {
            // Closes a half-opened connection. A close failure is only logged, so the original
            // error is the one thrown.
            if (connection != null) {
                try {
                    connection.close();
                } catch (JMSException ce) {
                    Msg.debug(ce);
                }
            }
            throw new StreamBaseException(Msg.format("Unable to connect to JMS destination {0} at {1}: {2}",
                                                     destinationName, attr("provider-url"), e.getMessage()), e);
        }
    }

    /**
     * Absent attributes are skipped because Hashtable rejects null values with a
     * NullPointerException.
     */
    private void put(Hashtable<String, String> env, String key, String attribute) {
        String v = attr(attribute);
        if (v != null) {
            env.put(key, v);
        }
    }
}
