package com.melnodor.sb.sbd.net.handlers;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.sbd.net.ChannelBuffer;
import com.melnodor.sb.sbd.net.HttpRequestMessage;
import com.melnodor.sb.sbd.net.NetServer;
import com.melnodor.sb.sbd.net.StreamBaseHTTPServer;
import com.melnodor.sb.util.Msg;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Superclass of all NetHandler objects.
 */
public abstract class Base_NetHandler implements NetServer.MessageHandler {

	/**
	 * The anonymous subclass's enclosing class is this class, so the logger is named after the
	 * declaring class without spelling it out.
	 */
	private static final Logger logger = LoggerFactory.getLogger((new Object() {
	}.getClass().getEnclosingClass()));

	private final HttpRequestMessage request;
	private final ChannelBuffer buffer;
	private final StreamBaseHTTPServer server;
	private final int protocolVersion;
	private final String protocolVersionString;

	/**
	 * Create a new instance
	 * 
	 * @param server        the HTTP server instance
	 * @param request       the HTTP request that started this protocol
	 * @param buffer        the channel buffer
	 * @param protocolVersion the StreamBase X-SB protocol version
	 * @throws StreamBaseException on protocol violation
	 */
	public Base_NetHandler(StreamBaseHTTPServer server, HttpRequestMessage request, ChannelBuffer buffer,
			int protocolVersion) throws StreamBaseException {
		this.server = server;
		this.request = request;
		this.protocolVersion = protocolVersion;
		// Cached once because subclasses compare it against the "protocol" request header.
		protocolVersionString = String.valueOf(protocolVersion);
		this.buffer = buffer;

		// Guarded so the request getters are only called when trace logging is on.
		if (logger.isTraceEnabled()) {
			logger.trace("Request: {} {} {} headers: {}", request.getMethod(), request.getPath(),
					request.getProtocol(), request.getHeaders());
		}
	}

	/**
	 * Process packet complete packet of data of type specific to the protocol being
	 * implemented.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public abstract NetServer.MessageHandler process(NetServer.Connection c) throws IOException, StreamBaseException;

	/**
	 * Read from the channel into a read buffer, after which the packet can be
	 * processed.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public int read(ReadableByteChannel channel) throws IOException {
		return buffer.readFrom(channel);
	}

	/**
	 * Called when there is no more data to be processed on this connection. Some
	 * MessagHandlers may need to move unprocessed data in their buffer to the
	 * beginning of the buffer or release buffer space here.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void shrink() {
		buffer.shrink();
	}

	/**
	 * @return the request
	 */
	protected HttpRequestMessage getRequest() {
		return request;
	}

	/**
	 * @return the protocol version
	 */
	public int getProtocolVersion() {
		return protocolVersion;
	}

	/**
	 * @return protocolVersion as string
	 */
	protected String getProtocolVersionString() {
		return protocolVersionString;
	}

	/**
	 * @return the buffer
	 */
	protected ChannelBuffer getBuffer() {
		return buffer;
	}

	/**
	 * @return the server
	 */
	protected StreamBaseHTTPServer getHTTPServer() {
		return server;
	}

	/**
	 * @return the buffer. Used for monitoring
	 */
	@Override
	public int getBufferSize() {
		return buffer.capacity();
	}

	/**
	 * If the packetLength is greater than the runtime property
	 * streambase.sbd.max-input-packet-size, throws an IllegalArgumentException
	 * 
	 * @param packetLength the packetLength to check.
	 */
	protected static void checkMaxPacketLength(int packetLength) {
		// Only lengths strictly above the limit fail; a packet exactly at the limit is accepted.
		if (packetLength > CompilerProperties.getInstance().SBD.MAX_INPUT_PACKET_SIZE) {
			String msg = Msg.format(
					"Maximum input packet size of {0,number,#} exceeded: {1,number,#}. "
							+ "This size can be set using the system property -D{2}",
					CompilerProperties.getInstance().SBD.MAX_INPUT_PACKET_SIZE, packetLength,
					"streambase.sbd.max-input-packet-size");
			// The error is logged and thrown unchecked, so callers that catch only
			// StreamBaseException will not catch it.
			logger.error(msg);
			throw new IllegalArgumentException(msg);
		}
	}
}
