package com.melnodor.sb.sbd.net;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.ClientProperties;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Status;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A server based on Java's SocketChannel and Executor stack, including SSL capabilities.
 * The main acceptor loop accepts incoming connections on a ServerSocketChannel, creates a
 * Connection for each, and submits a Connection to the executor once it becomes readable.
 */
public abstract class NetServer implements Callable<Throwable> {
    
    /**
     * getEnclosingClass of this anonymous class is NetServer, so the logger is named after
     * NetServer without naming the class here.
     */
    private static final Logger  logger = LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());
    
    private final InetSocketAddress                   serverAddress;
    private final ExecutorService                     executor;
    /**
     * Used as a concurrent set: each Connection maps to itself.
     */
    private final ConcurrentHashMap<Connection, Connection> connections = new ConcurrentHashMap<Connection, Connection>();
    private final Object                              lock        = new Object();
    private ServerSocketChannel                       serverSocket;
    private int                                       serverSocketBacklog = CompilerProperties.getInstance().HTTP_SERVER.SERVER_SOCKET_BACKLOG;
    private SelectorCache.Selector                    mainSelector;
    private SelectorCache                             selectorCache = new SelectorCache();
    /**
     * volatile because done() may run on any thread while the acceptor and writer loops poll it.
     */
    private volatile boolean                          done        = false;
    private boolean                                   closed      = false;
    private StateChangeListener                       stateChangeListener;

    /**
     * Stays null unless a non-empty profile name is given; null means connections are plaintext.
     */
    private SSLContext                                sslContext  = null;

    /**
     * A Connection is an incoming SocketChannel connection Typically, subclass
     * implementation is assigned to execute in their own threads.
     * 
     */
    public abstract class Connection implements Callable<Throwable> {
        private final SocketChannel     channel;
        private final SocketAddress     remoteAddress;
        private final SocketAddress     localAddress;
        private final Object            lock        = new Object();
        private boolean                 closed      = false;
        private Status                  status      = Status.OK;
        private SSLByteChannel          sslChannel     = null;

        protected Connection(final SelectionKey acceptorKey) throws IOException {
            this.channel = ((ServerSocketChannel) acceptorKey.channel()).accept();
            this.channel.configureBlocking(false);
            // Cache as the socket may be closed before calling getRemoteSocketAddress
            this.remoteAddress = channel.socket().getRemoteSocketAddress();
            this.localAddress = channel.socket().getLocalSocketAddress();
            // Holding the map's monitor here pairs with NetServer.close(), which sets done before
            // taking the same monitor. A connection either lands in the snapshot close() takes, or
            // sees done and closes itself with OK without being registered.
            synchronized (connections) {
                if (isDone()) {
                    close(Status.OK);
                    return;
                }
                connections.put(this, this);
            }
            if (ClientProperties.TCP_NODELAY) {
                logger.debug("Disabling Nagle for connection to {}", remoteAddress);
                this.channel.socket().setTcpNoDelay(true);
            }
        }

        public SocketChannel channel() {
            return this.channel;
        }

        /**
         * Only the first call has effect; its status is the one getStatus() reports afterwards.
         * With SSL set up, the close goes through the SSL channel instead of the raw socket.
         */
        public void close(final Status status) {
            synchronized (lock) {
                if (!closed) {
                    this.status = status;
                    if (this.sslChannel == null) {
                        Util.close(this.channel);
                    } else {
                        sslClose();
                    }
                    this.closed = true;
                    logger.trace("Close called: {}", this.remoteAddress);
                    connections.remove(this);
                }
            }
        }

        /** Call() is implemented in subclass implementation */
        @Override
        public abstract Throwable call() throws Exception;

        public SocketAddress getRemoteAddress() {
            return this.remoteAddress;
        }
        
        public SocketAddress getLocalAddress() {
            return this.localAddress;
        }

        public Status getStatus() {
            return status;
        }

        @Override
        public String toString() {
            return this.remoteAddress.toString();
        }
        
        public void writeFully(final String content) throws IOException {
            // getBytes() uses the platform default charset.
            final ByteBuffer writeBuf = ByteBuffer.wrap(content.getBytes());
            writeFully(writeBuf);
        }
        
       /**
        * Tries one non-blocking write first and only borrows a cached selector if bytes remain. If
        * the server is done, this returns with bytes still unsent and no exception.
        */
       public void writeFully(final ByteBuffer writeBuf) throws IOException {
            if (isDone() || !writeBuf.hasRemaining()) {
                return;
            }
            int bytesWritten = getWritableByteChannel().write(writeBuf);
            
            if ( logger.isTraceEnabled()) {
                logger.trace("Wrote: {} bytes", bytesWritten);
            }
            
            if (writeBuf.hasRemaining()) {
                final SelectorCache.Selector selector = NetServer.this.selectorCache().get();
                try {
                    writeFully(writeBuf, selector);
                }
                finally {
                    selector.release();
                }
            }
        }
       
       
       protected void writeFully(final ByteBuffer writeBuf, final SelectorCache.Selector selector)
               throws ClosedChannelException, IOException {
           writeFully(writeBuf, selector, false);
       }

        
       /**
        * Selects for writability and writes until the buffer is drained or the server is done.
        * dataReadyForNetwork indicates that the buffer already holds bytes to be written to the
        * socket as-is, bypassing the SSL channel.
        */
        private void writeFully(final ByteBuffer writeBuf, final SelectorCache.Selector selector, final boolean dataReadyForNetwork)
                throws ClosedChannelException, IOException {
            // The channel is non-blocking, so a write can take fewer bytes, even none; waiting for
            // OP_WRITE avoids spinning on it.
            selector.register(channel(), SelectionKey.OP_WRITE);

            // Fall out of this loop if there is no work or no pending work
            while (writeBuf.hasRemaining() && !isDone()) {
                // The timeout bounds how long a stalled write waits before isDone is checked
                // again.
                final int numKeys = selector.select(CompilerProperties.getInstance().HTTP_SERVER.WRITE_SELECT_TIMEOUT);
                if (numKeys <= 0) {
                    // loop back around
                    continue;
                }

                final Set<SelectionKey> selectedKeys = selector.selectedKeys();
                if ( logger.isTraceEnabled()) {
                    logger.trace("Connection writer loop keys selected: {}", selectedKeys.size());
                }
                // A CancelledKeyException from isValid, isWritable or the write is caught per key,
                // so one cancelled key does not end the loop.
                for (SelectionKey k : selectedKeys) {
                    // The channel may get closed between isValid and isWritable;
                    // catching the CancelledKeyException lets the loop recover.
                    try {
                        if (k.isValid() && k.isWritable()) {
                            final int bytesWritten = getWritableByteChannel(k, dataReadyForNetwork).write(writeBuf);
                            if ( logger.isTraceEnabled()) {
                                logger.trace("In select loop wrote: {} bytes", bytesWritten);
                            }
                        }
                      }
                    catch (CancelledKeyException ck) {
                        logger.warn("Key already cancelled", ck);
                    }
                }
                // Clears the selected set so a key that stays writable is reported again by the
                // next select instead of being stuck in the set.
                selectedKeys.clear();
            }
        }
        
       /**
        * Allow client to control writing of the Byte buffer. Allows control over encoding around writes
        * @param writeBuf ByteBuffer to write
        * 
        * @throws IOException
        * @throws ClosedChannelException
        */
       void writeFullyAsIs(final ByteBuffer writeBuf) throws IOException, ClosedChannelException  {
            logger.trace("writeFullyToChannel {}", writeBuf);
            int bytesWritten = channel().write(writeBuf);
            if (logger.isTraceEnabled()) {
                logger.trace("Wrote: {} bytes", bytesWritten);
            }
            if (writeBuf.hasRemaining()) {
                logger.trace("writeFullyAsIs bytes remaining {}", writeBuf);
                final SelectorCache.Selector selector = NetServer.this.selectorCache().get();
                try {
                    // indicate to writeFully that possibily encoded data is OK to write
                    // so the right write method gets chosen. Ugly
                    writeFully(writeBuf, selector, true);
                }
                finally {
                    selector.release();
                }
            }
        }

        // SSL code
        private void sslInit(final SSLContext sslContext) throws SSLException {
            assert sslContext != null;
            this.sslChannel = SSLByteChannel.getInstance(this, sslContext);
            logger.trace("Created SSLReadableByteChannel instance for new connection");
        }

        private void sslClose() {
            try {
                this.sslChannel.close();
            } catch (ClosedChannelException e) {
                // already closed
            } catch (IOException e) {
                logger.debug("got exception on close", e);
            }
        }

        protected final ReadableByteChannel getReadableByteChannel() {
            return this.sslChannel == null ? this.channel : this.sslChannel;
        }

        /**
         * Reads go through the SSL channel when one exists, so callers get decrypted bytes.
         */
        protected final ReadableByteChannel getReadableByteChannel(SelectionKey key) {
            ReadableByteChannel readableChannel;
            if (this.sslChannel == null) {
                readableChannel = (ReadableByteChannel) key.channel();
            } else {
                assert channel() == key.channel() : "call() channel mismatch";
                readableChannel = this.sslChannel;
            }
            return readableChannel;
        }

        protected final WritableByteChannel getWritableByteChannel() {
            return this.sslChannel == null ? this.channel : this.sslChannel;
        }

        /**
         * XXXX ISSUE avoid passing in special flag encode/encrypted to choose write channel
         * @param key SelectionKey
         * @param dataReadyForNetwork boolean to indicate that data is ready to be written to the network as-is
         * @return the right writeable channel
         */
        protected final WritableByteChannel getWritableByteChannel(final SelectionKey key, final boolean dataReadyForNetwork) {
            WritableByteChannel writableChannel;
            // dataReadyForNetwork wins over SSL: the bytes go to the socket unchanged.
            if (this.sslChannel == null || dataReadyForNetwork) {
                writableChannel = (WritableByteChannel) key.channel();
            } else { 
                assert channel() == key.channel() : "call() channel mismatch";
                writableChannel = this.sslChannel;
            }
            return writableChannel;
        }

        /**
         * Does the SSLReadableChannel need more data? a utility method for subclasses to query
         * if they need to read more data or if there is data in the SSLReadableChannel's internal
         * buffers that needs to be processed
         * 
         * @return boolean indicating if there is data ready to consume
         */
        protected final boolean haveData() {
            // Always false without SSL: the plain channel has no internal buffer to drain.
            return sslChannel != null ? sslChannel.haveData() : false;
        }

    }

    public interface MessageHandler {
        int read(ReadableByteChannel channel) throws IOException;

        String getName();

        boolean needMoreData();

        MessageHandler process(Connection conn) throws IOException, StreamBaseException;

        void shrink();

        int     getBufferSize();
    }

    /**
     * callback for when a connection server socket is setup and is ready to process connection</br>
     * callback for when the server socket is shutting down.
     */
    public interface StateChangeListener {
        public void socketIsSetUp(final NetServer acceptor);
        public void serverIsClosed(final NetServer acceptor);
    }

    public NetServer(final InetSocketAddress serverAddress, 
                     final ExecutorService executor,
                     final StateChangeListener changeListener) {
        this.serverAddress = serverAddress;
        this.executor = executor;
        this.stateChangeListener = changeListener;
    }
    
    /**
     * Called in call() to get SSL metadata.
     * @throws StreamBaseException 
     */
    protected String getSecureCommunicationProfileName() throws StreamBaseException  {
        return null;
    }
    
    /**
     * Requests that this NetServer shut down its acceptor loop
     */
    public void done() {
        done = true;
    }

    public boolean isDone() {
        return done;
    }

    public SocketAddress getServerAddress() {
        return this.serverAddress;
    }

    /** A new connection is connection made to the serverSocket */
    protected abstract Connection newConnection(final SelectionKey acceptorKey) throws IOException;

    /**
     * Setup failures come back as the returned Throwable instead of being thrown. null means the
     * loop ended normally after done().
     */
    @Override
    public Throwable call() throws Exception {
        try {
            setupSSLContext(getSecureCommunicationProfileName());
        } 
        catch (Exception e) {
            logger.debug("Unable to setup the server's SSL context", e);
            return new StreamBaseException(
                    Msg.format("Unable to set up server on port {0,number,0} due to an SSL initialization error",
                            this.serverAddress.getPort()), 
                      e);
        }
        
        try {
            setupServerSocket();
        }
        catch (IOException e) {
            logger.debug("Unable to setup server socket", e);
            return new StreamBaseException(
                                      Msg.format("Unable to set up server on port {0,number,0}",
                                                 this.serverAddress.getPort()), 
                                      e);
        }
        logger.trace("Main acceptor loop: select");
        while (!isDone()) {
            // Fall out of this loop if there is no work or no pending work
            try {
                // The timeout bounds how long a done() request waits before this loop notices it.
                final int numKeys = mainSelector.select(CompilerProperties.getInstance().HTTP_SERVER.MAIN_SELECTOR_TIMEOUT);
                if (numKeys <= 0) {
                    // loop back around
                    continue;
                }

                Set<SelectionKey> keys = mainSelector.selectedKeys();
                if (logger.isTraceEnabled()) {
                    logger.trace("Main acceptor loop keys selected: {} total: {}", keys.size(), mainSelector.totalKeys());
                }
                Iterator<SelectionKey> it = keys.iterator();

                while (!isDone() && it.hasNext()) {
                    SelectionKey key = it.next();
                    // The selector never removes keys from its selected set itself; without this
                    // remove, a handled key would be seen again on the next pass.
                    it.remove();
                    if (!key.isValid())
                        continue;

                    try {
                        if (key.isAcceptable()) {
                            // With SSL, the SSL channel is created on the acceptor thread before
                            // the channel is registered for reads, so the first read already goes
                            // through it.
                            final Connection conn = newConnection(key);
                            if (sslContext != null) {
                                // TODO Process SSL handshake in executor to prevent
                                // non-SSL connections from blocking reads for SSL connections.
                                conn.sslInit(sslContext);
                            }
                            if (logger.isTraceEnabled()) {
                                logger.trace("new Connection:{}", conn.channel.socket().getRemoteSocketAddress());
                            }
                            // Wait for the connection to become readable before handing it to the executor
                            mainSelector.register(conn.channel(), SelectionKey.OP_READ, conn);
                            continue;
                        }
                
                        if (key.isReadable()) {
                            final Connection conn =  (Connection) key.attachment();
                            if (logger.isTraceEnabled()) {
                                logger.trace("Readable/Writable Connection: {}", conn);
                            }
                            // The key is cancelled before submitting, so later selects on this
                            // selector do not hand the same connection to a second worker while
                            // the first is still running it.
                            mainSelector.cancel(key);
                            executor.submit(conn);
                            continue;
                        }
                    }
                    catch (CancelledKeyException e) {
                        logger.debug(e.getMessage(), e);
                    }
                }
            }
            catch (Exception e) {
                logger.warn("Main acceptor has exception: {}", ErrorFormatter.format(e));
                logger.debug("Main acceptor has exception", e);
            }
        }
        logger.trace("Acceptor is done");
        return null;
    }

    /**
     * Idempotent under lock. done() is set first so racing Connection constructors see it.
     * Connections are copied and cleared under the map's monitor but closed outside it, each with
     * SHUTDOWN.
     */
    public void close() {
        synchronized (lock) {
            if (!closed) {
                closed = true;
                logger.trace("Acceptor closed");
                done();
                List<Connection> tmp = new ArrayList<Connection>();
                synchronized (connections) {
                    tmp.addAll(connections.values());
                    connections.clear();
                }

                for (Connection c : tmp) {
                    c.close(Status.SHUTDOWN);
                }
                
                if (mainSelector != null)
                    mainSelector.release();
                
                Util.close(this.serverSocket);
                selectorCache.close();
            }
        }
        
        // Runs outside the lock and on every call, so a repeated close() notifies the listener
        // again.
        if (stateChangeListener != null) {
            this.stateChangeListener.serverIsClosed(this);
        }
    }

    public SelectorCache selectorCache() {
        return this.selectorCache;
    }


    /**
     * Binds, then switches to non-blocking before registering for accepts, since a selector only
     * takes non-blocking channels. The listener hears of the socket only once it is registered.
     * ReuseAddress is logged, not changed.
     */
    protected void setupServerSocket() throws IOException, StreamBaseException {
        this.serverSocket = ServerSocketChannel.open();
        logger.trace("setupServerSocket: ReuseAddress is {}", serverSocket.socket().getReuseAddress());
        this.serverSocket.socket().bind(this.serverAddress, this.serverSocketBacklog);
        this.serverSocket.configureBlocking(false);
        this.mainSelector = selectorCache.get();
        this.mainSelector.register(this.serverSocket, SelectionKey.OP_ACCEPT);
        if (stateChangeListener != null) {
            this.stateChangeListener.socketIsSetUp(this);
        }
    }
    
    protected int getServerSocketBacklog() {
        return this.serverSocketBacklog;
    }
    
    /**
     * Takes effect only if called before setupServerSocket binds the socket.
     */
    protected void setServerSocketBacklog(int socketBacklog) {
        this.serverSocketBacklog  = socketBacklog;
    }

    /**
     * Set up the SSLContext for it this is an SSLServer
     * 
     * @throws Exception An exception indicates the server will not be able to receive SSL traffic.
     *                   It is up to the caller to decide if this is fatal or not.
     */
    private void setupSSLContext (final String secureCommunicationProfileName) throws Exception {
        // A null or empty profile name leaves sslContext null, so the server serves plain TCP.
        if ((secureCommunicationProfileName != null) && (secureCommunicationProfileName.length() != 0)) {
            sslContext = SSLByteChannel.getSSLContext(secureCommunicationProfileName);
        }
    }
    
    protected SelectorCache.Selector  mainSelector() {
        return this.mainSelector;
    }

}
