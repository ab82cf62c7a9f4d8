/*
 * Handles GET_EVAL_CACHE_CONTENT. It resolves the target container and replies with the content of
 * all its expression-evaluation caches.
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
 * GET_EVAL_CACHE_CONTENT: [container] -> the content of the container's expression-evaluation caches.
 */
public class GET_EVAL_CACHE_CONTENTHandler extends BaseXmlRpcHandler {

    public GET_EVAL_CACHE_CONTENTHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.GET_EVAL_CACHE_CONTENT;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
        expectParameters(request, 0, 1);
        // Parameter index 0 and the request path both go to getContainerName, which picks the
        // container; zero or one parameter is accepted.
        Container c = server.getNode().getContainerManager().getContainer(getContainerName(request, path, 0, true));
        // The caches are only read here; nothing in this handler clears them.
        return new XmlRpcManager.XmlRpcResponseImpl(c.getAllEvalCachesContent());
    }
}
