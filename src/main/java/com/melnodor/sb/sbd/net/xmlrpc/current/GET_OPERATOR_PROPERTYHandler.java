/*
 * Handles GET_OPERATOR_PROPERTY. It qualifies the operator name against the request path and
 * returns the value of one named property from the node.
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
 * GET_OPERATOR_PROPERTY: operator, property -> the property's value.
 */
public class GET_OPERATOR_PROPERTYHandler extends BaseXmlRpcHandler {

    public GET_OPERATOR_PROPERTYHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.GET_OPERATOR_PROPERTY;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
        expectParameters(request, 2);
        // parseContainer resolves the operator name with the request path's container, and the
        // result is sent on as text.
        String op = parseContainer(path, (String) request.getParameter(0)).toString();
        // Parameter index 1 is the property name, passed as given; false is passed through
        // unchanged.
        return new XmlRpcManager.XmlRpcResponseImpl(server.getNode().getOperatorProperty(op, (String) request.getParameter(1), false));
    }
}
