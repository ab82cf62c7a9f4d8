/*
 * Restarts the container named by the single parameter through the node's restartContainer. It
 * answers with an empty response once that call returns.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

/**
 * RESTART_CONTAINER: container -> stops, resets and starts the container again, keeping its connections.
 */
public class RESTART_CONTAINERHandler extends BaseXmlRpcHandler {

    public RESTART_CONTAINERHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.RESTART_CONTAINER;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
        // Exactly one parameter, the container name, is expected. Here the name is taken as sent
        // and is not resolved against the path.
        expectParameters(request, 1);
        // Any exception from restartContainer propagates, so the empty response below is only sent
        // after the call completes.
        server.getNode().restartContainer((String) request.getParameter(0));
        return new XmlRpcManager.XmlRpcResponseImpl();
    }
}
