package com.melnodor.sb.sbd.net.handlers;

import com.melnodor.sb.NotSupportedException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.packet.Protocol;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.sbd.DequeueContext;
import com.melnodor.sb.sbd.net.ChannelBuffer;
import com.melnodor.sb.sbd.net.HttpRequestMessage;
import com.melnodor.sb.sbd.net.HttpResponseMessage;
import com.melnodor.sb.sbd.net.NetServer;
import com.melnodor.sb.sbd.net.StreamBaseHTTPServer;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Msg;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Superclass for the initial Hello server protocol in to exchange protocol
 * version and pass connection information
 */
public abstract class Base_XSBHelloNetHandler extends Base_BinaryNetHandler {
	private static final Logger logger = LoggerFactory.getLogger((new Object() {
	}.getClass().getEnclosingClass()));
	/**
	 * The first process call answers the HTTP header; later calls handle the Hello packet.
	 */
	private boolean processedHTTPHeader = false;
	/**
	 * Set by needMoreData and used by process to skip the whole Hello packet.
	 */
	private int packetLength;

	/**
	 * Create a new instance.
	 * 
	 * @param server        - we need the server to send a response
	 * @param request       - the HTTP request that started this protocol
	 * @param buffer        - the channel buffer
	 * @param protocolVersion - the StreamBase X-SB protocol version
	 * @throws StreamBaseException on protocol violation
	 */
	public Base_XSBHelloNetHandler(StreamBaseHTTPServer server, HttpRequestMessage request, ChannelBuffer buffer,
			int protocolVersion) throws StreamBaseException {
		super(server, request, buffer, protocolVersion);

		if (request.getHeader("content-length") != null) {
			throw new StreamBaseException(Msg.format("Unexpected content-length {0} found in header for method: {1}",
					request.getHeader("content-length"), getName()));
		}
		// All packets are length prefixed.
		getBuffer().clear();
	}

	/**
	 * @return name of protocol.
	 */
	@Override
	public String getName() {
		return "X-SB";
	}

	/**
	 * Check to see if we have the Hello packet.
	 * 
	 * @return true if the hello packet is not complete.
	 */
	@Override
	public boolean needMoreData() {
		/**
		 * Process HTTP Header first
		 * This will be invoked on the next process() method
		 */
		if (!processedHTTPHeader)
			return false;
	
		final ChannelBuffer buffer = getBuffer();
	
		int currentPosition = buffer.position();
		// 8 bytes is the packet header, with the length int first.
		if (8 > buffer.remaining()) {
			// not enough to read the header, need more data
			buffer.compactExpand(8);
			if (logger.isTraceEnabled())
				logger.trace("Need more data not enough to read header: buf: {}", buffer);
			return true;
		}
	
		// The length includes its own 4 bytes.
		packetLength = buffer.getInt(currentPosition + 0); // first int is packet length (including packet length)
		checkMaxPacketLength(packetLength);
	
		// increase the buffer if packet length is greater than current size
		buffer.compactExpand(packetLength);
	
		// not enough data to process a packet
		return (buffer.remaining() < packetLength);
	}

	/**
	 * Process the packet if we have enough data to process a packet.
	 * 
	 * @param connection for the socket
	 * @return SBHTTPMessageHandler
	 * @exception StreamBaseException on error
	 */
	@Override
	public NetServer.MessageHandler process(NetServer.Connection connection) throws java.io.IOException, StreamBaseException {
		// Returns without touching the body, so the header reply goes out before any Hello data is
		// read.
		if (!processedHTTPHeader) {
			NetServer.MessageHandler handler = processHeader(connection);
			processedHTTPHeader = true;
			return handler; // do not read any more data
		}
	
		// Below to be invoked after the HTTP Header
	
		final ChannelBuffer buffer = getBuffer();
		int initialPosition = buffer.position();
		try {
			processHello((StreamBaseHTTPServer.SBHTTPConnection) connection);
		} finally {
			// Advances past the entire Hello packet even if processing throws.
			buffer.position(initialPosition + packetLength);
		}
		// After the Hello, this connection is handled by a tuple handler.
		return newTupleHandler();
	}
	
