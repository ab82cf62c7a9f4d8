/*
 * Sets a runtime parameter on the node. Its scope is the container or operator named by an
 * optional third parameter, or the server when only two parameters are sent.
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
 * SET_RUNTIME_PARAM: param, value [, operator] -> sets a runtime parameter, of an operator or of the server.
 */
public class SET_RUNTIME_PARAMHandler extends BaseXmlRpcHandler {

    public SET_RUNTIME_PARAMHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.SET_RUNTIME_PARAM;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
        expectParameters(request, 2, 3);
        // An empty string marks the server-wide case. For example, ("p", "5") passes the box "",
        // while ("p", "5", "op") passes the name that getContainerOrOperatorName resolves for op.
        String box = request.getParameterCount() == 3 ? getContainerOrOperatorName(request, path, 2) : "";
        // Parameter 0 is the parameter name and parameter 1 its value, both cast to String.
        server.getNode().setRuntimeParam((String) request.getParameter(0), (String) request.getParameter(1), box);
        return new XmlRpcManager.XmlRpcResponseImpl();
    }
}
