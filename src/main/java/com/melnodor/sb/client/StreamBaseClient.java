/*
 * Talks to one StreamBase server through two channels. invoke serialises an XML-RPC request in
 * memory, posts it over a fresh socket and unwraps the answer or the fault. ensureBinaryConnection
 * opens the persistent binary socket once, learns the byte order and connection id from the
 * handshake, and afterwards every XML-RPC call carries that id. enqueue optionally buffers tuples
 * per stream, which flushAllBuffers or a daemon flusher thread drain, and sendTuples frames them
 * as packets. dequeue reads packets back and decodes them with schemas found through
 * subscribedByHash. close flushes, marks the client closed and drops the socket.
 */
package com.melnodor.sb.client;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequestConfig;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.client.packet.Protocol;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLSocketFactory;

/**
 * Client of a StreamBase server. Admin and metadata calls go as XML-RPC over POST to
 * /XMLRPC/&lt;container&gt;, one call per TCP connection. Tuples go over one persistent binary X-SB
 * connection, opened on the first enqueue or subscribe: an HTTP-like request, then Hello/Welcome,
 * then packed-tuple packets both ways, in the byte order the server announces.
 */
public class StreamBaseClient implements AutoCloseable {
    /**
     * The suffix after this prefix names the byte order: one starting with "big" means big-endian,
     * and any other means little-endian.
     */
    private static final String XSB_CONTENT_TYPE_PREFIX = "application/x-streambase-";

    private final List<StreamBaseURI> uris;
    /**
     * The URI that answered when the client was built; every call of this class goes there, and
     * uris is only handed back by getURIs.
     */
    private final StreamBaseURI uri;

    /**
     * Guards opening the binary connection and closing its socket, so only one thread performs the
     * handshake.
     */
    private final Object connectLock = new Object();
    /**
     * Keeps packets from different threads from interleaving on the binary stream.
     */
    private final Object writeLock = new Object();
    private Socket binarySocket;
    private OutputStream binaryOut;
    private DataInputStream binaryIn;
    /**
     * Native order only until a handshake response names one; the order is then used for packets
     * in both directions.
     */
    private ByteOrder serverOrder = ByteOrder.nativeOrder();
    /**
     * Null until the handshake; afterwards it is sent as a header with every XML-RPC call.
     */
    private ByteString connectionId;
    private int leadershipStatus;
    /**
     * Volatile because the flusher thread and dequeue callers read it without a lock.
     */
    private volatile boolean closed = false;
    /**
     * Written by the flusher thread when a flush fails; once set, every later enqueue throws it.
     */
    private volatile StreamBaseException flushFailure;

    /**
     * Cache of stream metadata by the name as given; entries are never removed.
     */
    private final Map<String, StreamProperties> propsByName = new ConcurrentHashMap<String, StreamProperties>();
    /**
     * Maps a packet's 16-byte stream hash to the properties used to decode its tuples.
     */
    private final Map<ByteString, StreamProperties> subscribedByHash = new ConcurrentHashMap<ByteString, StreamProperties>();

    /** Enqueue buffering: tuples per stream held until the buffer fills or the interval passes. */
    private int bufferSize = 0;
    /**
     * Guarded by synchronizing on the map itself; insertion order makes a flush send streams in
     * the order they were first buffered.
     */
    private final Map<StreamProperties, List<Tuple>> buffers = new LinkedHashMap<StreamProperties, List<Tuple>>();
    /**
     * At most one is started, by the first enableBuffering call that turns buffering on with a
     * positive interval.
     */
    private Thread flusher;

    /** Connects to the server named by STREAMBASE_SERVER, or sb://localhost:10000/. */
    public StreamBaseClient() throws StreamBaseException {
        this(StreamBaseURI.fromEnvironment());
    }

    public StreamBaseClient(String uri) throws StreamBaseException {
        this(new StreamBaseURI(uri));
    }

    public StreamBaseClient(StreamBaseURI uri) throws StreamBaseException {
        this(Collections.singletonList(uri));
    }

