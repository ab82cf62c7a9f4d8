/*
 * Sets one property of an operator. The operator name is resolved against the request path, and
 * then the node's setOperatorProperty receives the name, the property and the value as strings.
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
 * SET_OPERATOR_PROPERTY: operator, property, value -> sets the operator's property.
 */
public class SET_OPERATOR_PROPERTYHandler extends BaseXmlRpcHandler {

    public SET_OPERATOR_PROPERTYHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.SET_OPERATOR_PROPERTY;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
        expectParameters(request, 3);
        // parseContainer resolves the given operator name together with the request path, and its
        // string form is what the node is given.
        String op = parseContainer(path, (String) request.getParameter(0)).toString();
        // The property name and value must be Strings, or the casts fail. The last argument is
        // always false.
        server.getNode().setOperatorProperty(op, (String) request.getParameter(1), (String) request.getParameter(2), false);
        return new XmlRpcManager.XmlRpcResponseImpl();
    }
}
