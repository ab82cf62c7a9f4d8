/*
 * Handles GET_OPERATOR_PROPERTIES. It qualifies one operator name against the request path and
 * returns that operator's property names and values from the node.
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
 * GET_OPERATOR_PROPERTIES: operator -> the operator's property names and values.
 */
public class GET_OPERATOR_PROPERTIESHandler extends BaseXmlRpcHandler {

    public GET_OPERATOR_PROPERTIESHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.GET_OPERATOR_PROPERTIES;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
        expectParameters(request, 1);
        // parseContainer resolves the name with the request path's container, and the result is
        // sent on as text.
        String op = parseContainer(path, (String) request.getParameter(0)).toString();
        // The node's answer is returned directly as the reply, with false passed through
        // unchanged.
        return new XmlRpcManager.XmlRpcResponseImpl(server.getNode().getOperatorProperties(op, false));
    }
}