    /**
     * Uses the first of the URIs whose server accepts a connection.
     */
    public StreamBaseClient(List<StreamBaseURI> uris) throws StreamBaseException {
        if (uris == null || uris.isEmpty()) {
            throw new StreamBaseException("No StreamBase URI given");
        }
        // Copied, so later changes to the caller's list don't show through getURIs.
        this.uris = Collections.unmodifiableList(new ArrayList<StreamBaseURI>(uris));
        // Probes the servers now, so a client is only constructed when some server accepts a
        // connection.
        this.uri = firstAnswering(uris);
    }

    private static StreamBaseURI firstAnswering(List<StreamBaseURI> uris) throws StreamBaseException {
        StreamBaseException last = null;
        for (StreamBaseURI u : uris) {
            // The socket is opened only to test reachability and is closed at once. Example: with
            // [a, b], if a refuses and b accepts, b is chosen.
            try (Socket s = openSocket(u)) {
                return u;
            } catch (IOException e) {
                last = new StreamBaseException("Unable to connect to StreamBase server at " + u.safeString() + ": " + e.getMessage(), e);
            }
        }
        // The list is non-empty, so last is set whenever the loop ends without returning, and the
        // last failure is reported.
        throw last;
    }

    public StreamBaseURI getURI() {
        return uri;
    }

    public List<StreamBaseURI> getURIs() {
        return uris;
    }

    public boolean isConnected() {
        return !closed;
    }

    /**
     * @return the id of the binary connection as hex text, or null before it is opened
     */
    public String getConnectionId() {
        // A ByteString's text form is hex, the form the killConnections command expects.
        return connectionId == null ? null : connectionId.toString();
    }

    /** @return the leadership status the server sent with the Welcome or the last tuples */
    public int getLeadershipStatus() {
        return leadershipStatus;
    }

    // ------------------------------------------------------------------ XML-RPC

    /**
     * Calls an XML-RPC method on this client's server.
     *
     * @return the first result value, or the whole result array when there are several
     * @throws StreamBaseException with the server's message when the call is answered with a fault
     */
    public Object invoke(String methodName, Object... params) throws StreamBaseException {
        // Passes connectionId, which stays null until a binary connection has been opened.
        return invoke(uri, connectionId, methodName, params);
    }

    protected Object invoke(XmlRpcCommands command, Object... params) throws StreamBaseException {
        return invoke(uri, connectionId, command.getDescription(), params);
    }

    private static Object invoke(StreamBaseURI target, ByteString connectionId, final String methodName, Object... params)
        throws StreamBaseException {
        // Copied into a mutable list so getParams can return it as a List.
        final List<Object> paramList = new ArrayList<Object>(Arrays.asList(params));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            // The request is built in memory first so its size can go into Content-Length.
            XmlRpcRequestProcessor.serialize(new XmlRpcRequestProcessor.XmlRpcRequest() {
                @Override
                public XmlRpcRequestConfig getConfig() {
                    return REQUEST_CONFIG;
                }

                @Override
                public String getMethodName() {
                    return methodName;
                }

                @Override
                public int getParameterCount() {
                    return paramList.size();
                }

                @Override
                public Object getParameter(int index) {
                    return paramList.get(index);
                }

                @Override
                public List getParams() {
                    return paramList;
                }
            }, body);
        } catch (XmlRpcException e) {
            throw new StreamBaseException("Unable to write XML-RPC request " + methodName + ": " + e.getMessage(), e);
        }

        Map<String, String> headers = new LinkedHashMap<String, String>();
        // The protocol version header also goes on the binary handshake.
        headers.put("protocol", String.valueOf(Protocol.PROTOCOL_VERSION));
        headers.put("Content-Type", "text/xml");
        headers.put("Content-Length", String.valueOf(body.size()));
        if (connectionId != null) {
            headers.put("connectionId", connectionId.toString());
        }
        addAuthorization(target, headers);

