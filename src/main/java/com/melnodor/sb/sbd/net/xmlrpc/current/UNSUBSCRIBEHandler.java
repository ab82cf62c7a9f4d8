/*
 * Ends a connection's subscription to one stream. The connection id picks the node's dequeue
 * handle, and the stream name, resolved against the request path, is passed to the handle's
 * unsubscribe.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.sbd.DequeueHandle;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

/**
 * UNSUBSCRIBE: logical stream name -> ends the connection's subscription to that stream.
 */
public class UNSUBSCRIBEHandler extends BaseXmlRpcHandler {

    public UNSUBSCRIBEHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.UNSUBSCRIBE;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
        expectParameters(request, 1);
        // Only a connection with an id can own a dequeue handle, so requests without one are
        // refused before any lookup.
        if (Util.isEmpty(connectionId)) {
            throw new StreamBaseException("Unsubscribe needs the connectionId of a binary connection");
        }
        DequeueHandle handle = server.getNode().getDequeueHandle(new ByteString(connectionId));
        // A null handle means the node holds no handle for this connection, which is reported as
        // an error rather than ignored.
        if (handle == null) {
            throw new StreamBaseException(Msg.format("Unsubscribe: connection {0} has no subscriptions", connectionId));
        }
        // The stream name must be a String. parseContainer resolves it together with the path
        // before the handle sees it.
        handle.unsubscribe(parseContainer(path, (String) request.getParameter(0)));
        return new XmlRpcManager.XmlRpcResponseImpl();
    }
}
