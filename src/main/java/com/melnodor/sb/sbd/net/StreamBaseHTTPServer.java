/*
 * Serves client connections over HTTP and picks each request's protocol handler by joining the
 * upper-cased request method with the "protocol" header and looking the result up in a table
 * filled once at construction. Each accepted socket becomes an SBHTTPConnection. On first use it
 * lazily gets a node connection handle and registers in persistentConnections, and it may start a
 * Dequeuer task that pulls packed tuples from the node and writes them through the connection's
 * current handler. Closing a connection moves a text snapshot of it into oldConnections. A
 * ConnectionMonitor task on the node executor periodically prunes those snapshots and kills idle
 * clients through killConnection, and close() stops that task before closing the base server.
 */
package com.melnodor.sb.sbd.net;

import org.apache.xmlrpc.XmlRpcException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.StreamBaseAdminClient.ListConnectionArgument;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.client.packet.Protocol;
import com.melnodor.sb.qt.dtm.runtime.DtmUtils;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.sbd.ConnectionHandle;
import com.melnodor.sb.sbd.ConnectionHandleImpl;
import com.melnodor.sb.sbd.DequeueBufferTooSmallException;
import com.melnodor.sb.sbd.DequeueContext;
import com.melnodor.sb.sbd.DequeueDisabledException;
import com.melnodor.sb.sbd.DequeueHandle;
import com.melnodor.sb.sbd.DequeueHandle.DequeueResult;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.handlers.Base_BinaryNetHandler;
import com.melnodor.sb.sbd.net.handlers.Base_TupleNetHandler;
import com.melnodor.sb.sbd.net.handlers.Current_SBXMLRPCNetHandler;
import com.melnodor.sb.sbd.net.handlers.Current_XSBHelloNetHandler;
import com.melnodor.sb.sbd.net.handlers.Roxbury_XSBHelloNetHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.ADD_CONTAINERHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.ADD_DEPLOYHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.CHECK_LICENSEHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.CLEAR_EVAL_CACHEHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.DESCRIBEHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.DRAINHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.ENQUEUEHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.FAST_FORWARD_TIMEHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.GET_CONTAINER_TYPEHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.GET_DYNAMIC_VARIABLESHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.GET_EVAL_CACHE_CONTENTHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.GET_LEADERSHIP_STATUSHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.GET_MAPPER_CACHE_CONTENTHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.GET_NAMES_FOR_CONTAINERHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.GET_OPERATOR_PROPERTIESHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.GET_OPERATOR_PROPERTYHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.GET_SCHEMA_BY_HASHHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.GET_SCHEMA_BY_NAMEHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.GET_STREAM_PROPERTIESHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.GET_STREAM_PROPERTIES_BY_HASHHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.GET_TARGET_TIMEHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.INTERNAL_COMMANDHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.KILL_CONNECTIONSHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.LIST_CONNECTIONSHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.LIST_ENTITIESHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.MANAGE_JDBC_CONNECTIONSHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.MODIFY_APPLICATIONHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.MODIFY_CONTAINERHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.OPERATOR_STATUSHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.READ_TABLEHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.REMOVE_CONTAINERHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.RESTART_CONTAINERHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.RESTART_OPERATORSHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.RESUMEHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.RESUME_OPERATORSHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.SET_DYNAMIC_VARIABLEHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.SET_LEADERSHIP_STATUSHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.SET_OPERATOR_PROPERTYHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.SET_RUNTIME_PARAMHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.SHUTDOWNHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.SHUTDOWN_OPERATORSHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.STATUSHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.SUBSCRIBEHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.SUSPENDHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.SUSPEND_OPERATORSHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.TYPECHECKHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.UNSUBSCRIBEHandler;
import com.melnodor.sb.sbd.net.xmlrpc.mutators.LIST_CONNECTIONS_MutatorAdminHandler;
import com.melnodor.sb.security.SecurityProperties;
import com.melnodor.sb.util.ByteBufferUtils;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Status;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Version.VersionEnum;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.xmlrpc.XmlRpcManager;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

/**
 * Plugs into HTTPServer through its overrides: the connection type, per-request handler selection,
 * the socket backlog and the secure communication profile name.
 */