	/**
	 * Process the header and reply to the client
	 * 
	 * @param connection the connection to write the reply to
	 * @return NetHandler for the body.
	 * @throws IOException on error
	 * @throws StreamBaseException on error
	 */
	protected NetServer.MessageHandler processHeader(NetServer.Connection connection) throws IOException, StreamBaseException {
		HttpResponseMessage response;

		// A missing header is null and never equal, so it gets FORBIDDEN. This handler stays
		// installed either way.
		if (!getProtocolVersionString().equals(getRequest().getHeader("protocol"))) {
			// Protocol Violation
			final String message = Msg.format("Invalid Client Protocol Version: \"{0}\", expected \"{1}\" from: {2}",
					getRequest().getHeader("protocol"), getProtocolVersionString(),
					connection.channel().socket().getRemoteSocketAddress());
			response = HttpResponseMessage.FORBIDDEN(message);
		} else {
			// Advertises native byte order, for example "application/x-streambase-little-protocol"
			// on a little-endian host.
			final String serverProtocol = Msg.format("application/x-streambase-{0}-protocol",
					ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN ? "big" : "little");

			// Send Response Header
			response = HttpResponseMessage.OK(serverProtocol, "");
		}

		connection.writeFully(response.createHeader());
		return this;
	}
	
	/**
	 * Process the HELLO packet
	 * 
	 * @param connection - the connection
	 * @throws StreamBaseException on error
	 * @throws IOException on error
	 */
	protected void processHello(StreamBaseHTTPServer.SBHTTPConnection connection) throws StreamBaseException, IOException {
		final ChannelBuffer buffer = getBuffer();
		int currentPosition = buffer.position();
		
		final int packetType = readHeaderPacket(currentPosition, buffer);
		// Skips the 8-byte packet header.
		currentPosition += 8;
	
		if (logger.isTraceEnabled())
			logger.trace("PacketType: {}: {}", packetType, getBuffer());
	
		// Body layout: protocol version at +0, client type at +4, leadership status at +8 and a
		// 16-byte connection id at +12, 28 bytes in all.
		int protocolVersion = buffer.getInt(currentPosition + 0);
		if (protocolVersion != getProtocolVersion()) {
			throw new StreamBaseException(Msg.format("Invalid client protocol; got version {0}, expected version {1}",
					Protocol.idToName(protocolVersion), Protocol.idToName(getProtocolVersion())));
		}
		connection.setClientType(buffer.getInt(currentPosition + 4));
		final int leadershipStatus = buffer.getInt(currentPosition + 8);
		final byte[] helloConnId = new byte[16];
		// get(byte[]) reads from the current position, so the position is moved there first.
		buffer.position(currentPosition + 12);
		buffer.get(helloConnId);

		// An all-zero id means the client sent none, and the connection keeps its current id.
		boolean hasConnId = false;

		for (byte b : helloConnId) {
			if (b != 0) {
				hasConnId = true;
				break;
			}
		}
	
		if (hasConnId) {
			connection.updateConnectionId(new ByteString(helloConnId));
		}
	
		// Version, credentials and any id are set on the connection before its handle is created.
		connection.setProtocolVersion(getProtocolVersion());
		connection.setBasicAuth(getRequest().getBasicAuth()); // set login password for connection.
		connection.createConnectionHandle();
	
		if (logger.isTraceEnabled())
			logger.trace("Hello: protocol: {} clientType: {} leadershipStatus: {} connectionId: {}", protocolVersion,
					connection.getClientType(), leadershipStatus, connection.getConnectionId());
	
		if (logger.isTraceEnabled())
			logger.trace("Sending hello");
	
		// send the response
		connection.writeFully(createHelloResponse(connection, buffer));
	}
	
	/***
	 * Create a DequeueInfo appropriate for this protocol
	 * @param batchSize the batch size
	 * @return a DequeueContext for this protocol
	 */
	@Override
	public DequeueContext newDequeueContext(int batchSize) {
		return new DequeueContext(batchSize, 32,
				CompilerProperties.getInstance().HTTP_SERVER.DEQUEUE_MAILBOX_TIMEOUT);
	}
	
	/**
	 * Create a hello response
	 * @param connection the connection
	 * @param buffer the channel buffer
	 * @return the ByteBuffer containing the hello response
	 */
	protected abstract ByteBuffer createHelloResponse(StreamBaseHTTPServer.SBHTTPConnection connection, ChannelBuffer buffer);

	/**
	 * Reads the header packet
	 * 
	 * @param position the position to start reading
	 * @param buffer the ChannelBuffer to read
	 * @return the type of packet read
	 * @throws NotSupportedException on error
	 */
	protected abstract int readHeaderPacket(int position, ChannelBuffer buffer) throws NotSupportedException;

	/**
	 * Create a new handler for a TupleHandler
	 * @return a new Tuple handler for the implementation
	 * @throws StreamBaseException on error
	 */
	protected abstract NetServer.MessageHandler newTupleHandler() throws StreamBaseException;
}
