package com.melnodor.sb.sbd.net.handlers;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.sbd.net.ChannelBuffer;
import com.melnodor.sb.sbd.net.HttpRequestMessage;
import com.melnodor.sb.sbd.net.StreamBaseHTTPServer;
import com.melnodor.sb.util.Msg;

/**
 * Superclass for XMLRPC Net Handlers. 
 */
public abstract class Base_XMLRPCNetHandler extends Base_NetHandler {
	/**
	 * Fixed per request, taken from the required content-length header.
	 */
	private final int bodyLength;

	/**
	 * Create a new instance.
	 * @param server - the server
	 * @param request - the HTTP request
	 * @param readBuffer  - the ByteBuffer
	 * @param protocol - the protocol version
	 * @throws StreamBaseException on error
	 */
	public Base_XMLRPCNetHandler(StreamBaseHTTPServer server, HttpRequestMessage request, ChannelBuffer readBuffer, int protocol) throws StreamBaseException {
		super(server, request, readBuffer, protocol);

		final String contentLength = request.getHeader("content-length");
		if (contentLength == null) {
			throw new StreamBaseException(Msg.format("Expected header: content-length not found in request for method: {0}", getName()));
		}
		// A non-numeric header makes parseInt throw NumberFormatException.
		bodyLength = Integer.parseInt(contentLength);
	}

	/**
	 * @return name of protocol.
	 */
	@Override
	public String getName() {
		return "XMLRPC";
	}

	/**
	 * Check to see if we are ready to process a packet
	 * @return true if we do not have enough data to process another packet
	 */
	@Override
	public boolean needMoreData() {
		// Checked before waiting, so an oversized declared body fails at once instead of after
		// buffering.
		checkMaxPacketLength(bodyLength);
		if (getBuffer().remaining() >= bodyLength) {
			// The body is handed over only once all declared bytes are present.
			getRequest().setBody(getBuffer());
			return false;
		}
		return true;
	}
}
