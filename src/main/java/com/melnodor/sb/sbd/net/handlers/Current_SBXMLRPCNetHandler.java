/*
 * Answers one XMLRPC request per handler. process compares the client's "protocol" header with
 * this handler's version string. On a mismatch it logs a warning and builds a fault reply locally
 * with error code 1. On a match it hands the remote address, protocol, path, connectionId header,
 * body and basic-auth credentials to the HTTP server's XML-RPC processing. Either way, the third
 * element of the resulting array is sent as a text/xml HTTP 200 reply. The body was attached to
 * the request by the superclass's needMoreData once content-length bytes had arrived.
 */
package com.melnodor.sb.sbd.net.handlers;

import org.apache.xmlrpc.XmlRpcException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.packet.Protocol;
import com.melnodor.sb.sbd.net.ChannelBuffer;
import com.melnodor.sb.sbd.net.HttpRequestMessage;
import com.melnodor.sb.sbd.net.HttpResponseMessage;
import com.melnodor.sb.sbd.net.NetServer;
import com.melnodor.sb.sbd.net.StreamBaseHTTPServer;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Version;
import com.melnodor.sb.xmlrpc.XmlRpcManager;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

/**
 * Server-side handler for XMLRPC requests presented over HTTP.
 */
public class Current_SBXMLRPCNetHandler extends Base_XMLRPCNetHandler {

	private static final Logger logger = LoggerFactory.getLogger((new Object() {
	}.getClass().getEnclosingClass()));

	/**
	 * Create an instance.
	 * @param server the server
	 * @param request  - the request received that started this protocol
	 * @param readBuffer  - the channel buffer
	 * @param protocol - the StreamBase protocol version
	 * @throws StreamBaseException on  protocol number mismatch
	 */
	public Current_SBXMLRPCNetHandler(StreamBaseHTTPServer server, HttpRequestMessage request, ChannelBuffer readBuffer, int protocol) throws StreamBaseException {
		super(server, request, readBuffer, protocol);
	}

	/**
	 * Process an XMLRPC request.
	 *  @param c the connection from the HTTP request
	 *  @return null when done.
	 *  @exception StreamBaseException on error
	 */
	@Override
	public NetServer.MessageHandler process(NetServer.Connection c) throws java.io.IOException, StreamBaseException {
		if (logger.isTraceEnabled())
			logger.trace("POST.processBody");

		HttpResponseMessage response = new HttpResponseMessage();
		HttpRequestMessage request = getRequest();

		final String[] basicAuth = request.getBasicAuth();
		String[] xmlResponse = null;
		try {
			String clientProtocol = request.getHeader("protocol");

			String protocolVersionString = getProtocolVersionString();
			// A missing protocol header leaves clientProtocol null, and equals(null) is false, so
			// it takes the mismatch branch too.
			if (!protocolVersionString.equals(clientProtocol)) {
				int errorCode = 1;
				String serverMsg = Msg.format(
						"Invalid client protocol from {0}; got version {1}" + ", expected version {2}",
						c.getRemoteAddress(), Protocol.idToName(clientProtocol),
						Protocol.idToName(protocolVersionString));
				logger.warn(serverMsg);
				String clientMsg = Msg.format("Invalid client protocol; got version {0}, expected version {1}",
						Protocol.idToName(clientProtocol), Protocol.idToName(protocolVersionString));

				 String faultString = XmlRpcManager.createFaultString(clientMsg,errorCode);
				 // The array follows the layout read below: index 0 is the request method (empty
				 // here), index 1 is the error code and index 2 is the response text.
				 xmlResponse = new String[]{"",String.valueOf(errorCode), faultString};
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug(Msg.format("XMLRPC: path={0}, source addr={1}, request method={2}", request.getPath(),
							c.getRemoteAddress(), request.getMethod()));
				}

				if (logger.isTraceEnabled()) {
					logger.trace(Msg.format("XMLRPC: request body={0}", request.getBody().asString()));
				}

				// The address is passed on only when the remote address is an InetSocketAddress;
				// any other kind of address becomes null.
				InetSocketAddress isa = c.getRemoteAddress() instanceof InetSocketAddress
						? (InetSocketAddress) c.getRemoteAddress()
						: null;
					// An empty body is passed as null rather than as an InputSource over zero
					// bytes.
					xmlResponse = getHTTPServer().processXmlRpcRequest(
						isa == null ? null : isa.getAddress(), 
						clientProtocol, 
						request.getPath(), 
							request.getHeader("connectionId", ""),
						request.getBody().hasRemaining() ? new InputSource(request.getBody().asInputStream()) : null, 
						basicAuth);
			}

			if (logger.isTraceEnabled()) {
				logger.trace("requestMethod: {}", xmlResponse[0]);
				logger.trace("errorCode: {}", xmlResponse[1]);
				logger.trace("responseText: {}", xmlResponse[2]);
			}

			// Both branches reach here, so a protocol mismatch is still sent with status 200 and
			// reports the error only inside the XML-RPC fault text.
			response.setBody(Util.stringToByteBuffer(xmlResponse[2]));
			response.addHeader("Server", "StreamBase/" + Version.VERSION_STRING);
			// Content-Length is read from the body's remaining bytes, so it must come after
			// setBody and before anything consumes the body.
			response.addHeader("Content-Length", String.valueOf(response.getBody().remaining()));
			response.addHeader("Content-Type", "text/xml");
			response.setResponseCode(200);
			writeResponse(c, response);

		} catch (XmlRpcException exc) {
			// XmlRpcException is wrapped so callers only handle the declared IOException and
			// StreamBaseException.
			throw new StreamBaseException(exc);
		}
		return null;
	}

	/**
	 * The header must be written before the body because the client reads Content-Length from it
	 * to know where the body ends.
	 */
	private void writeResponse(NetServer.Connection connection, HttpResponseMessage response) throws IOException {
		connection.writeFully(response.createHeader());
		connection.writeFully(response.getBody());
		if (logger.isTraceEnabled()) logger.trace("Done writing");
	}

	/**
	 * Shrink the buffer if needed
	 */
	@Override
	public void shrink() {
		// Nothing to do.
	}
}
