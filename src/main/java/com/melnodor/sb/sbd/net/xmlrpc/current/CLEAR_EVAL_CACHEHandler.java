/*
 * Handles CLEAR_EVAL_CACHE. It resolves the target container and replies with whatever that
 * container's clearCacheContent returns.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

/**
 * CLEAR_EVAL_CACHE: [container] -> what the container's expression-evaluation caches held before they were cleared.
 */
public class CLEAR_EVAL_CACHEHandler extends BaseXmlRpcHandler {

    public CLEAR_EVAL_CACHEHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.CLEAR_EVAL_CACHE;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
        expectParameters(request, 0, 1);
        // Parameter index 0 and the request path both go to getContainerName, which picks the
        // container name; an empty parameter list is allowed.
        Container c = server.getNode().getContainerManager().getContainer(getContainerName(request, path, 0, true));
        // The reply is built directly from clearCacheContent's return value, so the client gets
        // the state that call captured.
        return new XmlRpcManager.XmlRpcResponseImpl(c.clearCacheContent());
    }
}
