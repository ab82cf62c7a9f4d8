package com.melnodor.sb.sbd.net;

import com.melnodor.sb.util.ByteBufferUtils;
import com.melnodor.sb.util.Util;
import com.tibco.ep.security.comm.SecureCommunicationConfigRegistry;
import com.tibco.ep.security.comm.SecureCommunicationContextFactory;
import com.tibco.ep.security.comm.SecureCommunicationServerConfig;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Implements a (readable and writable) byte channel, similar to SocketChannel but using SSL.  
 * This uses NetServer.Connection for low-level I/O.
 * 
 * This is very specialized code, tuned to the needs of NetServer and 
 * may not be useful/suitable anywhere else.
 * 
 */
class SSLByteChannel implements ReadableByteChannel, WritableByteChannel {
    private final static Logger logger = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());
    
    /*
     * Get the SSLContext for the specified security profile.
     */
    static SSLContext getSSLContext(String secureCommunicationProfileName) throws Exception {
        assert(secureCommunicationProfileName != null && secureCommunicationProfileName.length() != 0);        
        SecureCommunicationConfigRegistry configRegistry = SecureCommunicationConfigRegistry.getInstance();
        SecureCommunicationServerConfig securityConfig = configRegistry.getServerConfig(secureCommunicationProfileName);      
        return SecureCommunicationContextFactory.createSSLContext(securityConfig);        
    }
    
    /*
     * Get a SSLByteChannel instance.  This sets up the SSLEngine in server mode, which
     * is used for all the SSL processing (&encryption/decryption) overhead, and
     * begins the SSL handshake; the handshake is continued later at the first read() as necessary.
     */
    static SSLByteChannel getInstance(NetServer.Connection con, SSLContext context) throws SSLException {
        assert(context != null);
        SSLEngine ssle = context.createSSLEngine();
        // Server mode has to be set before beginHandshake(). The rest of the handshake is driven
        // from read().
        ssle.setUseClientMode(false);
        ssle.beginHandshake();
        
        return new SSLByteChannel(con, ssle);
    }
    
    /*
     * Create a new SSLByteChannel.
     */
    private SSLByteChannel(NetServer.Connection connection, SSLEngine engine) {
        m_sslEngine = engine;
        m_connection = connection;        
        // Both network buffers start at the session's packet size and are doubled on demand by
        // growNetworkDataBuffer().
        m_peerNetData = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        m_outboundNetData = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        m_applicationOverflowBuffer = null;
        m_applicationOverflowBufferInUse = false;
        m_dataInOverflowBuffer = false;
    }
    
    /*
     * Is the channel open?
     */
    @Override
    public boolean isOpen() { return m_connection.channel().isOpen(); }
    
    /*
     * Close the (SSL) channel and thus the underlying socket channel.
     */
    @Override
    public void close() throws IOException { 
        logger.trace("SSLByteChannel.close()");
        // Marking the engine outbound-done first makes later write() and writeHandshake() calls
        // fail instead of using the closed socket.
        m_sslEngine.closeOutbound();
        Util.close(m_connection.channel());
    }
    
    /*
     * Read from the channel and place data in the specified buffer.  Returns the
     * number of bytes read, -1 on EOF.
     * 
     * This method  could be called even if there is no data to return at this time.
     * 
     * Data is read if there is unprocessed data from the client or there is
     * leftover data in the overflow buffer.
     * 
     * If not enough space is available in the destination buffer to unwrap all the SSL records, 
     * the additional data is stored in an overflow buffer and m_dataInOverflowBuffer
     * will be true until the next read() when any data in the overflow buffer is returned.
     */
    @Override
    public int read(ByteBuffer dst) throws IOException {
                        
        logger.trace("read(), dest={}", dst);
        int initialPosition = dst.position();
        
        // Data left over from an earlier unwrap must be handed out before anything new is
        // unwrapped, or the byte order would break. This path never touches the socket, and it
        // returns 0 if dst has no space.
        if(m_dataInOverflowBuffer) {
            transferFromOverflowBuffer(dst);
            return dst.position() - initialPosition;                     
        }
                
        ReadUnwrapResult result = new ReadUnwrapResult();
        // The loop starts from the engine's current state, so a handshake interrupted by an
        // earlier read() returning 0 picks up where it stopped.
        result.handshakeStatus = m_sslEngine.getHandshakeStatus();
        result.readResult = ReadUnwrapResult.ReadStatus.CONTINUE;
        assert(!m_dataInOverflowBuffer);

        logger.trace("read(), begin peerNetData={}", m_peerNetData);
                        
        while(result.readResult == ReadUnwrapResult.ReadStatus.CONTINUE) {            
            try {
                logger.trace("read() handshake status is {}", result.handshakeStatus.toString());
                if (result.handshakeStatus ==  HandshakeStatus.NEED_UNWRAP ||
                    result.handshakeStatus ==  HandshakeStatus.FINISHED ||
                    result.handshakeStatus ==  HandshakeStatus.NOT_HANDSHAKING) { 
                    result = readAndUnwrap(result, dst, initialPosition);
                } else if(result.handshakeStatus == HandshakeStatus.NEED_WRAP) {
                    logger.trace("read(): call writeHandshake()");
                    SSLEngineResult res = writeHandshake();
                    result.handshakeStatus = res.getHandshakeStatus();
                } else if(result.handshakeStatus == HandshakeStatus.NEED_TASK) {
                    Runnable t;
                    logger.trace("read() - processing delegated tasks");                  
                    // Delegated tasks run synchronously on the calling thread until the engine has
                    // none left. After that the handshake status is read again.
                    while((t = m_sslEngine.getDelegatedTask()) != null) {
                        logger.trace("doHandshake(): running delegated task {}", t.getClass().getName());
                        t.run();
                    }
                    result.handshakeStatus = m_sslEngine.getHandshakeStatus();
                } else {
                    assert false : "read() unexpected handshake status " + result.handshakeStatus.toString();
                }

            } catch (SSLException ex) {
            	logger.trace("read() caught SSLException", ex);
                // Before the exception goes to the caller, any alert the engine still needs to
                // send is written to the peer.
                flushHandshakeMessages();
                throw ex;
            }                                               
        } 
        
        // -1 signals end of stream under the ReadableByteChannel contract.
        if (result.readResult == ReadUnwrapResult.ReadStatus.EOF) {            
            return -1;
        }
        
        logger.trace("read(); {} bytes returned", dst.position() - initialPosition);
        return dst.position() - initialPosition;
    }
    
    /*
     * After an SSLException, try to send any pending handshake messages (e.g. alerts)
     * to the peer while the engine still needs to wrap. Write failures are logged and
     * end the attempt.
     */
    private void flushHandshakeMessages() {
        
        HandshakeStatus handshakeStatus = m_sslEngine.getHandshakeStatus();            
        logger.trace("flushHandshakeMessages(): initial handshakeStatus={}", handshakeStatus);
        SSLEngineResult.Status wrapStatus = Status.OK;
        
        // Stop when the engine no longer needs to wrap, when wrap() reports anything but OK (for
        // example CLOSED), or when outbound is done. This keeps the loop from running forever
        // after the session is closed.
        while(handshakeStatus == HandshakeStatus.NEED_WRAP &&
              wrapStatus == Status.OK &&
              !m_sslEngine.isOutboundDone()) {
            try {
                logger.trace("flushHandshakeMessage: call writeHandshake");
                SSLEngineResult res = writeHandshake();
                handshakeStatus = res.getHandshakeStatus();
                wrapStatus = res.getStatus();   
            } catch (IOException ioe) {
                logger.warn("Unable to write handshake message after SSLException", ioe);
                // A failed write ends the attempt. The caller still rethrows the original
                // SSLException, not this IOException.
                break;
            }
        }        
    }
       
    private static class ReadUnwrapResult {         
        static enum ReadStatus { CONTINUE, RETURN_DATA, EOF }
        HandshakeStatus handshakeStatus;    
        ReadStatus readResult;
    }
      
    /*
     * read() and unwrap() data until either no more data is available, the data to be unwrapped is 
     * insufficient, the channel is closed, or we have data to return to our client.
     * 
     * This handles BUFFER_UNDERFLOW and BUFFER_OVERFLOW.
     */
    private ReadUnwrapResult readAndUnwrap(ReadUnwrapResult status, ByteBuffer dst, int initialPosition) throws SSLException, IOException {
        
        assert(status.readResult == ReadUnwrapResult.ReadStatus.CONTINUE);
                
        if(!haveInboundDataToProcess()) {            
            // The socket is read only when nothing unwrappable is buffered. New bytes are appended
            // after any partial record kept by compact().
            int numBytesRead = m_connection.channel().read(m_peerNetData);
            logger.trace("readUnwrap(), read() returned {}. peerNetData={}", numBytesRead, m_peerNetData);
            if (numBytesRead == -1) {
                status.readResult = ReadUnwrapResult.ReadStatus.EOF;
                return status;
            }
            
            // A non-blocking read with no data ends this read() call. The caller gets whatever dst
            // already holds, possibly 0 bytes.
            if (numBytesRead == 0) {
                status.readResult = ReadUnwrapResult.ReadStatus.RETURN_DATA;
                return status;
            }
        } else {
            logger.trace("readUnwrap(), not reading, data available. peerNetData={}", m_peerNetData);
        }
                
        do {
            // m_peerNetData is kept in fill mode between calls. It is flipped for unwrap() and
            // compacted right after, so leftover bytes of a partial record stay at the front.
            m_peerNetData.flip();            
            m_numBytesInboundBuffer = m_peerNetData.remaining();
            
            logger.trace("readUnwrap(), after flip peerNetData={}", m_peerNetData);
            assert !m_sslEngine.isInboundDone() : "SSLEngine closed with unprocessed inbound bytes";          
            
            ByteBuffer unwrapBuffer;
            // Once unwrapping has spilled into the overflow buffer, later records must go there
            // too until it drains. Writing them straight into dst would put them ahead of the
            // older bytes.
            if(m_applicationOverflowBufferInUse) {
                unwrapBuffer = m_applicationOverflowBuffer;
            } else {
                unwrapBuffer = dst;
            }
            SSLEngineResult res = m_sslEngine.unwrap(m_peerNetData, unwrapBuffer);          
            ++m_unwrapCounter;
            m_numBytesInboundBuffer = m_peerNetData.remaining();
            m_unwrapStatus = res.getStatus();
            
            logger.trace("read(), after unwrap peerNetData={}", m_peerNetData);
            m_peerNetData.compact();
            logger.trace("read(), after compact peerNetData={}", m_peerNetData);
                             
            status.handshakeStatus = res.getHandshakeStatus();              
            logger.trace("read(): unwrap() status={}, handshakeStatus={}", m_unwrapStatus, status.handshakeStatus);   
                        
            if(m_unwrapStatus == Status.BUFFER_OVERFLOW) {                    
                // not enough space in the destination buffer. Allocate enough temporary buffer space 
                // and put the received (unprocessed) data there.
                logger.trace("[{}] Not enough space in destination buffer to unwrap SSL data peerNetData={}, dst={}, remaining={}", 
                			  m_unwrapCounter, m_peerNetData, unwrapBuffer, unwrapBuffer.remaining());
                if(!m_applicationOverflowBufferInUse) {
                    assert(!m_dataInOverflowBuffer);
                    m_applicationOverflowBufferInUse = true;
                    if(m_applicationOverflowBuffer == null) {                                
                        logger.trace("[{}] Allocating overflow buffer", m_unwrapCounter);
                        m_applicationOverflowBuffer = ByteBuffer.allocate(m_sslEngine.getSession().getApplicationBufferSize());
                    } else {
                        logger.trace("[{}] llocating overflow buffer", m_unwrapCounter);
                    }
                    assert(m_applicationOverflowBuffer.position() == 0);
                } else {                     
                    // Growing by the current capacity doubles the buffer, so 16384 bytes becomes
                    // 32768. It holds what is already stored while unwrap() retries.
                    m_applicationOverflowBuffer = growApplicatoinDataBuffer(m_applicationOverflowBuffer,
                                                                            m_applicationOverflowBuffer.capacity());                    
                }
                // Only transferFromOverflowBuffer() sets this flag. Clearing it here makes the
                // do/while retry unwrap() into the overflow buffer, which has just been enabled or
                // grown.
                m_dataInOverflowBuffer = false;
            } else {                    
                if (m_unwrapStatus == Status.BUFFER_UNDERFLOW) {     
                    // An underflow with no free space in m_peerNetData means one record is larger
                    // than the buffer. Doubling the capacity lets the next socket read complete
                    // it.
                    if (!m_peerNetData.hasRemaining()) {
                        // we have scanned to the end of m_peerNetData and need to read more data from the channel. 
                        // But the remaining bytes are not sufficient to unwrap one record. 
                        // Increase the size of the buffer to make room.
                        m_peerNetData = growNetworkDataBuffer(m_peerNetData, m_peerNetData.capacity());
                    }
                } else if(m_applicationOverflowBufferInUse) {                    
                    // This drains the overflow buffer into dst right after unwrap(), so the caller
                    // gets the bytes in order. Whatever does not fit waits for the next read().
                    if(dst.hasRemaining()) { 
                        transferFromOverflowBuffer(dst);                     
                    } else {
                        m_dataInOverflowBuffer = m_applicationOverflowBuffer.position() > 0;
                    }
                    logger.trace("read();: overflow buffer after unwrap() {}", m_applicationOverflowBuffer);
                }
                
                // Return only once the caller got bytes, no complete records are left to unwrap
                // and the handshake is done. Otherwise the loop in read() keeps going, which can
                // unwrap further records into the same dst.
                if(dst.position() > initialPosition && !haveInboundDataToProcess() &&
                  (status.handshakeStatus == HandshakeStatus.FINISHED ||
                   status.handshakeStatus == HandshakeStatus.NOT_HANDSHAKING)) {
                    logger.trace("read(): {} bytes written to caller's buffer.  m_peerNetData after compact {}. m_applicationOverflowBuffer {}",                             
                               dst.position() - initialPosition, m_peerNetData, m_applicationOverflowBuffer);                    
                    status.readResult = ReadUnwrapResult.ReadStatus.RETURN_DATA;
                }               
            } 
        } while(m_unwrapStatus == Status.BUFFER_OVERFLOW);
        
        return status;
    }
    
    /**
     * This is true when read() can return data without any new bytes arriving from the socket.
     */
    boolean haveData() {
        return m_dataInOverflowBuffer || haveInboundDataToProcess();
    }
    
    private boolean haveInboundDataToProcess() {
        // After BUFFER_UNDERFLOW the leftover bytes are only part of a record, so they count as
        // nothing to process, and readAndUnwrap() must read from the socket first.
        return (m_numBytesInboundBuffer > 0 && m_unwrapStatus != Status.BUFFER_UNDERFLOW); 
    }
    
    // assumes the buffer is in "write" mode.
    private void transferFromOverflowBuffer(ByteBuffer dst) {
        assert(m_applicationOverflowBuffer != null);                              
                
        // The overflow buffer is flipped to drain mode, and min(remaining, dst.remaining()) bytes
        // are copied. With 100 bytes stored and 40 free in dst, 40 are copied and the other 60 are
        // compacted back, so the flag stays true.
        m_applicationOverflowBuffer.flip();
        int numToTransfer = m_applicationOverflowBuffer.remaining();
        
        if(dst.remaining() < numToTransfer) {
            numToTransfer = dst.remaining();
        }
        
        logger.trace("read(): transferring {} bytes from overflow buffer to caller's buffer", numToTransfer);
        
        for(int i = 0; i < numToTransfer; ++i) {
            dst.put(m_applicationOverflowBuffer.get());
        }  

        if(m_applicationOverflowBuffer.hasRemaining()) {
            m_dataInOverflowBuffer = true;
            m_applicationOverflowBuffer.compact();
        } else {
            logger.trace("read(): {} overflow buffer empty - disabling", m_unwrapCounter);
            m_dataInOverflowBuffer = false;
            m_applicationOverflowBufferInUse = false;
            // clear() resets position to 0, which the assert in readAndUnwrap() expects when the
            // buffer is reused.
            m_applicationOverflowBuffer.clear();
        }      
    }
    
    // Grow a network data buffer; used on unwrap() BUFFER_UNDERFLOW and wrap() BUFFER_OVERFLOW.
    ByteBuffer growNetworkDataBuffer(ByteBuffer buffer, int amount) {
        // Callers pass the current capacity as the amount, so every call doubles the buffer.
        assert(buffer.remaining() <= m_sslEngine.getSession().getPacketBufferSize()*2);
        
        return ByteBufferUtils.grow(buffer, buffer.capacity()+amount);
    }
    
    /*
     * In some cases we might need to grow the application data buffers (the data destined to our client)
     */
    ByteBuffer growApplicatoinDataBuffer(ByteBuffer buffer, int amount) {
        assert(buffer.remaining() <= m_sslEngine.getSession().getApplicationBufferSize()*2);
                
        return ByteBufferUtils.grow(buffer, buffer.capacity() + amount);
    }
    

    /*
     * Do some handshake processing. Wrap() will be called to generate any 
     * handshake data to be sent to the peer.
     */
    SSLEngineResult writeHandshake() throws IOException {
        assert(m_sslEngine.getHandshakeStatus() == HandshakeStatus.NEED_WRAP) : "writeHandshake handshakestatus=" + m_sslEngine.getHandshakeStatus();
        
        // feed the wrap() with an empty buffer
        ByteBuffer src = ByteBuffer.allocate(1);
        src.flip();
        return wrapAndWrite(src);
    }
    
    /*
     * Write data to the client. 
     * Assumes the SSL handshake has finished.
     */
    @Override
    public int write(ByteBuffer src) throws IOException {
        // An empty source returns 0 without calling the engine, so no empty record is produced.
        if(!src.hasRemaining()) {
            return 0;
        }       

        assert((m_sslEngine.getHandshakeStatus() == HandshakeStatus.FINISHED ||
                m_sslEngine.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING));
        
        int from = src.position();
        wrapAndWrite(src);
        return src.position() - from;
    }

    private SSLEngineResult wrapAndWrite(ByteBuffer appData) throws ClosedChannelException, IOException {
        SSLEngineResult res;
        m_outboundNetData.clear();

        logger.trace("wrapAndWrite() appData={}, m_outboundNetData()={}", appData, m_outboundNetData);
        do {
            // After close() calls closeOutbound(), any further wrap is refused with an
            // SSLException.
            if(m_sslEngine.isOutboundDone()) {
                throw new SSLException("Cannot send data to client because the SSL session is closed.");
            }

            try {
                // wrap() consumes at most one record's worth of appData per call. So write() may
                // consume only part of src, and the caller has to loop on the returned count.
                res = m_sslEngine.wrap(appData, m_outboundNetData);
                logger.trace("wrap() result=[{}], outboundDone={}", res, m_sslEngine.isOutboundDone());
                assert(res.getStatus() != Status.BUFFER_UNDERFLOW) : "wrap() BUFFER_UNDERFLOW";    
                if(res.getStatus() == Status.BUFFER_OVERFLOW) {
                    logger.trace("wrapAndWrite() BUFFER_OVERFLOW {}", m_outboundNetData.capacity());
                    // On BUFFER_OVERFLOW nothing from appData is consumed. Doubling
                    // m_outboundNetData and calling wrap() again with the same source is enough.
                    m_outboundNetData = growNetworkDataBuffer(m_outboundNetData, m_outboundNetData.capacity()); 
                }
            } catch (SSLException ex) {
                // not a good state to be in. drain out the unwritten data and relay the exception.
            	logger.trace("wrapApplicationData() caught SSLException", ex);
                flushHandshakeMessages();
                throw ex; 
            }
        } while(res.getStatus() == Status.BUFFER_OVERFLOW);                
        
        //write out the netoutbound data
        m_outboundNetData.flip();
        if(m_outboundNetData.hasRemaining()) {
            logger.trace("wrapAndWrite() m_outboundNetData={}", m_outboundNetData);
            // The whole encrypted record must reach the socket before the next wrap, because
            // m_outboundNetData is cleared at the start of every wrapAndWrite().
            m_connection.writeFullyAsIs(m_outboundNetData);
            assert !m_outboundNetData.hasRemaining() : "writeFullyAsIs left data in the buffer";
        }
        
        return res;
    }
    
    int getSSLApplicationBufferSize() {
        return m_sslEngine.getSession().getApplicationBufferSize();
    }
    
    int getSSLPacketBufferSize() {
        return m_sslEngine.getSession().getPacketBufferSize();
    }
    
    private SSLEngine sslEngine = null;
        
    private NetServer.Connection m_connection;
    private SSLEngine m_sslEngine;
    
    // client data, to be unwrapped.
    private ByteBuffer m_peerNetData = null;
    
    // server/outbound data, to be wrapped
    private ByteBuffer m_outboundNetData = null;
                
    // temporary buffer for storing decoded data for a specific read() when the dst buffer has insufficient space left.
    private ByteBuffer m_applicationOverflowBuffer = null;
    
    // true while unwrap() writes into the temporary overflow buffer instead of the dst buffer
    // of the read()
    private boolean m_applicationOverflowBufferInUse = false;

    // indicates when to (try to) fill the dst buffer with data from the overflow buffer, if it contains data.
    private boolean m_dataInOverflowBuffer = false;
    private boolean m_seenEOF = false;
    
    private int m_numBytesInboundBuffer = 0; 
    private Status m_unwrapStatus = Status.OK;
    private long m_unwrapCounter = 0;             
}
