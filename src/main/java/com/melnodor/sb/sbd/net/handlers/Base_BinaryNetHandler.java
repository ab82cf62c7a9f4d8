/*
 * Gives binary-protocol connection handlers a common type. Subclasses pass the server, request,
 * buffer and protocol version to the base handler, and each one supplies newDequeueContext to lay
 * out the dequeue buffer around its packet header.
 */
package com.melnodor.sb.sbd.net.handlers;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.sbd.DequeueContext;
import com.melnodor.sb.sbd.net.ChannelBuffer;
import com.melnodor.sb.sbd.net.HttpRequestMessage;
import com.melnodor.sb.sbd.net.StreamBaseHTTPServer;

/**
 * Superclass of the handlers of the binary X-SB protocol (Hello and tuple packets). The
 * connection's dequeuer asks the current binary handler for a DequeueContext laid out for its
 * protocol's packet header.
 */
public abstract class Base_BinaryNetHandler extends Base_NetHandler {

	/**
	 * All four arguments go straight to Base_NetHandler; this class adds no state of its own.
	 */
	public Base_BinaryNetHandler(StreamBaseHTTPServer server, HttpRequestMessage request, ChannelBuffer buffer,
			int protocolVersion) throws StreamBaseException {
		super(server, request, buffer, protocolVersion);
	}

	/**
	 * @param bufferSize the size of the dequeue buffer in bytes
	 * @return a DequeueContext whose buffer leaves room for this protocol's packet header
	 */
	public abstract DequeueContext newDequeueContext(int bufferSize);
}
