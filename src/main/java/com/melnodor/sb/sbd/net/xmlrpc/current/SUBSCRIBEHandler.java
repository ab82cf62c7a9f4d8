/*
 * Subscribes an existing client connection to a stream over XML-RPC and replies with the stream's
 * properties as XML. It resolves the stream path and the logical path, checks that the connection
 * is known, and finds or creates the connection's dequeue handle. It then normalises the predicate
 * and the capture transform strategy and registers the subscription on the handle. For the reply
 * it uses the stream's stored properties XML when the logical path equals the stream path, and
 * otherwise properties rebuilt under the logical name.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.runtime.StreamInfo;
import com.melnodor.sb.sbd.ConnectionHandle;
import com.melnodor.sb.sbd.DequeueHandle;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

public class SUBSCRIBEHandler extends BaseXmlRpcHandler {

	public SUBSCRIBEHandler(StreamBaseServer server) {
		super(server);
	}

	@Override
	public XmlRpcResponseProcessor.XmlRpcResponse process(final String path, String connectionId,
			XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
		// The parameters are the stream, the logical name, the predicate and an optional capture
		// transform strategy.
		expectParameters(request, 3, 4);

		Path streamPath = parseContainer(path, (String) request.getParameter(0));
		Path logicalPath = parseContainer(path, (String) request.getParameter(1));
		
		ByteString connId = new ByteString(connectionId);

		// The connection check runs before any handle lookup, so an unknown connection fails
		// without a dequeue handle being created.
		checkConnectionExists( connId, streamPath, basicAuth );

		DequeueHandle handle = server.getNode().getDequeueHandle(connId);
		// The first subscription on a connection creates its dequeue handle, and later
		// subscriptions reuse it.
		if (handle == null)
		{
			handle = server.getNode().newDequeueHandle(connId, true);
		}
		
		String predicate = (String) request.getParameter(2);
		// A null, empty or literal "true" predicate is stored as null, meaning no filtering.
		if( predicate == null || predicate.length() == 0 || predicate.equals( "true" ) )
			predicate = null;

		CaptureTransformStrategy cts;
		// When the fourth parameter is absent, the strategy defaults to FLATTEN; disallowRaw then
		// checks whichever strategy was chosen before the subscription is made.
		if( request.getParameterCount() == 4 )
			cts = Util.extractEnum( CaptureTransformStrategy.class, (String) request.getParameter(3) ); 
		else
			cts = CaptureTransformStrategy.FLATTEN;
		disallowRaw(cts);

		handle.subscribe(streamPath, logicalPath, predicate, cts);
		
		// subscribe returns the logical stream properties within an xml envelope.
		StreamInfo streamInfo = server.getNode().getContainerManager().getStreamInfo(streamPath, cts);
		String xmlString;
		// If the names differ, the schema and input/output flags come from the real stream, but
		// the name in the returned XML is the logical path.
		if (streamPath.equals(logicalPath))
		{
			xmlString = streamInfo.getStreamPropertiesXmlText();
		}
		else
		{
			StreamProperties props = new StreamProperties(logicalPath, streamInfo.getProps().getSchema(), streamInfo.isInputStream(), streamInfo.isOutputStream(), cts);
			xmlString = Xml.serialize(props.as_xml(), true);
		}

		return new XmlRpcManager.XmlRpcResponseImpl(xmlString);
    }
	/**
	 * Asks the server to check the dequeue connection, then requires a connection handle for this
	 * id and credentials; a null handle raises an error naming the stream, the connection id and
	 * the node.
	 */
	private void checkConnectionExists(ByteString connId, Path streamPath, String[] basicAuth) throws StreamBaseException
	{
		server.checkDequeueConnection(connId);

		ConnectionHandle connHandle = server.getNode().getConnectionHandle(connId, basicAuth);
        
        if (connHandle == null)
        	throw new StreamBaseException( Msg.format( "Subscribe request: {0} for unknown connection ID {1} on: {2}",
							    			streamPath, connId, server.getNode().getEnv().getNodeName() ) );
	}

	@Override
	public XmlRpcCommands getMethod() {
		return XmlRpcCommands.SUBSCRIBE;
	}
}
