/*
 * Returns the node's operator status lines for one container. The container comes from the
 * optional first parameter or from the request path.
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
 * OPERATOR_STATUS: [container] -> one status line per operator of the container.
 */
public class OPERATOR_STATUSHandler extends BaseXmlRpcHandler {

    public OPERATOR_STATUSHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.OPERATOR_STATUS;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
        expectParameters(request, 0, 1);
        // getContainerName resolves the name from index 0 and the request path. The lines that
        // operatorStatus returns are sent back as they are.
        return new XmlRpcManager.XmlRpcResponseImpl(server.getNode().operatorStatus(getContainerName(request, path, 0, true)));
    }
}
