/*
 * Handles DESCRIBE. It takes one entity name, chooses the container to look in, and returns
 * server.describe's answer for that container and name.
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
 * DESCRIBE: entityName -> the XML description of a container, operator, stream, schema or connection (see StreamBaseServer.describe); the container is taken from the path.
 */
public class DESCRIBEHandler extends BaseXmlRpcHandler {

    public DESCRIBEHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.DESCRIBE;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
        expectParameters(request, 1);
        String name = (String) request.getParameter(0);
        // The default container comes from the request path.
        String container = getURIContainer(path);
        // a name whose first component is a container ("c.T") is described in that container
        com.melnodor.sb.util.Path p = new com.melnodor.sb.util.Path(name);
        // For example, when a container c exists, "c.T" is described as T within c. When no
        // container c exists, "c.T" stays whole and is looked up in the path's container. A
        // one-part name such as "T" never switches container.
        if (p.getNumComponents() > 1 && server.getNode().getContainerManager().containerExists(p.getFirstComponent())) {
            container = p.getFirstComponent();
            name = p.getAllButFirstComponent().toString();
        }
        return new XmlRpcManager.XmlRpcResponseImpl(server.describe(container, name));
    }
}
