/*
 * Stands in for an XmlRpc command that the server does not carry out: getMethod reports the
 * command given at construction, and process runs a zero-parameter check and then always throws
 * NotImplementedException naming that command.
 */
package com.melnodor.sb.sbd.net;

import com.melnodor.sb.NotImplementedException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

/**
 * Handler for an XmlRpc command that this server does not implement;
 * processing it always throws a NotImplementedException.
 */
public class NotImplementedAdminHandler extends BaseXmlRpcHandler {
    /**
     * Set only by the constructor; returned by getMethod and named in the thrown message.
     */
    private XmlRpcCommands command;

    public NotImplementedAdminHandler(StreamBaseServer server,
            XmlRpcCommands command) {
        super(server);
        this.command = command;
    }

    @Override
    public XmlRpcCommands getMethod() {
        return command;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
        // The parameter check runs first, so any error it raises comes before the not-implemented
        // error.
        expectParameters(request, 0);
        throw new NotImplementedException(Msg.format("NotImplemented: XmlRpc command: {0}", getMethod()));
    }

}
