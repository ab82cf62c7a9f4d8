/*
 * Answers a schema lookup by name. The handler checks that one or two parameters were sent,
 * resolves the container, and returns the XML text that the node's getSchemaAsXML gives for that
 * container and schema name.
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
 * GET_SCHEMA_BY_NAME: schemaName [, container] -> the named schema's XML.
 */
public class GET_SCHEMA_BY_NAMEHandler extends BaseXmlRpcHandler {

    public GET_SCHEMA_BY_NAMEHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.GET_SCHEMA_BY_NAME;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
        expectParameters(request, 1, 2);
        // Parameter 0 must be a String holding the schema name, or the cast fails. Index 1 is
        // where getContainerName looks for a container name, together with the request path.
        return new XmlRpcManager.XmlRpcResponseImpl(
            server.getNode().getSchemaAsXML(getContainerName(request, path, 1, true), (String) request.getParameter(0)));
    }
}
