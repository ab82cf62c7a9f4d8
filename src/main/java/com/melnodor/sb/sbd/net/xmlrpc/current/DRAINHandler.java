/*
 * Handles DRAIN by passing an optional container name to the node's drain. It replies with an
 * empty response once drain returns.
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
 * DRAIN: [container] -> waits until the container (all containers when none is given) has processed the tuples queued in it.
 */
public class DRAINHandler extends BaseXmlRpcHandler {

    public DRAINHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.DRAIN;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
        expectParameters(request, 0, 1);
        // With no parameter, drain receives null, the all-containers case.
        server.getNode().drain(request.getParameterCount() == 1 ? (String) request.getParameter(0) : null);
        // The empty reply carries no data; its arrival tells the client that the drain call has
        // returned.
        return new XmlRpcManager.XmlRpcResponseImpl();
    }
}