        byte[] reply;
        // One socket per call, closed after the reply is read, whatever the outcome.
        try (Socket s = openSocket(target)) {
            OutputStream out = s.getOutputStream();
            out.write(requestHeader("POST", "/XMLRPC/" + target.getContainer(), headers));
            body.writeTo(out);
            out.flush();
            InputStream in = s.getInputStream();
            Map<String, String> responseHeaders = new HashMap<String, String>();
            String status = readResponseHeader(in, responseHeaders);
            // A non-200 status fails the call before any body is read.
            checkStatus(status, target);
            String length = responseHeaders.get("content-length");
            // Header names are stored lower-cased, hence the lower-case key. Without a length, the
            // body is read until the server closes the connection.
            reply = length == null ? in.readAllBytes() : readFully(in, Integer.parseInt(length.trim()));
        } catch (IOException e) {
            throw new StreamBaseException("Unable to reach StreamBase server at " + target.safeString() + ": " + e.getMessage(), e);
        }

        try {
            XmlRpcResponseProcessor.XmlRpcResponse response = XmlRpcResponseProcessor.getResponse(new ByteArrayInputStream(reply));
            if (!response.isSuccess()) {
                // The fault text is turned into a readable message by faultMessage.
                throw new StreamBaseException(faultMessage(response.getErrorMessage()));
            }
            Object result = response.getResult();
            // A one-element array is unwrapped, e.g. ["x"] returns "x", while ["x", "y"] stays an
            // array; toStrings accepts both shapes.
            if (result instanceof Object[] && ((Object[]) result).length == 1) {
                return ((Object[]) result)[0];
            }
            return result;
        } catch (XmlRpcException e) {
            throw new StreamBaseException("Unable to read XML-RPC response to " + methodName + ": " + e.getMessage(), e);
        }
    }

    /**
     * The server sends a StreamBaseException as its XML form; the message is its text content.
     */
    private static String faultMessage(String fault) {
        // Gives a generic message when the fault has no text.
        if (fault == null) {
            return "XML-RPC call failed";
        }
        // Only text starting with "<" is tried as XML; anything else is returned trimmed.
        String f = fault.trim();
        if (f.startsWith("<")) {
            try {
                // each <exception> holds its own message, then its cause nested; a cause's message
                // is added when the outer message doesn't already quote it
                StringBuilder msg = new StringBuilder();
                // Walks from the outer exception to its innermost cause. Example: <exception
                // location="L">Outer<exception>Inner</exception></exception> yields "L: Outer:
                // Inner".
                for (org.w3c.dom.Element e = Xml.parseString(f).getDocumentElement(); e != null; ) {
                    StringBuilder own = new StringBuilder();
                    org.w3c.dom.Element cause = null;
                    for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                        if (n.getNodeType() == org.w3c.dom.Node.TEXT_NODE) {
                            own.append(n.getNodeValue());
                        } else if (n instanceof org.w3c.dom.Element) {
                            // If an element has several child elements, the last one is taken as
                            // its cause.
                            cause = (org.w3c.dom.Element) n;
                        }
                    }
                    // where the error is (e.g. "line 17 column 1 to column 12" of an application)
                    String loc = e.getAttribute("location");
                    String text = own.toString().trim();
                    // A text already contained in the message is skipped, so a cause whose message
                    // the outer one quotes is not repeated; empty texts are skipped too.
                    if (!text.isEmpty() && msg.indexOf(text) < 0) {
                        msg.append(msg.length() == 0 ? "" : ": ").append(loc.isEmpty() ? "" : loc + ": ").append(text);
                    }
                    e = cause;
                }
                // If no element had text, the raw fault is returned instead of an empty message.
                if (msg.length() > 0) {
                    return msg.toString();
                }
            } catch (Exception e) {
                // not XML after all: keep the text
            }
        }
        return f;
    }

    /**
     * Extensions are off, so only standard XML-RPC types are written; this is why subscribe sends
     * "" rather than null. Date values use the JVM's default time zone.
     */
    private static final XmlRpcRequestConfig REQUEST_CONFIG = new XmlRpcRequestConfig() {
        @Override
        public boolean isEnabledForExtensions() {
            return false;
        }

        @Override
        public TimeZone getTimeZone() {
            return TimeZone.getDefault();
        }
    };

    // ------------------------------------------------------------------ metadata

    /**
     * @param streamName a stream path, relative to the URI's container unless qualified
     * @return the stream's properties (schema, direction, hash)
     */
    public StreamProperties getStreamProperties(String streamName) throws StreamBaseException {
        StreamProperties props = propsByName.get(streamName);
        // Two threads missing the cache at once both ask the server, and the later put replaces
        // the earlier one.
        if (props == null) {
            props = parseStreamProperties((String) invoke(XmlRpcCommands.GET_STREAM_PROPERTIES, streamName));
            propsByName.put(streamName, props);
        }
        return props;
    }

    /**
     * @param type the entity type, e.g. "stream", "input-stream", "operator"; may be prefixed by a
     *             container ("c.stream")
     * @param flags the LIST_ENTITIES flag bits
     * @return the names of the entities
     */
    public String[] listEntities(String type, int flags) throws StreamBaseException {
        // The flags travel as an XML-RPC int.
        return toStrings(invoke(XmlRpcCommands.LIST_ENTITIES, type, flags));
    }

    /**
     * Package-visible so StreamBaseAdminClient can shape its results the same way; null elements
     * stay null.
     */
    static String[] toStrings(Object result) {
        if (result == null) {
            return new String[0];
        }
        if (result instanceof Object[]) {
            Object[] a = (Object[]) result;
            String[] s = new String[a.length];
            for (int i = 0; i < a.length; i++) {
                s[i] = a[i] == null ? null : a[i].toString();
            }
            return s;
        }
        return new String[] { result.toString() };
    }

    private static StreamProperties parseStreamProperties(String xml) throws StreamBaseException {
        // Requires a well-formed XML document as the reply; its root element is passed to
        // StreamProperties.
        return new StreamProperties(Xml.parseString(xml).getDocumentElement());
    }

    // ------------------------------------------------------------------ enqueue

    /**
     * Hold up to bufferSize tuples per stream before sending them in one packet; buffers are also
     * flushed every flushIntervalMS milliseconds. A size of 0 turns buffering off.
     */
    public void enableBuffering(int bufferSize, long flushIntervalMS) throws StreamBaseException {
        // Tuples buffered under the old settings are sent before the size changes.
        flushAllBuffers();
        synchronized (buffers) {
            // A negative size is treated as 0, which turns buffering off.
            this.bufferSize = Math.max(0, bufferSize);
            // The interval is fixed by the first call that starts the flusher. The thread keeps
            // running if buffering is later turned off, and then only finds empty buffers.
            if (this.bufferSize > 0 && flusher == null && flushIntervalMS > 0) {
                flusher = new Thread(() -> {
                    while (!closed) {
                        try {
                            Thread.sleep(flushIntervalMS);
                            flushAllBuffers();
                        } catch (InterruptedException e) {
                            // close interrupts the sleep, which ends the thread.
                            return;
                        } catch (StreamBaseException e) {
                            if (!closed) {
                                org.slf4j.LoggerFactory.getLogger(StreamBaseClient.class).warn("Flush failed: {}", e.getMessage());
                            }
                            // the connection is broken: the next enqueue reports it
                            flushFailure = e;
                            return;
                        }
                    }
                }, "StreamBaseClient-flusher");
                // Daemon, so an unclosed client does not keep the JVM alive.
                flusher.setDaemon(true);
                flusher.start();
            }
        }
    }

    public void enableBuffering(int bufferSize) throws StreamBaseException {
        // Uses the configured flush interval, 250 ms unless the property is set.
        enableBuffering(bufferSize, ClientProperties.DEFAULT_FLUSH_INTERVAL);
    }

    public boolean isBuffering() {
        return bufferSize > 0;
    }

    public void flushAllBuffers() throws StreamBaseException {
        List<Map.Entry<StreamProperties, List<Tuple>>> pending;
        synchronized (buffers) {
            // The buffers are taken and cleared under the lock and sent outside it, so enqueuers
            // are not blocked by network writes. If one send throws, the loop stops and the
            // entries not yet sent are not put back.
            pending = new ArrayList<Map.Entry<StreamProperties, List<Tuple>>>(buffers.entrySet());
            buffers.clear();
        }
        for (Map.Entry<StreamProperties, List<Tuple>> e : pending) {
            sendTuples(e.getKey(), e.getValue());
        }
    }

    public void enqueue(String streamName, Tuple tuple) throws StreamBaseException {
        enqueue(getStreamProperties(streamName), tuple);
    }

    public void enqueue(String streamName, List<Tuple> tuples) throws StreamBaseException {
        enqueue(getStreamProperties(streamName), tuples);
    }

    public void enqueue(StreamProperties props, Tuple tuple) throws StreamBaseException {
        enqueue(props, Collections.singletonList(tuple));
    }

    public void enqueue(StreamProperties props, List<Tuple> tuples) throws StreamBaseException {
        checkOpen();
        // Reports a failure from the flusher thread, which has no caller of its own.
        if (flushFailure != null) {
            throw flushFailure;
        }
        // Example with bufferSize 3: enqueuing 2 tuples only buffers them; enqueuing 2 more makes
        // 4, at least 3, so all 4 go out in one packet.
        if (bufferSize > 0) {
            List<Tuple> full = null;
            synchronized (buffers) {
                List<Tuple> buf = buffers.get(props);
                if (buf == null) {
                    buf = new ArrayList<Tuple>();
                    buffers.put(props, buf);
                }
                buf.addAll(tuples);
                if (buf.size() >= bufferSize) {
                    // The full buffer is removed under the lock and sent after it is released.
                    full = buffers.remove(props);
                }
            }
            if (full != null) {
                sendTuples(props, full);
            }
            return;
        }
        sendTuples(props, tuples);
    }

    /**
     * Writes one packet: int length, short type 5, short flags, int numTuples, byte[16] stream
     * hash, int tuple bytes, then the tuples as Tuple.serialize writes them.
     */
    private void sendTuples(StreamProperties props, List<Tuple> tuples) throws StreamBaseException {
        // An empty list sends no packet and does not open the connection.
        if (tuples.isEmpty()) {
            return;
        }
        // The connection must exist first, because serverOrder is only known after the handshake.
        ensureBinaryConnection();
        // Tuples are serialised in the server's byte order.
        ByteOrderedDataOutput data = new ByteOrderedDataOutput(1024, serverOrder);
        data.setPosition(0);
        for (Tuple t : tuples) {
            t.serialize(data);
        }
        int dataSize = data.getPosition();
        byte[] hash = props.getHash();
        // The size is the header plus a 4-byte tuple count, the hash, a 4-byte data size and the
        // tuple bytes.
        ByteBuffer packet = ByteBuffer.allocate(Protocol.HEADER_SIZE + 4 + hash.length + 4 + dataSize).order(serverOrder);
        // The length counts the whole packet, including the length field itself.
        packet.putInt(packet.capacity());
        packet.putShort(Protocol.PACKED_TUPLES_PACKET);
        packet.putShort((short) 0);
        packet.putInt(tuples.size());
        packet.put(hash);
        packet.putInt(dataSize);
        packet.put(data.getBuffer(), 0, dataSize);
        try {
            synchronized (writeLock) {
                // The packet is written and flushed under writeLock, so each packet is sent whole.
                binaryOut.write(packet.array());
                binaryOut.flush();
            }
        } catch (IOException e) {
            throw new StreamBaseException("Enqueue to " + props.getPath() + " failed: " + e.getMessage(), e);
        }
    }

    // ------------------------------------------------------------------ dequeue

    /**
     * Subscribes this client's connection to a stream; its tuples come back through dequeue().
     */
    public StreamProperties subscribe(String streamName) throws StreamBaseException {
        // Delivers under the stream's own name, with no filter.
        return subscribe(streamName, streamName, null);
    }

    /**
     * @param logicalName the name the tuples are delivered under
     * @param predicate a filter expression on the stream's fields, or null for all tuples
     */
    public StreamProperties subscribe(String streamName, String logicalName, String predicate) throws StreamBaseException {
        // Opened first so the SUBSCRIBE call carries the connection id, which tells the server
        // which connection should receive the tuples.
        ensureBinaryConnection();
        StreamProperties props = parseStreamProperties(
            (String) invoke(XmlRpcCommands.SUBSCRIBE, streamName, logicalName, predicate == null ? "" : predicate));
        // Registered under its hash so dequeue can decode that stream's packets without asking the
        // server.
        subscribedByHash.put(new ByteString(props.getHash()), props);
        return props;
    }

    public void unsubscribe(String logicalName) throws StreamBaseException {
        // The hash entry stays in subscribedByHash, so packets still in flight decode normally.
        invoke(XmlRpcCommands.UNSUBSCRIBE, logicalName);
    }

    /**
     * Tuples of one subscribed stream, as one packet from the server delivered them.
     */
    public static class DequeueResult {
        /**
         * A dequeued batch: the stream's properties, its tuples and the packet's leadership
         * status.
         */
        private final StreamProperties props;
        private final List<Tuple> tuples;
        private final int leadershipStatus;

        DequeueResult(StreamProperties props, List<Tuple> tuples, int leadershipStatus) {
            this.props = props;
            this.tuples = tuples;
            this.leadershipStatus = leadershipStatus;
        }

        public StreamProperties getStreamProperties() {
            return props;
        }

        public String getStreamName() {
            return props.getPath().toString();
        }

        public List<Tuple> getTuples() {
            return tuples;
        }

        public int getTupleCount() {
            return tuples.size();
        }

        public int getLeadershipStatus() {
            return leadershipStatus;
        }
    }

    /** Waits until tuples arrive; returns null once the connection is closed. */
    public DequeueResult dequeue() throws StreamBaseException {
        // A timeout of 0 means no time limit.
        return dequeue(0);
    }

    /**
     * @param timeoutMS how long to wait, 0 for no limit
     * @return the next tuples, or null on timeout or when the connection is closed
     */
    public DequeueResult dequeue(long timeoutMS) throws StreamBaseException {
        ensureBinaryConnection();
        try {
            // Negative timeouts become 0 (no limit), and values above the int range are capped.
            // The timeout covers only the first 4 bytes, and a timeout there returns null.
            binarySocket.setSoTimeout((int) Math.min(Integer.MAX_VALUE, Math.max(0, timeoutMS)));
            byte[] header = new byte[Protocol.HEADER_SIZE];
            try {
                binaryIn.readFully(header, 0, 4);
            } catch (SocketTimeoutException e) {
                return null;
            }
            // Once a packet has started, the rest is read with no time limit so it is never cut
            // off halfway.
            binarySocket.setSoTimeout(0);
            binaryIn.readFully(header, 4, 4);
            ByteBuffer h = ByteBuffer.wrap(header).order(serverOrder);
            int length = h.getInt();
            short type = h.getShort();
            // The smallest valid body holds the 4-byte tuple count, the 16-byte hash and the
            // 4-byte leadership status, hence HEADER_SIZE + 24.
            if (type != Protocol.PACKED_TUPLES_PACKET || length < Protocol.HEADER_SIZE + 24) {
                throw new StreamBaseException("Unexpected packet from server: type " + type + ", length " + length);
            }
            byte[] body = new byte[length - Protocol.HEADER_SIZE];
            binaryIn.readFully(body);
            ByteBuffer b = ByteBuffer.wrap(body).order(serverOrder);
            int numTuples = b.getInt();
            byte[] hash = new byte[16];
            b.get(hash);
            // Each packet updates the status that getLeadershipStatus reports.
            leadershipStatus = b.getInt();
            StreamProperties props = subscribedByHash.get(new ByteString(hash));
            if (props == null) {
                // An unknown hash is looked up on the server by its hex text, and the answer is
                // cached for later packets.
                props = parseStreamProperties((String) invoke(XmlRpcCommands.GET_STREAM_PROPERTIES_BY_HASH, new ByteString(hash).toString()));
                subscribedByHash.put(new ByteString(hash), props);
            }
            Schema schema = props.getSchema();
            List<Tuple> tuples = new ArrayList<Tuple>(numTuples);
            int offset = b.position();
            // Tuples are packed back to back, so each tuple's serialised size gives the offset of
            // the next.
            for (int i = 0; i < numTuples; i++) {
                Tuple t = schema.createTuple(body, offset, serverOrder);
                offset += t.getSerializedSize();
                tuples.add(t);
            }
            return new DequeueResult(props, tuples, leadershipStatus);
        } catch (java.io.EOFException | java.net.SocketException e) {
            // End of stream or a socket error means the server or close() dropped the connection.
            // The client is closed and null returned, so a dequeue loop ends cleanly.
            if (closed) {
                return null;
            }
            close();
            return null;
        } catch (IOException e) {
            // Other I/O failures, such as a timeout while reading past the first bytes, are
            // reported as errors.
            throw new StreamBaseException("Dequeue failed: " + e.getMessage(), e);
        }
    }

    // ------------------------------------------------------------------ binary connection

    private void ensureBinaryConnection() throws StreamBaseException {
        checkOpen();
        synchronized (connectLock) {
            // A thread that waited for the lock finds the connection already open and returns.
            if (binarySocket != null) {
                return;
            }
            try {
                Socket s = openSocket(uri);
                OutputStream out = s.getOutputStream();
                Map<String, String> headers = new LinkedHashMap<String, String>();
                headers.put("protocol", String.valueOf(Protocol.PROTOCOL_VERSION));
                addAuthorization(uri, headers);
                // Requests the binary protocol with an "X-SB /" line instead of an HTTP method.
                out.write(requestHeader("X-SB", "/", headers));
                out.flush();
                DataInputStream in = new DataInputStream(s.getInputStream());
                Map<String, String> responseHeaders = new HashMap<String, String>();
                String status = readResponseHeader(in, responseHeaders);
                try {
                    checkStatus(status, uri);
                } catch (StreamBaseException e) {
                    // A refused socket is closed before the error is rethrown.
                    s.close();
                    throw e;
                }
                String type = responseHeaders.get("content-type");
                // Without a recognised content type, the native byte order is kept.
                if (type != null && type.startsWith(XSB_CONTENT_TYPE_PREFIX)) {
                    serverOrder = type.startsWith(XSB_CONTENT_TYPE_PREFIX + "big") ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
                }

                // Hello: header, version, client type, leadership status, 16-byte connection id (0: let the server choose)
                ByteBuffer hello = ByteBuffer.allocate(36).order(serverOrder);
                hello.putInt(36).putShort(Protocol.HELLO_PACKET).putShort((short) 0);
                hello.putInt(Protocol.PROTOCOL_VERSION).putInt(0).putInt(0).put(new byte[16]);
                out.write(hello.array());
                out.flush();

                // The Welcome has the same 36-byte layout as the Hello.
                byte[] welcome = new byte[36];
                in.readFully(welcome);
                ByteBuffer w = ByteBuffer.wrap(welcome).order(serverOrder);
                w.getInt();
                short welcomeType = w.getShort();
                w.getShort();
                int version = w.getInt();
                // The Welcome must echo the Hello packet type and this client's protocol version.
                if (welcomeType != Protocol.HELLO_PACKET || version != Protocol.PROTOCOL_VERSION) {
                    s.close();
                    throw new StreamBaseException("Unexpected Welcome from " + uri.safeString() + ": type " + welcomeType
                        + ", version " + Protocol.idToName(version));
                }
                w.getInt(); // client type
                leadershipStatus = w.getInt();
                byte[] id = new byte[16];
                w.get(id);
                // The id the server assigns; it is sent with later XML-RPC calls.
                connectionId = new ByteString(id);
                // Published only after a successful handshake, so a failed attempt leaves
                // binarySocket null and the next call tries again.
                binarySocket = s;
                binaryOut = out;
                binaryIn = in;
            } catch (IOException e) {
                throw new StreamBaseException("Unable to connect to StreamBase server at " + uri.safeString() + ": " + e.getMessage(), e);
            }
        }
    }

    private static Socket openSocket(StreamBaseURI target) throws IOException {
        // SSL sockets come from the JVM's default SSLSocketFactory.
        Socket s = target.isSSL() ? SSLSocketFactory.getDefault().createSocket() : new Socket();
        s.setTcpNoDelay(ClientProperties.TCP_NODELAY);
        // Connecting is bounded by CONNECT_TIMEOUT, 30 seconds unless the property is set.
        s.connect(new InetSocketAddress(target.getHost(), target.getPort()), ClientProperties.CONNECT_TIMEOUT);
        return s;
    }

    private static void addAuthorization(StreamBaseURI target, Map<String, String> headers) {
        if (target.getUser() != null) {
            // A missing password is sent as empty, e.g. user "u" gives the Base64 form of "u:".
            String pw = target.getPassword() == null ? "" : target.getPassword();
            headers.put("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((target.getUser() + ":" + pw).getBytes(StandardCharsets.UTF_8)));
        }
    }

    private static byte[] requestHeader(String method, String path, Map<String, String> headers) {
        StringBuilder b = new StringBuilder(method).append(' ').append(path).append(" HTTP/1.1\r\n");
        for (Map.Entry<String, String> e : headers.entrySet()) {
            b.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        b.append("\r\n");
        // ISO-8859-1 writes each char as one byte.
        return b.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Reads the status line and headers up to the empty line; header names are lower-cased.
     * @return the status line
     */
    private static String readResponseHeader(InputStream in, Map<String, String> headers) throws IOException {
        String status = readLine(in);
        String line;
        while (!(line = readLine(in)).isEmpty()) {
            int colon = line.indexOf(':');
            // Lines with no colon, or starting with one, are skipped; a repeated header keeps its
            // last value.
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        return status;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        int c;
        // Bytes are taken one by one as chars, which matches ISO-8859-1; reading byte by byte
        // leaves the body unread in the stream.
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                int len = b.length();
                // A trailing carriage return is dropped, so both CRLF and LF line endings work.
                if (len > 0 && b.charAt(len - 1) == '\r') {
                    b.setLength(len - 1);
                }
                return b.toString();
            }
            b.append((char) c);
        }
        // A connection that ends before the empty line fails the header read.
        throw new java.io.EOFException("Connection closed by server");
    }

    private static void checkStatus(String statusLine, StreamBaseURI target) throws StreamBaseException {
        // Example: "HTTP/1.1 403 Forbidden" splits into the version, "403" and "Forbidden", and
        // the error quotes "Forbidden".
        String[] parts = statusLine.split(" ", 3);
        if (parts.length < 2 || !"200".equals(parts[1])) {
            throw new StreamBaseException("StreamBase server at " + target.safeString() + " refused the connection: "
                + (parts.length == 3 ? parts[2] : statusLine));
        }
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] b = new byte[length];
        // Throws EOFException if the server sends fewer bytes than Content-Length.
        new DataInputStream(in).readFully(b);
        return b;
    }

    private void checkOpen() throws StreamBaseException {
        if (closed) {
            throw new StreamBaseException("StreamBaseClient is closed");
        }
    }

    /**
     * Flushes buffered tuples and closes the binary connection.
     */
    @Override
    public void close() throws StreamBaseException {
        // Calling close again does nothing.
        if (closed) {
            return;
        }
        try {
            // Buffered tuples are flushed first; the finally block still closes the client if the
            // flush throws, and the flush error is then passed on.
            flushAllBuffers();
        } finally {
            closed = true;
            if (flusher != null) {
                // Ends the flusher's sleep so the thread exits.
                flusher.interrupt();
            }
            synchronized (connectLock) {
                if (binarySocket != null) {
                    try {
                        // Closing the socket makes a dequeue blocked on it fail, and because
                        // closed is already set, it returns null.
                        binarySocket.close();
                    } catch (IOException e) {
                        // already gone
                    }
                }
            }
        }
    }
}
