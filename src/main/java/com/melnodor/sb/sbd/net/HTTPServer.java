/*
 * Serves HTTP over non-blocking channels. Each connection begins with a header handler that
 * buffers bytes until the ENDOFHEADER sequence arrives. It then parses the request line, query
 * parameters and header fields into an HttpRequestMessage and passes that message, with the same
 * buffer, to the subclass handler from newProtocolHandler. HTTPConnection.call drives the
 * handlers: it first drains available data, then waits on a borrowed per-thread selector until a
 * read timeout, and finally re-registers the channel with the main selector. A null currentHandler
 * means the connection is finished; close sets it to null and wakes the borrowed selector so a
 * waiting thread leaves its loop.
 */
package com.melnodor.sb.sbd.net;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Status;
import com.melnodor.sb.util.Util;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HTTPServer extends NetServer
{
    private static final Logger logger = LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());

    public HTTPServer(InetSocketAddress serverAddress, ExecutorService executor, StateChangeListener listener) {
        super(serverAddress, executor, listener);
    }

    private class HTTPHeaderHandler implements MessageHandler
    {
        /**
         * Stays -1 until the end of the header is found; after that the header is never scanned
         * again.
         */
        private int headerLength = -1;
        private HttpRequestMessage request;
        /**
         * The unread part of this buffer is passed to the next protocol handler, so request body
         * bytes already read are not lost.
         */
        private final ChannelBuffer buffer = new ChannelBuffer();

         @Override
         public String getName()
         {
             return "HTTPHeader";
         }

         @Override
         public boolean needMoreData() {
             // Once the header end is known, no further data is requested, even after bytes have
             // been consumed from the buffer.
             if (headerLength != -1) return false;
             int endOfHeader = findEndOfHeader(buffer);
             if (endOfHeader != -1) {
                 // endofheader is the last byte of the header not
                 // 1 after (same as buffer.limit)
                 headerLength = endOfHeader + 1;
                 if (logger.isTraceEnabled()) logger.trace("found end of header at: {}: buf: {}",
                                                        headerLength,
                                                        buffer);
                 return false;
             } else {
                 if (logger.isTraceEnabled()) logger.trace("Didnt find end of header: buf: {}", buffer);
                 return true;
             }
         }

        private int findEndOfHeader(ChannelBuffer buf) {
            int headerpos = 0;
            // Scans from index 0 up to the limit, so each call rescans every buffered byte, not
            // only the newly read ones.
            for (int i = 0; i < buf.limit(); i++) {
                byte b = buf.get(i);
                if (logger.isTraceEnabled()) logger.trace("{}: b: {}: char {} header: {} headerpos: {}",
                                                          i, b, (char)b, HttpResponseMessage.ENDOFHEADER[headerpos], headerpos);
                // Counts consecutive matches with ENDOFHEADER; a mismatching byte resets the count
                // to 0.
                headerpos = b == HttpResponseMessage.ENDOFHEADER[headerpos] ? headerpos + 1 : 0;
                // Returns the index of the last byte of the sequence. If the final byte matches at
                // index 57, headerLength becomes 58.
                if (headerpos >= HttpResponseMessage.ENDOFHEADER.length) return i;
            }
            return -1;
        }

        @Override
         public MessageHandler process(Connection connection) throws IOException,
                                                                     StreamBaseException {
             // Parsing consumes the header lines from the buffer's read position, so the next
             // handler starts at the first byte after the blank line.
             createHeader();
             return newProtocolHandler(request, buffer);
         }

         private void createHeader() throws IOException
         {
             request = new HttpRequestMessage();

             String line = readLine(buffer);

             // The request line is split on spaces into method, target and protocol. A line with
             // fewer tokens fails in nextToken.
             StringTokenizer http = new StringTokenizer(line, " ");
             request.setMethod(http.nextToken());
             String get = http.nextToken();
             int index = get.indexOf('?');

             // Only a '?' after the first character splits off a query string; a target starting
             // with '?' is kept whole as the path.
             if (index > 0)
             {
                 request.setPath( get.substring(0, index ) );
                 parseParameters(request, get.substring( index + 1 ));
             }
             else
                request.setPath( get );
             request.setProtocol( http.nextToken() );

             line = readLine(buffer);

             int lines = 0;

             // Header lines end at the first empty line. Lines without a colon are dropped, names
             // are lower-cased and values trimmed.
             while (line != null && line.length() != 0) {
                 int colon = line.indexOf(":");
                 if (colon > -1) {
                     String name = line.substring(0, colon).toLowerCase();
                     String value = line.substring(colon + 1).trim();
                     request.addHeader(name, value);
                 }

                 line = readLine(buffer);

                 lines++;
             }
         }

         // Reads one CRLF-terminated line; a lone CR is kept as part of the line.
         private String readLine(ChannelBuffer buf)
             throws IOException
         {
             StringBuilder lineBuffer = new StringBuilder();
             for (;;)
             {
                 // Runs out of input by throwing EOFException from nextByte, never by returning
                 // null.
                 byte current = nextByte(buf);
                 if (current == 13) //carriage return
                 {
                     byte next = nextByte(buf);
                     if (next == 10) //newline
                     {
                         String retString = lineBuffer.toString();
                         lineBuffer.setLength( 0 );
                         return retString;
                     } else if (next > -1) {
                         lineBuffer.append((char)current);
                         lineBuffer.append((char)next);
                     }
                 } else if (current > -1)  {
                    lineBuffer.append((char)current);
                 }
             }
         } //readLine()

         private byte nextByte(ChannelBuffer buf) throws EOFException {
             if (buf.hasRemaining()) {
                 return buf.get();
             }
             throw new EOFException();
         } //nextByte()

         private void parseParameters(HttpRequestMessage requestMessage, String params) throws UnsupportedEncodingException
         {
             if (!Util.isEmpty(params))
             {
                 StringTokenizer amp = new StringTokenizer( params, "&" );

                 while ( amp.hasMoreTokens() )
                 {
                     // Each name=value pair is split at '='. The name is kept as is, only the
                     // value is URL-decoded as UTF-8, and a pair with no value maps to an empty
                     // string.
                     StringTokenizer equ = new StringTokenizer( amp.nextToken(), "=" );

                     String key   = equ.nextToken();
                     String value = "";

                     if ( equ.hasMoreTokens() )
                         value = URLDecoder.decode(equ.nextToken(), "UTF-8");

                     requestMessage.addParameter(key, value);
                 }
             }
          } //parseParameters()

        /** @see com.melnodor.sb.sbd.net.NetServer.MessageHandler#read(java.nio.channels.ReadableByteChannel)
         */
        public int read(ReadableByteChannel channel) throws IOException {
            // Appends channel data after any bytes already buffered; see ChannelBuffer.readFrom.
            return buffer.readFrom(channel);
         }

        /** @see com.melnodor.sb.sbd.net.NetServer.MessageHandler#shrink()
         */
        public void shrink() { buffer.shrink(); }

        public int getBufferSize()
        {
            return -1;
        }
     }

    protected abstract MessageHandler newProtocolHandler(HttpRequestMessage request, ChannelBuffer buffer) throws StreamBaseException;

    protected abstract class HTTPConnection extends Connection
    {
        /**
         * Every connection starts by parsing a header; each process call returns the next handler,
         * or null when the connection is done.
         */
        private MessageHandler currentHandler = new HTTPHeaderHandler();
        private SelectorCache.Selector selector = null;
        /**
         * Guards selector so close, possibly called from another thread, can wake it without
         * racing the acquire and release below.
         */
        private Object lock = new Object();
        protected HTTPConnection(SelectionKey acceptorKey) throws IOException {
            super(acceptorKey);
        }
        @Override
        public Throwable call() throws Exception {
            // Holding the connection's monitor means only one thread at a time drives this
            // connection's handlers.
            synchronized (this) {
                try {
                    // First drains whatever data is available on the channel; see mainLoop for
                    // when this stops.
                    mainLoop(getReadableByteChannel());
                } catch (EOFException t) {
                    handleMainLoopException(t, Status.CLOSED);
                    return t;
                } catch (ClosedChannelException t) {
                    handleMainLoopException(t, Status.CLOSED);
                    return t;
                } catch (SSLException t) {
                    handleMainLoopException(t, Status.CLOSED);
                    return t;
                } catch (Throwable t) {
                    logger.warn("Connection {}: {}", getRemoteAddress(),  ErrorFormatter.format(t));
                    handleMainLoopException(t, Status.error(t));
                    return t;
                } finally {
                    // A handler chain that ended normally closes the connection here, before any
                    // selector is borrowed.
                    if (currentHandler == null) close(Status.CLOSED);
                }
                // Threaded selector
                if (currentHandler != null) {
                    logger.trace("Entering select loop");
                    synchronized(lock) {
                        // Borrows a selector from the cache; it is always released in the finally
                        // below.
                        selector = selectorCache().get();
                    }
                    try {
                        selector.register(channel(), SelectionKey.OP_READ);
                        // thread-per-client loop
                        while (currentHandler != null && !isDone()) {
                            // Waits up to the configured timeout; close wakes the selector early
                            // so the loop can see the null handler.
                            int numKeys = selector.select(CompilerProperties.getInstance().HTTP_SERVER.THREADED_SELECTOR_READ_TIMEOUT);
                            // Timed out.
                            if (numKeys == 0) {
                                if (logger.isTraceEnabled()) logger.trace("ReadSelector returns: Numkeys {}: total keys: {}",
                                                                          numKeys,
                                                                          selector.totalKeys());
                                // A timeout ends the thread-per-client phase, and the connection
                                // moves to the main selector below.
                                break;
                            }
                            Set<SelectionKey> selectedKeys = selector.selectedKeys();
                            if (logger.isTraceEnabled()) logger.trace("Connection acceptor loop keys selected: {}", selectedKeys.size());
                            // There should only be one key for our channel
                            for (SelectionKey key : selectedKeys) {
                                // Handle reads
                                if (key.isValid() && key.isReadable()) {
                                    // key.channel() == channel.
                                    mainLoop(getReadableByteChannel(key));
                                }
                            }
                            // Selected keys must be cleared by hand, or the same key would be seen
                            // as ready again on the next pass.
                            selectedKeys.clear();
                        }
                    } catch (EOFException t) {
                        handleMainLoopException(t, Status.CLOSED);
                        return t;
                    } catch (ClosedChannelException t) {
                        handleMainLoopException(t, Status.CLOSED);
                        return t;
                    } catch (SSLException t) {
                        handleMainLoopException(t, Status.CLOSED);
                        return t;
                    } catch (Throwable t) {
                        logger.warn("Connection {}: {}", getRemoteAddress(),  ErrorFormatter.format(t));
                        handleMainLoopException(t, Status.error(t));
                        return t;
                    } finally {
                        synchronized(lock) {
                            selector.release();
                            // Nulling the field under the lock stops close from waking a selector
                            // that has already been released.
                            selector = null;
                        }
                        if (currentHandler == null)close(Status.CLOSED);
                    }
                }
                // NIO mode
                if (currentHandler != null) {
                    try {
                        // Optionally shrinks the idle handler's buffer before handing the
                        // connection to the main selector.
                        if (CompilerProperties.getInstance().HTTP_SERVER.SHRINK_ON_REREGISTER) {
                            currentHandler.shrink();
                        }
                        if (logger.isTraceEnabled()) logger.trace("Registering with the main selector");
                        // Registers this connection as the key attachment, so the main selector's
                        // dispatcher can find it when more data arrives.
                        mainSelector().register(channel(), SelectionKey.OP_READ, this);
                    } catch (Throwable t)
                    {
                        if (!(t instanceof IOException)) logger.warn("Connection {}: {}", getRemoteAddress(),  ErrorFormatter.format(t));
                        handleMainLoopException(t, Status.error(t));
                        return t;
                    }
                }
                return null;
            } // synchronized(this)
        }

        private void handleMainLoopException(Throwable t, Status status) {
            if (Msg.debug()){
                // The peer address is looked up only when debug logging is on.
                String peerIP = channel().socket().getInetAddress().getHostAddress();
                if ( t instanceof EOFException ) //do not log the entire EOFException stack trace
                    logger.debug( Msg.format( "From peer IP {0} exception: {1}", peerIP, t.getMessage() ) );
                else
                    logger.debug( Msg.format( "From peer IP {0} exception: {1}", peerIP, t.getMessage() ), t );
            }
            // Clearing the handler first makes the finally blocks and the select loop treat the
            // connection as finished.
            currentHandler = null;
            close(status);
        }

        private void mainLoop(ReadableByteChannel channel) throws IOException, StreamBaseException
        {
            if (currentHandler == null) return;
            if (logger.isTraceEnabled()) logger.trace("Call: {}", currentHandler.getName());
            // The first check comes before any read, so data already buffered is processed without
            // touching the channel.
            boolean needMoreData = currentHandler.needMoreData();
            do { //process loop
                if (logger.isTraceEnabled()) logger.trace("loop: needMoreData: {}", needMoreData);
                if (needMoreData) {
                    currentHandler.read(channel);
                } else {
                    // process returns the next handler, which may reuse the same buffer, or null
                    // to end the connection.
                    currentHandler = currentHandler.process(this);
                    if (CompilerProperties.getInstance().HTTP_SERVER.SHRINK_AFTER_PROCESS && currentHandler != null) {
                        currentHandler.shrink();
                    }
                }
                if (currentHandler == null) break;
                needMoreData = currentHandler.needMoreData();
            } while (!needMoreData || needMoreData && haveData()); //while...process loop
        } //mainLoop()

        @Override
        public void close(Status status) {
            super.close(status);
            // Clearing the handler makes the select loop and mainLoop stop at their next check.
            currentHandler = null;
            synchronized(lock) {
                // Wakes a thread blocked in select so that it sees the closed connection promptly
                // instead of waiting out the timeout.
                if (selector != null) selector.wakeup();
            }
        }

        public MessageHandler getCurrentHandler() {
            return currentHandler;
        }
    }
}
