/*
 * Turns a stream hash sent as hex text into that stream's StreamProperties XML. The connection's
 * own dequeue handle is asked first, so a stream the connection subscribed to is answered from the
 * handle's properties. In every other case the container manager's stream info for the hash
 * supplies the XML text.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.sbd.DequeueHandle;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

/**
 * GET_STREAM_PROPERTIES_BY_HASH: hash (hex) -> the stream's StreamProperties XML; a stream the connection subscribed to under a logical name is found first.
 */
public class GET_STREAM_PROPERTIES_BY_HASHHandler extends BaseXmlRpcHandler {

    public GET_STREAM_PROPERTIES_BY_HASHHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.GET_STREAM_PROPERTIES_BY_HASH;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
        expectParameters(request, 1);
        byte[] hash;
        try {
            // fromHexString is expected to turn each pair of hex digits into one byte of the hash.
            hash = Util.fromHexString((String) request.getParameter(0));
        } catch (IllegalArgumentException e) {
            // Hex text that Util.fromHexString rejects becomes a StreamBaseException quoting the
            // raw parameter, so the client sees the bad value instead of an
            // IllegalArgumentException.
            throw new StreamBaseException(Msg.format("Invalid stream hash: {0}", request.getParameter(0)));
        }
        // A request that carries no connection id skips the handle lookup and goes straight to the
        // container manager.
        if (!Util.isEmpty(connectionId)) {
            DequeueHandle handle = server.getNode().getDequeueHandle(new ByteString(connectionId));
            if (handle != null) {
                // The handle is keyed by the hash bytes. A null result means the handle holds
                // nothing for this hash, and control falls through to the container manager below.
                StreamProperties props = handle.get(new ByteString(hash));
                if (props != null) {
                    return new XmlRpcManager.XmlRpcResponseImpl(Xml.serialize(props.as_xml(), true));
                }
            }
        }
        // Also reached when a handle exists but does not know the hash, so both paths share this
        // fallback.
        return new XmlRpcManager.XmlRpcResponseImpl(
            server.getNode().getContainerManager().getStreamInfoForHash(hash).getStreamPropertiesXmlText());
    }
}
