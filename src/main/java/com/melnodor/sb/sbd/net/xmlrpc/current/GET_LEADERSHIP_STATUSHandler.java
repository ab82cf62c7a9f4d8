/*
 * Handles GET_LEADERSHIP_STATUS, a command without parameters that replies with the server's
 * leadership status as text.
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
 * GET_LEADERSHIP_STATUS: () -> LEADER or NON_LEADER.
 */
public class GET_LEADERSHIP_STATUSHandler extends BaseXmlRpcHandler {

    public GET_LEADERSHIP_STATUSHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.GET_LEADERSHIP_STATUS;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
        expectParameters(request, 0);
        // The client receives the toString form of the status object.
        return new XmlRpcManager.XmlRpcResponseImpl(server.getLeadershipStatus().toString());
    }
}
