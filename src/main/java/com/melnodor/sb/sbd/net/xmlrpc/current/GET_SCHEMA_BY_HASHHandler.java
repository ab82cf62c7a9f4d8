/*
 * Handles GET_SCHEMA_BY_HASH. It decodes a hex-encoded schema hash into bytes and returns the XML
 * of the matching schema known to the node.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

/**
 * GET_SCHEMA_BY_HASH: hash (hex) -> the schema's XML.
 */
public class GET_SCHEMA_BY_HASHHandler extends BaseXmlRpcHandler {

    public GET_SCHEMA_BY_HASHHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.GET_SCHEMA_BY_HASH;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
        expectParameters(request, 1);
        byte[] hash;
        try {
            // Util.fromHexString turns the hex text into the raw hash bytes that the node lookup
            // takes.
            hash = Util.fromHexString((String) request.getParameter(0));
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from decoding becomes a StreamBaseException that quotes
            // the rejected input.
            throw new StreamBaseException(Msg.format("Invalid schema hash: {0}", request.getParameter(0)));
        }
        // The node's XML text for the schema is returned directly as the reply.
        return new XmlRpcManager.XmlRpcResponseImpl(server.getNode().getSchemaByHashAsXML(hash));
    }
}
