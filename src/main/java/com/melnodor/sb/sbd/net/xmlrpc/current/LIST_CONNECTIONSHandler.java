/*
 * Lists the server's connections as XML. Every request parameter is handed as a string to
 * StreamBaseServer.listConnections, which decides what to list from those words.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * LIST_CONNECTIONS: [current|old|all|clearOld]... -> the connections as XML.
 */
public class LIST_CONNECTIONSHandler extends BaseXmlRpcHandler {

    public LIST_CONNECTIONSHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.LIST_CONNECTIONS;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
        // No expectParameters call is made here. Any number of parameters, none included, is
        // passed on, and String.valueOf makes each one text.
        List<String> args = new ArrayList<String>();
        for (int i = 0; i < request.getParameterCount(); i++) {
            args.add(String.valueOf(request.getParameter(i)));
        }
        // Interpreting the words, and choosing a default when the list is empty, is left entirely
        // to listConnections.
        return new XmlRpcManager.XmlRpcResponseImpl(server.listConnections(args));
    }
}
