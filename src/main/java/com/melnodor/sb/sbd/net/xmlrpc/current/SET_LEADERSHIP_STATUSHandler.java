/*
 * Sets the server's leadership status from a single string parameter.
 * Constants.LeadershipStatus.decode turns the string into the enum value before
 * StreamBaseServer.setLeadershipStatus is called.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.Constants;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

/**
 * SET_LEADERSHIP_STATUS: LEADER|NON_LEADER -> sets the server's leadership status and tells the containers.
 */
public class SET_LEADERSHIP_STATUSHandler extends BaseXmlRpcHandler {

    public SET_LEADERSHIP_STATUSHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.SET_LEADERSHIP_STATUS;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
        expectParameters(request, 1);
        Constants.LeadershipStatus status;
        try {
            // The parameter must be a String, or the cast fails before decode runs.
            status = Constants.LeadershipStatus.decode((String) request.getParameter(0));
        } catch (IllegalArgumentException e) {
            // A string that decode rejects becomes a StreamBaseException with the same message, so
            // bad input changes no status.
            throw new StreamBaseException(e.getMessage());
        }
        // This is reached only after decoding succeeded, and the reply carries no value.
        server.setLeadershipStatus(status);
        return new XmlRpcManager.XmlRpcResponseImpl();
    }
}