public class StreamBaseHTTPServer extends HTTPServer {
    /**
     * The anonymous object's enclosing class is this class, so the logger is named after it
     * without spelling the class name out.
     */
    private static final Logger logger = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass()); // static logger

    /**
     * Method prefixes for protocolHandlers keys; binary hello requests match only when their
     * request method, upper-cased, equals this value.
     */
    private static final String X_SB = "X-SB";
    private static final String POST = "POST";

    private final StreamBaseServer server;
    /**
     * The value -1 disables the limit checked in getConnectionHandle; any other value caps the
     * size of persistentConnections.
     */
    private final int maxPersistentConnections;

    /**
     * Holds per-socket state: the node connection handle, the optional Dequeuer and its future,
     * and the counters isIdle compares between monitor passes; lock guards creating and clearing
     * the handle and dequeuer.
     */
    public class SBHTTPConnection extends HTTPConnection {
        /**
         * Created lazily under lock and set back to null by close, so readers outside the lock
         * copy it to a local before use.
         */
        private ConnectionHandle connectionHandle;


        /**
         * Runs on the node executor and returns itself as the future's result; it reuses one
         * DequeueContext, obtained from the connection's current binary handler, and replaces it
         * with a larger one when a dequeue reports the buffer is too small.
         */
        private class Dequeuer implements Callable<Dequeuer> {
            private final DequeueHandle dequeueHandle;

            /**
             * The handle is bound to the connection id current at construction, so a later
             * updateConnectionId does not affect it.
             */
            Dequeuer() throws StreamBaseException {
                dequeueHandle = server.getNode().newDequeueHandle(connectionId, true);
            }

            /**
             * Passing false stops the connection close from waiting on dequeuerFuture, because
             * this method runs inside call() on the task's own thread, where waiting on its own
             * future could never finish.
             */
            public void close(Status status) {
                dequeueHandle.close(status);
                SBHTTPConnection.this.close(false, status);
            }

            /**
             * TIMEOUT loops again, GOOD hands the filled context to the current tuple handler, and
             * CLOSED ends the task; every exit path reaches the finally block, which closes the
             * connection with CLOSED.
             */
            public Dequeuer call() throws Exception {
                if (logger.isTraceEnabled()) {
                    logger.trace("Dequeuer running: {}", connectionId);
                }

                try {
                    // Starts at 1024 bytes; when no handler is current this is null, the loop body
                    // never runs and the finally block closes the connection.
                    DequeueContext dequeueCtxt = newDequeueContext(1024);
                    // The loop ends only on CLOSED, on an exception, or when newDequeueContext
                    // returns null, which can also happen while growing the buffer.
                    while (dequeueCtxt != null) {
                        try {
                            DequeueResult result = dequeueHandle.dequeue(dequeueCtxt);
                            switch (result) {
                                case CLOSED:

                                    if (logger.isTraceEnabled()) {
                                        logger.trace("Dequeuers DequeueHandle returned: {}", result);
                                    }

                                    close(Status.CLOSED);
                                    return this;

                                case TIMEOUT:
                                    if (logger.isTraceEnabled()) {
                                        logger.trace("Got mailbox timeout");
                                    }
                                    break;

                                case GOOD:
                                    if (logger.isTraceEnabled()) {
                                        logger.trace("tuplesSourceBuf: {}", ByteBufferUtils.dump(dequeueCtxt.getBuffer()));
                                    }
                                    // The cast assumes the current handler is a tuple handler;
                                    // when the handler is gone the dequeued packet is dropped
                                    // without being written.
                                    Base_TupleNetHandler handler = (Base_TupleNetHandler) getCurrentHandler();
                                    if (handler != null) {
                                        handler.writePackedTuples(SBHTTPConnection.this, dequeueCtxt);
                                    }
                                    break;

                                default:
                                    String message = Msg.format("Unknown DequeueResult: {0}", result);
                                    logger.error(message);
                                    throw new IllegalArgumentException(message);
                            }
                        } catch (DequeueBufferTooSmallException e) {
                            // Doubling guarantees growth even when the reported need is small:
                            // capacity 1024 with a required size of 1500 gives max(1500, 2048) =
                            // 2048, while a required size of 3000 gives 3000. The next loop pass
                            // calls dequeue again with the new context.
                            final int newSize = Math.max(e.getRequiredSize(), dequeueCtxt.getBuffer().capacity() * 2);
                            dequeueCtxt = newDequeueContext(newSize);
                            logger.trace("Grow dequeue buf to: {}", newSize);
                        }
                    }
                } catch (EOFException e) {
                    // End-of-stream and a closed channel are ordinary disconnects and are given
                    // CLOSED status; the exception is rethrown so dequeuerFuture.get() reports it,
                    // and close logs IOException causes only at debug level.
                    handleException(e, Status.CLOSED);
                    throw e;
                } catch (ClosedChannelException e) {
                    handleException(e, Status.CLOSED);
                    throw e;
                } catch (IOException e) {
                    handleException(e, Status.error(e));
                    throw e;
                } catch (DequeueDisabledException e) {
                    logger.warn("Dequeuer reports exception: {}", ErrorFormatter.format(e));
                    handleException(e, Status.error(e));
                    return null;
                } catch (Exception e) {
                    handleException(e, Status.error(e));
                    throw e;
                } finally {
                    // Runs after handleException as well, so an error path closes twice: first
                    // with the error status, then with CLOSED.
                    close(Status.CLOSED);
                    if (logger.isTraceEnabled()) {
                        logger.trace("Dequeuer done: {}", connectionId);
                    }
                }

                return this;
            }

            /**
             * Logs the raw exception and its formatted form at debug level, then closes the
             * dequeue handle and the connection with the given status.
             */
            private void handleException(Throwable e, Status status) {
                logger.debug("Dequeuer reports exception: {}", e);
                logger.debug("Dequeuer reports exception: {}", ErrorFormatter.format(e));
                close(status);
            }

            private DequeueContext newDequeueContext(int size) {
                // The cast assumes the current handler is a binary handler; a null return tells
                // call() to stop.
                Base_BinaryNetHandler handler = (Base_BinaryNetHandler) getCurrentHandler();
                return (handler == null) ? null : handler.newDequeueContext(size);
            }
        }

        /**
         * Non-null marks this connection as a dequeue client; it is set under lock in
         * checkDequeuer and cleared in close.
         */
        private Dequeuer dequeuer = null;
        private Future<Dequeuer> dequeuerFuture = null;
        private final Object lock = new Object();
        /**
         * Key for persistentConnections and oldConnections and the id passed to the node for the
         * connection and dequeue handles.
         */
        private ByteString connectionId = ConnectionHandleImpl.newConnectionId();
        private int clientType = 0;

        /**
         * Time of the first isIdle call, or of the last call that saw the enqueue count change; 0
         * means isIdle has not yet recorded a baseline.
         */
        private long lastEnqueueIdleCheck = 0;
        private long lastDequeueIdleCheck = 0;
        /**
         * Tuple counts recorded at the last baseline, compared against live counts on each isIdle
         * call.
         */
        private long lastTuplesEnqueued = 0;
        private long lastTuplesDequeued = 0;

        /**
         * Stays -1 until setProtocolVersion is called; describe reports it through
         * Protocol.idToName.
         */
        private int protocolVersion = -1;
        /**
         * Credentials handed to the node when the connection handle is first created; setting them
         * afterwards has no effect on an existing handle.
         */
        private String[] basicAuth;

        SBHTTPConnection(SelectionKey acceptorKey) throws IOException {
            super(acceptorKey);
            if (logger.isTraceEnabled()) {
                logger.trace("New httpconnection: {}", connectionId);
            }
        }

        public ByteString getConnectionId() {
            return connectionId;
        }
        int getProtocolVersion() {
            return protocolVersion;
        }

        private boolean isDequeueClient() {
            return dequeuer != null;
        }

        private boolean isEnqueueClient() {
            // A connection counts as an enqueuer only after it has enqueued at least one tuple, so
            // the enqueue idle timeout never applies before that.
            return getTuplesEnqueued() > 0;
        }

        private long getTuplesEnqueued() {
            // Local copy, because close may set the field to null on another thread between the
            // check and the call.
            ConnectionHandle ch = connectionHandle;
            if (ch != null) {
                return ch.getTuplesEnqueued();
            }

            return 0;
        }

        private long getTuplesDequeued() {
            Dequeuer d = dequeuer;
            if (d != null) {
                return d.dequeueHandle.getTuplesDequeued();
            }

            return 0;
        }

        /**
         * The first call only records baselines and returns false. Later, a side is idle when its
         * count has not changed since the baseline and more than its timeout has passed; a changed
         * count moves the baseline to now. With a 30000 ms timeout, a baseline of 100 tuples at
         * t=0 and still 100 at t=60000 gives 30000 < 60000, so idle; 150 at t=60000 moves the
         * baseline instead. A timeout of 0 or less skips that side, and the dequeue side is
         * checked only when the enqueue side is not idle.
         */
        public boolean isIdle(long currentTime, long idleEnqueueTimeoutMS, long idleDequeueTimeoutMS) {
            if (lastEnqueueIdleCheck == 0) {
                lastTuplesEnqueued = getTuplesEnqueued();
                lastTuplesDequeued = getTuplesDequeued();
                lastEnqueueIdleCheck = currentTime;
                lastDequeueIdleCheck = currentTime;
                if (logger.isTraceEnabled()) {
                    logger.trace("{}, first check", connectionHandle.getConnectionId());
                }
                return false;
            }

            boolean isEnqueueIdle = false;
            if (idleEnqueueTimeoutMS > 0 && isEnqueueClient()) {
                if (lastTuplesEnqueued == getTuplesEnqueued()) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("{}, enqueue tuples the same: last_check: {} current_time: {}", new Date(
                                lastEnqueueIdleCheck + idleEnqueueTimeoutMS), new Date(currentTime));
                    }

                    if (lastEnqueueIdleCheck + idleEnqueueTimeoutMS < currentTime) {
                        if (logger.isTraceEnabled()) {
                            logger.trace("{}, enqueue we are idle", connectionHandle.getConnectionId());
                        }

                        isEnqueueIdle = true;
                    }
                } else {
                    if (logger.isTraceEnabled()) {
                        logger.trace("{}, enqueue next check", connectionHandle.getConnectionId());
                    }

                    lastTuplesEnqueued = getTuplesEnqueued();
                    lastEnqueueIdleCheck = currentTime;
                }
            }

            if (isEnqueueIdle) {
                return isEnqueueIdle;
            } else {
                boolean isDequeueIdle = false;
                if (idleDequeueTimeoutMS > 0 && isDequeueClient()) {
                    if (lastTuplesDequeued == getTuplesDequeued()) {
                        if (logger.isTraceEnabled()) {
                            logger.trace("{}, enqueue tuples the same: last_check: {} current_time: {}", new Date(
                                    lastDequeueIdleCheck + idleDequeueTimeoutMS), new Date(currentTime));
                        }

                        if (lastDequeueIdleCheck + idleDequeueTimeoutMS < currentTime) {
                            if (logger.isTraceEnabled()) {
                                logger.trace("{}, dequeue we are idle", connectionHandle.getConnectionId());
                            }

                            isDequeueIdle = true;
                        }
                    } else {
                        if (logger.isTraceEnabled()) {
                            logger.trace("{}, dequeue next check", connectionHandle.getConnectionId());
                        }

                        lastTuplesDequeued = getTuplesDequeued();
                        lastDequeueIdleCheck = currentTime;
                    }
                }

                return isDequeueIdle;
            }

        }

        /**
         * Later registration and close use the new id, but an entry already stored in
         * persistentConnections stays under the key it was stored with.
         */
        public void updateConnectionId(ByteString newConnectionId) {
            this.connectionId = newConnectionId;
        }

        /**
         * Creation, registration and the limit check all happen under lock, once per handle. The
         * check runs after the put, so with a limit of 10 the eleventh connection makes the size
         * 11 and throws, while its handle and map entry stay until close. The remote address is
         * recorded against the id in the node environment, and ConnectionMonitor removes it when
         * the old-connection snapshot expires.
         */
        public ConnectionHandle getConnectionHandle() throws StreamBaseException {
            synchronized (lock) {
                if (connectionHandle == null) {
                    connectionHandle = server.getNode().getConnectionHandle(connectionId, basicAuth);
                    persistentConnections.put(connectionId, this);
                    if (maxPersistentConnections != -1 && (persistentConnections.size() > maxPersistentConnections)) {
                        logger.error("Maximum number of persistent connections exceeded: ({}). Disconnecting client: {}",
                                     maxPersistentConnections, getRemoteAddress());
                        throw new StreamBaseException(Msg.format("Maximum number of persistent connections exceeded: {0}", maxPersistentConnections));
                    }

                    server.getNode().getEnv().setConnectionIpAddr(connectionId, getRemoteAddress());

                    if (logger.isTraceEnabled()) {
                        logger.trace("Adding connection: {} size: {}", connectionId, persistentConnections.size());
                    }
                }
            }
            return connectionHandle;
        }

        /**
         * Runs under lock so concurrent subscribe paths start a single task; the future is kept so
         * close can wait for the task to end.
         */
        public void checkDequeuer() throws StreamBaseException {
            synchronized (lock) {
                if (dequeuer == null) {
                    dequeuer = new Dequeuer();
                    dequeuerFuture = server.getNode().getEnv().getExecutorService().submit(dequeuer);
                }
            }
        }

        @Override
        public void close(Status status) {
            // The public path waits for the dequeuer task to finish, unlike the call
            // Dequeuer.close makes.
            close(true, status);
        }

        /**
         * Bookkeeping runs in finally, so it happens even when the base close throws. The describe
         * snapshot is taken while the handle and dequeuer are still set, so it includes their
         * counts. Both fields are then cleared under lock, so among concurrent closes only one
         * gets non-null copies and closes them.
         */
        private void close(boolean getDequeuerFuture, Status status) {
            try {
                super.close(status);
            } finally {
                ConnectionHandle ch;
                Dequeuer d;
                synchronized (lock) {
                    if (connectionId != null && persistentConnections.containsKey(connectionId)) {
                        oldConnections.put(connectionId, new OldConnectionInfo(this, System.currentTimeMillis()));
                        persistentConnections.remove(connectionId);
                    }

                    if (logger.isTraceEnabled()) {
                        logger.trace("Removing connection: {} size: {}", connectionId, persistentConnections.size());
                    }
                    ch = connectionHandle;
                    connectionHandle = null;

                    d = dequeuer;
                    dequeuer = null;
                }

                // Waiting on the future happens outside lock because the dequeuer task's own final
                // close re-enters close and takes lock; holding it here would leave both threads
                // waiting on each other.
                try {
                    if (d != null) {
                        d.close(status);
                        if (getDequeuerFuture) {
                            try {
                                dequeuerFuture.get();
                            } catch (InterruptedException e) {
                                logger.debug(ErrorFormatter.format(e), e);
                            } catch (ExecutionException e) {
                                // An IOException cause is a normal disconnect and is logged at
                                // debug; a StreamBaseException cause is logged by itself at error,
                                // and any other cause is logged with its wrapper at error.
                                if (e.getCause() instanceof IOException) {
                                    logger.debug(ErrorFormatter.format(e), e);
                                } else if (e.getCause() instanceof StreamBaseException) {
                                    logger.error(ErrorFormatter.format(e.getCause()), e.getCause());
                                } else {
                                    logger.error(ErrorFormatter.format(e), e);
                                }
                            }
                        }
                    }
                } finally {
                    // In finally, so the connection handle is closed even if closing or waiting on
                    // the dequeuer throws.
                    if (ch != null) {
                        ch.close(status);
                    }
                }
            }
        }

        /**
         * Creates and registers the handle if needed and discards it, so the limit check and its
         * exception still apply.
         */
        public void createConnectionHandle() throws StreamBaseException {
            getConnectionHandle();
        }

        public int getClientType() {
            return clientType;
        }

        public void setClientType(int clientType) {
            this.clientType = clientType;
        }

        /**
         * Builds either an XML element with one tab-indented child per tag on its own line, or
         * plain text such as "id=a; peer=b". Values are appended through their toString without
         * escaping, so callers escape any value that needs it.
         */
        private class DescribeBuffer {
            private final boolean xml;
            private final StringBuilder buf = new StringBuilder();
            private final String name;
            private int tagCount = 0;

            DescribeBuffer(String name, boolean xml) {
                this.xml = xml;
                this.name = name;
                if (xml) {
                    buf.append("<").append(name).append(">");
                }
            }

            /**
             * In XML mode this must be the last call before toString, or the element is left
             * unclosed; in text mode it adds nothing.
             */
            void end() {
                if (xml) {
                    buf.append(Util.LINE_SEPARATOR);
                    buf.append("</").append(name).append(">");
                }
            }

            void addTag(String tagName, Object value) {
                if (xml) {
                    buf.append(Util.LINE_SEPARATOR);
                    buf.append("\t");
                    buf.append("<").append(tagName).append(">");
                    buf.append(value);
                    buf.append("</").append(tagName).append(">");
                } else {
                    // tagCount puts the separator only between pairs, so a single tag gives "id=a"
                    // with no trailing "; ".
                    if (tagCount > 0) {
                        buf.append("; ");
                    }
                    buf.append(tagName);
                    buf.append("=");
                    buf.append(value);
                }

                tagCount++;
            }

            @Override
            public String toString() {
                return buf.toString();
            }
        }

        /**
         * The dequeuer and connection handle are read once into locals so a concurrent close
         * cannot null them halfway through. The reported status is the worst of the connection's,
         * the dequeue handle's and the enqueue handle's. dequeuePackets and enqueueBufferSize
         * appear only when a connection handle exists, the latter only when streams were enqueued
         * and the handler reports a size other than -1.
         */
        public String describe(boolean xml) {
            final DescribeBuffer buf = new DescribeBuffer("connection", xml);
            buf.addTag("id", getConnectionId());
            buf.addTag("peer", getRemoteAddress());
            buf.addTag("local", getLocalAddress());

            long tuplesDequeued = 0;
            long dequeuePackets = 0;
            Status myStatus = getStatus();
            final Dequeuer deq = dequeuer;
            if (deq != null) {
                buf.addTag("memory", Util.bytesWithUnits(deq.dequeueHandle.getMemoryUsed(), false));
                buf.addTag("subscriptions", Util.join(",", deq.dequeueHandle.getSubscriptions()));

                tuplesDequeued = deq.dequeueHandle.getTuplesDequeued();
                dequeuePackets = deq.dequeueHandle.getDequeuePackets();
                if (deq.dequeueHandle.getStatus().isWorseThan(myStatus)) {
                    myStatus = deq.dequeueHandle.getStatus();
                }
            }
            buf.addTag("dequeued", tuplesDequeued);

            final ConnectionHandle connHandle = connectionHandle;
            if (connHandle != null) {
                buf.addTag("enqueued", connHandle.getTuplesEnqueued());
                buf.addTag("dequeuePackets", dequeuePackets);
                buf.addTag("enqueuePackets", connHandle.getEnqueuePackets());

                final Set<Path> enqueuedStreams = connHandle.getEnqueuedStreams();
                if (enqueuedStreams.size() > 0) {
                    buf.addTag("enqueuedStreams", Util.join(",", enqueuedStreams));
                    final NetServer.MessageHandler handler = getCurrentHandler();
                    final int handlerBufferSize = handler == null ? -1 : handler.getBufferSize();
                    if (handlerBufferSize != -1) {
                        buf.addTag("enqueueBufferSize", Util.bytesWithUnits(handlerBufferSize, false));
                    }
                }

                if (connHandle.getStatus().isWorseThan(myStatus)) {
                    myStatus = connHandle.getStatus();
                }
            }

            buf.addTag("protocolFamily", Protocol.idToName(getProtocolVersion()));
            // Status text is the only value escaped here, since it may contain characters that
            // would break the XML.
            buf.addTag("status", Xml.xmlEscape(myStatus.toString()));
            buf.end();

            return buf.toString();
        }

        public void setProtocolVersion(int protocolVersion) {
            this.protocolVersion = protocolVersion;
        }

        public void setBasicAuth(String[] basicAuth) {
            this.basicAuth = basicAuth;
        }
    }

    /**
     * Frozen record of a closed connection, kept in oldConnections until ConnectionMonitor finds
     * it older than the retention period.
     */
    private class OldConnectionInfo {
        final String describeText;
        final long disconnectTime;
        final ByteString connectionId;

        public OldConnectionInfo(SBHTTPConnection conn, long disconnectTime) {
            this.connectionId = conn.connectionId;
            this.describeText = conn.describe(true);
            this.disconnectTime = disconnectTime;
        }
    }

    /**
     * Filled only during construction by registerHandlers and read afterwards by
     * newProtocolHandler; keys are a method prefix followed by the decimal network version.
     */
    private final Map<String, Class<?>> protocolHandlers = new HashMap<String, Class<?>>();
    /**
     * Both maps are keyed by connection id and shared between connection threads, request handlers
     * and the ConnectionMonitor task, hence the concurrent map type.
     */
    private final ConcurrentHashMap<ByteString, OldConnectionInfo> oldConnections = new ConcurrentHashMap<ByteString, OldConnectionInfo>();
    private final ConcurrentHashMap<ByteString, SBHTTPConnection> persistentConnections = new ConcurrentHashMap<ByteString, SBHTTPConnection>();

    private final boolean quiet;
    private final ConnectionMonitor connectionMonitor;
    private final XmlRpcManager xmlrpcManager;

    public StreamBaseHTTPServer(StreamBaseServer server, InetSocketAddress serverAddress, ExecutorService executor,
                                NetServer.StateChangeListener listener, int maxPersistentConnections, boolean quiet)

    throws StreamBaseException {
        super(serverAddress, executor, listener);
        this.server = server;
        this.maxPersistentConnections = maxPersistentConnections;
        this.quiet = quiet;
        // Must exist before registerHandlers, which adds command handlers to it.
        xmlrpcManager = new XmlRpcManager(server, server.getNode().getEnv());
	    registerHandlers();
        connectionMonitor = new ConnectionMonitor();
        // Submitted last, after every field the monitor reads is set.
        server.getNode().getEnv().getExecutorService().submit(connectionMonitor);
    }

    private void addProtocolHandler(String type, VersionEnum protocol, Class<?> clazz) {
        // Appends the decimal network version to the type, so a request matches only when its
        // protocol header is exactly that decimal string.
        protocolHandlers.put(type + String.valueOf(protocol.getNetworkVersion()), clazz);
    }

    @Override
    protected void setupServerSocket() throws IOException, StreamBaseException {
        // Read from server/connection-backlog with a default of 32, and set before the base setup
        // so it applies to the socket being opened.
        setServerSocketBacklog(
            server.getNode().getEnv().getConfFile().getIntParameter(32, new String[] { "server", "connection-backlog" }));

        super.setupServerSocket();
        if (!quiet) {
            logger.info("{} Listening", server.getBaseMessage());
        }
    }

    @Override
    protected String getSecureCommunicationProfileName() throws StreamBaseException {
    	return new SecurityProperties(server.getNode().getEnv().getConfFile()).getSecureCommunicationProfileName();
    }

    @Override
    protected NetServer.MessageHandler newProtocolHandler(HttpRequestMessage request, ChannelBuffer buffer) throws StreamBaseException {
        // The header is used as given, not trimmed; the method is upper-cased, so "post" still
        // matches POST keys.
        final String clientProtocol = request.getHeader("protocol");
        final String requestMethod = request.getMethod().toUpperCase();

        if (Util.isEmpty(clientProtocol)) {
            throw new StreamBaseException(Msg.format("Unable to determine client protocol version"));
        }

        // Every key ends in String.valueOf of an int, so a successful lookup guarantees the
        // Integer.parseInt below succeeds.
        final Class<?> handlerClass = protocolHandlers.get(requestMethod + clientProtocol);
        if (handlerClass == null) {
            throw new StreamBaseException(Msg.format("Unable to find message handler for protocol {0}, method {1}", clientProtocol, requestMethod));
        }

        if (logger.isTraceEnabled()) {
            logger.info("new handler: protcol {}, method {}, handler {}", clientProtocol, requestMethod, handlerClass);
        }

        // Each registered handler class is built with this server, the request, the buffer and the
        // parsed version.
        return (NetServer.MessageHandler) Util.newInstanceForClass(handlerClass,
                                                         this,
                                                         request,
                                                         buffer,
                                                         Integer.parseInt(clientProtocol));
    }

    @Override
    protected NetServer.Connection newConnection(SelectionKey key) throws IOException {
        return new SBHTTPConnection(key);
    }

    /**
     * Arguments are handled in order and their output appended in that order: current lists live
     * connections, old lists snapshots, all lists both, and clearOld empties the snapshots.
     * ["old", "clearOld"] returns the snapshots and then drops them, while ["clearOld", "old"]
     * returns none; repeated arguments repeat their output.
     */
    public String listConnections(List<String> args) throws StreamBaseException {
        final StringBuilder result = new StringBuilder();

        if (args.size() == 0) {
            // An empty list means current; the list is replaced rather than modified, so the
            // caller's list is untouched.
            args = Arrays.asList(ListConnectionArgument.current.toString());
        }

        result.append("<connections>");

        for (String stringArg : args) {
            final ListConnectionArgument arg;
            try {
                arg = ListConnectionArgument.valueOf(stringArg);
            } catch (IllegalArgumentException e) {
                throw new StreamBaseException(Msg.format("Invalid listConnection argument: {0}", stringArg));
            }

            if (ListConnectionArgument.current.equals(arg) || ListConnectionArgument.all.equals(arg)) {
                for (SBHTTPConnection conn : persistentConnections.values()) {
                    result.append(conn.describe(true));
                }
            }

            if (ListConnectionArgument.old.equals(arg) || ListConnectionArgument.all.equals(arg)) {
                for (OldConnectionInfo oldConnection : oldConnections.values()) {
                    result.append(oldConnection.describeText);
                }
            }

            if (ListConnectionArgument.clearOld.equals(arg)) {
                oldConnections.clear();
            }
        }

        result.append("</connections>");

        return result.toString();
    }

    /**
     * An empty string means the id was not live; checkIdleClients relies on that to decide whether
     * to log. The close waits for any dequeuer task to finish.
     */
    public String killConnection(ByteString connectionId, String message) {
        SBHTTPConnection conn = persistentConnections.get(connectionId);
        if (conn != null) {
            conn.close(Status.warning(message));
            return server.getBaseMessage() + " id=" + connectionId + "; peer=" + conn.getRemoteAddress() + "; status=closed";
        } else {
            return "";
        }
    }

    /**
     * Only connections that already created their handle are in persistentConnections; an unknown
     * id raises an unchecked exception.
     */
    public void checkDequeueConnection(ByteString connectionId) throws StreamBaseException {
        SBHTTPConnection conn = persistentConnections.get(connectionId);
        if (conn == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Unable to find connection for handle: {}, available connections: {}", connectionId, persistentConnections.keySet());
            }
            throw new RuntimeException(Msg.format("Unable to find connection for handle: {0}", connectionId));
        }
        conn.checkDequeuer();
    }

    @Override
    public void close() {
        // done is set and notify issued while holding the monitor object's lock, as Object.notify
        // requires, so the monitor sees the flag when it wakes or on its next loop test.
        synchronized (connectionMonitor) {
            connectionMonitor.done = true;
            connectionMonitor.notify();
        }

        super.close();
    }

    /**
     * Defaults: both idle timeouts -1, which disables them because checkIdleClients needs a value
     * above 0; a check interval of 60000 ms; retention of 5 * 60000 = 300000 ms, where -1 keeps
     * snapshots forever.
     */
    private class ConnectionMonitor implements Runnable {
        final long idleEnqueueClientTimeoutMS = server.getNode().getEnv().getConfFile().getLongParameter(-1, new String[] { "server", "idle-enqueue-client-timeout-ms"} );
        final long idleDequeueClientTimeoutMS = server.getNode().getEnv().getConfFile().getLongParameter(-1, new String[] { "server", "idle-dequeue-client-timeout-ms"} );
        final long idleClientCheckIntervalMS = server.getNode().getEnv().getConfFile().getIntParameter(60000, new String[] { "server", "idle-client-check-interval-ms"} );
        final long oldConnectionRetention = server.getNode().getEnv().getConfFile().getIntParameter(5 * 60000, new String[] { "server", "old-connection-retention"} );

        volatile boolean done = false;

        ConnectionMonitor() throws StreamBaseException {
        }

        /**
         * Waits one interval before the first pass. Each pass catches Throwable so a single
         * failure is logged and the loop carries on until done is set.
         */
        public void run() {
            Util.wait(this, idleClientCheckIntervalMS);

            while (!done) {
                try {
                    final long currentTime = System.currentTimeMillis();
                    checkOldConnections(currentTime);
                    checkIdleClients(currentTime);
                } catch (Throwable t) {
                    final Throwable cause = DtmUtils.checkForTransactionException(t);
                    logger.error("Exception caught in idle client monitor", cause);
                }
                Util.wait(this, idleClientCheckIntervalMS);
            }

            logger.debug("IdleClientMonitor: exiting");
        }

        private void checkOldConnections(long currentTime) {
            Iterator<OldConnectionInfo> iter = oldConnections.values().iterator();
            while (iter.hasNext()) {
                OldConnectionInfo oldConn = iter.next();
                // With a retention of 300000 ms, a snapshot taken at time 1000 is removed on the
                // first pass after time 301000, along with the address recorded for that id.
                if (oldConnectionRetention != -1 && (oldConn.disconnectTime + oldConnectionRetention) < currentTime) {
                    server.getNode().getEnv().removeConnectionIpAddr(oldConn.connectionId);
                    iter.remove();
                }
            }
        }

        private void checkIdleClients(long currentTime) {
            if (idleEnqueueClientTimeoutMS > 0 || idleDequeueClientTimeoutMS > 0) {
                logger.trace("Running: IdleClientMonitor");

                // ConcurrentHashMap iterators tolerate killConnection removing entries during the
                // loop. Because the first isIdle call only sets a baseline, with a 60000 ms
                // interval and a 30000 ms timeout a silent client is killed on its second checked
                // pass at the earliest.
                for (SBHTTPConnection conn : persistentConnections.values()) {
                    if (conn.isIdle(currentTime, idleEnqueueClientTimeoutMS, idleDequeueClientTimeoutMS)) {
                        String result = killConnection(conn.getConnectionId(), "Connection killed because of idle timeout");
                        if (!Util.isEmpty(result)) {
                            logger.info("{}: because of idle timeout", result);
                        }
                    }
                }
            }
        }
    }

    public StreamBaseServer getServer() {
        return server;
    }

    public XmlRpcManager getRpcManager() {
        return xmlrpcManager;
    }

    public String[] processXmlRpcRequest(InetAddress remoteAddress, String clientProtocol,
			 String path, String connectionId, InputSource content,
			 String[] basicAuth) throws
			 StreamBaseException, XmlRpcException {
        return xmlrpcManager.process(remoteAddress, clientProtocol, path, connectionId, content, false, basicAuth);
    }

    /**
     * Current XML-RPC handlers are registered before the legacy ones, then the current and legacy
     * binary hello handlers.
     */
    private void registerHandlers() {
	registerCurrentXmlRpcHandlers();
	registerLegacyXmlRpcHandlers();
	registerCurrentBinaryHandlers();
	registerLegacyBinaryHandlers();
    }

    /**
     * Binary hello requests for two versions go to the current handler, and five older versions go
     * to a separate handler.
     */
    private void registerCurrentBinaryHandlers() {
	addProtocolHandler(X_SB, VersionEnum.RUGGLES, Current_XSBHelloNetHandler.class);
	addProtocolHandler(X_SB, VersionEnum.MASSAVE, Current_XSBHelloNetHandler.class);
    }

    private void registerLegacyBinaryHandlers() {
	addProtocolHandler(X_SB, VersionEnum.KENMORE, Roxbury_XSBHelloNetHandler.class);
	addProtocolHandler(X_SB, VersionEnum.FENWAY, Roxbury_XSBHelloNetHandler.class);
	addProtocolHandler(X_SB, VersionEnum.LONGWOOD, Roxbury_XSBHelloNetHandler.class);
	addProtocolHandler(X_SB, VersionEnum.BROOKLINE, Roxbury_XSBHelloNetHandler.class);
	addProtocolHandler(X_SB, VersionEnum.ROXBURY, Roxbury_XSBHelloNetHandler.class);
    }

    /**
     * Two POST versions use the current XML-RPC handler; the command handlers below are added
     * without a version.
     */
    private void registerCurrentXmlRpcHandlers() {
	// Register the current message handler
	addProtocolHandler(POST, VersionEnum.RUGGLES, Current_SBXMLRPCNetHandler.class);
	addProtocolHandler(POST, VersionEnum.MASSAVE, Current_SBXMLRPCNetHandler.class);

	// Register the current XmlRpcCommand handlers
	xmlrpcManager.addHandler(new ADD_CONTAINERHandler(server));
	xmlrpcManager.addHandler(new ADD_DEPLOYHandler(server));
	xmlrpcManager.addHandler(new CHECK_LICENSEHandler(server));
	xmlrpcManager.addHandler(new MANAGE_JDBC_CONNECTIONSHandler(server));
	xmlrpcManager.addHandler(new DESCRIBEHandler(server));
	xmlrpcManager.addHandler(new DRAINHandler(server));
	xmlrpcManager.addHandler(new ENQUEUEHandler(server));
	xmlrpcManager.addHandler(new NotImplementedAdminHandler(server, XmlRpcCommands.GET_DUMP));		// not implemented
	xmlrpcManager.addHandler(new GET_DYNAMIC_VARIABLESHandler(server));
	xmlrpcManager.addHandler(new FAST_FORWARD_TIMEHandler(server));
	xmlrpcManager.addHandler(new GET_TARGET_TIMEHandler(server));
  xmlrpcManager.addHandler(new GET_EVAL_CACHE_CONTENTHandler(server));
  xmlrpcManager.addHandler(new CLEAR_EVAL_CACHEHandler(server));
  xmlrpcManager.addHandler(new GET_MAPPER_CACHE_CONTENTHandler(server));
	xmlrpcManager.addHandler(new GET_LEADERSHIP_STATUSHandler(server));
	xmlrpcManager.addHandler(new GET_OPERATOR_PROPERTIESHandler(server));
	xmlrpcManager.addHandler(new GET_OPERATOR_PROPERTYHandler(server));
	xmlrpcManager.addHandler(new GET_STREAM_PROPERTIESHandler(server));
	xmlrpcManager.addHandler(new GET_STREAM_PROPERTIES_BY_HASHHandler(server));
	xmlrpcManager.addHandler(new GET_SCHEMA_BY_HASHHandler(server));
	xmlrpcManager.addHandler(new GET_SCHEMA_BY_NAMEHandler(server));
	xmlrpcManager.addHandler(new INTERNAL_COMMANDHandler(server));
	xmlrpcManager.addHandler(new KILL_CONNECTIONSHandler(server));
	xmlrpcManager.addHandler(new LIST_CONNECTIONSHandler(server));
	xmlrpcManager.addHandler(new LIST_ENTITIESHandler(server));
	xmlrpcManager.addHandler(new MODIFY_APPLICATIONHandler(server));
  xmlrpcManager.addHandler(new MODIFY_CONTAINERHandler(server));
	xmlrpcManager.addHandler(new OPERATOR_STATUSHandler(server));
	
	// When the compiler property disables remote table access, the table-reading command is never
	// registered.
	if (!CompilerProperties.getInstance().SBD.DISABLE_REMOTE_TABLE_ACCESS) {
	    xmlrpcManager.addHandler(new READ_TABLEHandler(server));
	}
  xmlrpcManager.addHandler(new REMOVE_CONTAINERHandler(server));
  xmlrpcManager.addHandler(new GET_CONTAINER_TYPEHandler(server));
	xmlrpcManager.addHandler(new RESUMEHandler(server));
	xmlrpcManager.addHandler(new RESUME_OPERATORSHandler(server));
	xmlrpcManager.addHandler(new RESTART_OPERATORSHandler(server));
  xmlrpcManager.addHandler(new RESTART_CONTAINERHandler(server));
	xmlrpcManager.addHandler(new SET_DYNAMIC_VARIABLEHandler(server));
  xmlrpcManager.addHandler(new SET_LEADERSHIP_STATUSHandler(server));
	xmlrpcManager.addHandler(new SET_RUNTIME_PARAMHandler(server));
	xmlrpcManager.addHandler(new SET_OPERATOR_PROPERTYHandler(server));
	xmlrpcManager.addHandler(new SHUTDOWNHandler(server, XmlRpcCommands.SHUTDOWN));
	xmlrpcManager.addHandler(new SHUTDOWN_OPERATORSHandler(server));
	xmlrpcManager.addHandler(new STATUSHandler(server));
	xmlrpcManager.addHandler(new SUBSCRIBEHandler(server));
	xmlrpcManager.addHandler(new SUSPENDHandler(server));
	xmlrpcManager.addHandler(new SUSPEND_OPERATORSHandler(server));
	xmlrpcManager.addHandler(new NotImplementedAdminHandler(server, XmlRpcCommands.TAKE_EXCEPTION));		// not implemented
	xmlrpcManager.addHandler(new TYPECHECKHandler(server));
	xmlrpcManager.addHandler(new UNSUBSCRIBEHandler(server));
	xmlrpcManager.addHandler(new GET_NAMES_FOR_CONTAINERHandler(server));
    }

    private void registerLegacyXmlRpcHandlers() {
	// Register old HTTP message handlers
	for (VersionEnum version : EnumSet.range(VersionEnum.KENMORE,
						 VersionEnum.ROXBURY)) {
	    addProtocolHandler(POST, version, Current_SBXMLRPCNetHandler.class);
	}

	// Register the legacy XmlRpcCommand handlers
	for (VersionEnum version : EnumSet.range(VersionEnum.KENMORE,
						 VersionEnum.ROXBURY)) {
	    // Each version in the range gets its own LIST_CONNECTIONS handler, wrapped in a mutator
	    // around a fresh current handler.
	    xmlrpcManager.addHandler(version, new LIST_CONNECTIONS_MutatorAdminHandler(server, new LIST_CONNECTIONSHandler(server)), true);
	}
    }

    /**
     * Checks live connections first, then stored snapshots, and returns null when the id is in
     * neither map.
     */
    public String describeConnection(ByteString connectionId) {
        final SBHTTPConnection conn = persistentConnections.get(connectionId);
        if (conn == null) {
            final OldConnectionInfo oldConn = oldConnections.get(connectionId);
            return oldConn == null ? null : oldConn.describeText;
        }

        return conn.describe(true);
    }
}
