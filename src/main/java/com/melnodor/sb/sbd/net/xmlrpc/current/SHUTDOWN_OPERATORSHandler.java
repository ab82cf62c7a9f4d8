/*
 * Shuts down one or more operators on the server node when asked over XML-RPC or JMX, passing
 * false for the force flag on every call. XML-RPC requests are turned into operator names by
 * getOperatorNames and passed to the node as an array. JMX callers pass that array directly, or
 * pass a single name that is resolved as a container against the root HTTP path and wrapped in a
 * one-element array.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

import java.util.List;

public class SHUTDOWN_OPERATORSHandler extends BaseXmlRpcHandler implements XmlRpcManager.JMXHandler<Object, String[]>{

	public SHUTDOWN_OPERATORSHandler(StreamBaseServer server) {
		super(server);
	}

	@Override
	public XmlRpcCommands getMethod() {
		return XmlRpcCommands.SHUTDOWN_OPERATORS;
	}

	@Override
	public XmlRpcResponseProcessor.XmlRpcResponse process(final String path, String connectionId,
			XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
		
		// The names are resolved relative to the request path before being copied into an array
		// sized exactly to the list.
		List<String> containerNames = getOperatorNames(path, request);
		server.getNode().shutdownOperators( containerNames.toArray( new String[containerNames.size()] ), false ); // don't force

		return new XmlRpcManager.XmlRpcResponseImpl();
	}
	
	/**
	 * The single-string JMX form resolves the name with parseContainer against getHTTPPath(""),
	 * then reuses the array form's check and call.
	 */
	public Object processJMX(String container_opname) throws StreamBaseException {
		String container = container_opname; // just a hint... tells its it must be the container. 
		String [] arg = { parseContainer(getHTTPPath(""), container).toString()};
		return processJMX(arg);
	}

	@Override
	public Object processJMX(String[] container_opname) throws StreamBaseException
	{
		// An empty array fails with a StreamBaseException naming the command; otherwise each path
		// goes to the node unchanged.
		if (container_opname.length == 0) {
			throw new StreamBaseException( Msg.format( "{0} requires an operator path." , XmlRpcCommands.SHUTDOWN_OPERATORS ) );
		} else {
			server.getNode().shutdownOperators(container_opname, false); // don't force
		}
		return null; // return void
	}
}
