/*
 * Suspends a container or operator named by the optional parameter or the path, using the name
 * default when none resolves. It relays the node's optional status message.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

import java.util.Optional;

/**
 * SUSPEND: [container or operator] -> suspends it (the default container when none is given); the result holds the status message, if any.
 */
public class SUSPENDHandler extends BaseXmlRpcHandler {

    public SUSPENDHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.SUSPEND;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
        expectParameters(request, 0, 1);
        String name = getContainerOrOperatorName(request, path, 0);
        // An empty name resolves to "default". For example, a request with no parameter and no
        // name in the path suspends the container named default.
        Optional<String> status = server.getNode().suspend(Util.isEmpty(name) ? "default" : name, false);
        // An absent status yields an empty response, and a present one yields a response carrying
        // that text.
        return status.isPresent() ? new XmlRpcManager.XmlRpcResponseImpl(status.get()) : new XmlRpcManager.XmlRpcResponseImpl();
    }
}
