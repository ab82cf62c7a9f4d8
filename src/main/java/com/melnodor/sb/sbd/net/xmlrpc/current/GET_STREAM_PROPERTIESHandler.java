/*
 * Returns a stream's properties as XML text for an XML-RPC request. It looks the stream up by
 * container-qualified path and capture transform strategy first. If no such component exists, it
 * falls back to the properties held by the calling connection's dequeue handle. If that also
 * fails, it rethrows the original lookup error.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.runtime.NoSuchComponentException;
import com.melnodor.sb.sbd.DequeueHandle;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

public class GET_STREAM_PROPERTIESHandler extends BaseXmlRpcHandler {
    public GET_STREAM_PROPERTIESHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth)
            throws StreamBaseException {
        // The second parameter, when present, names the capture transform strategy. Without it
        // FLATTEN is used, and disallowRaw vets the result either way.
        expectParameters(request, 1, 2); // path, optional cts
        Path propsPath = parseContainer(path, (String)request.getParameter(0));
        CaptureTransformStrategy cts;
        if (request.getParameterCount() == 2) {
            cts = Util.extractEnum(CaptureTransformStrategy.class, (String)request.getParameter(1));
        } else {
            cts = CaptureTransformStrategy.FLATTEN;
        }
        disallowRaw(cts);

        String streamPropertiesXML;
        try {
            // The normal path asks the node for the stream's info and reads its properties XML
            // text directly.
            streamPropertiesXML = server.getNode().getStreamInfo(propsPath, cts).getStreamPropertiesXmlText();
        } catch (NoSuchComponentException e) {
            // No such component, check the connection's dequeue handle
            ByteString connId = new ByteString(connectionId);
            // The fallback finds the dequeue handle registered for this request's connection id. A
            // connection without one gets the original NoSuchComponentException.
            DequeueHandle handle = server.getNode().getDequeueHandle(connId);
            if (handle == null) {
                // No handle, throw the original error
                throw e;
            }
            // A handle that has nothing for this path also ends in the original exception, not a
            // new one.
            StreamProperties props = handle.get(propsPath);
            if (props == null) {
                // Stream still not found, throw the original error
                throw e;
            }
            // Properties found through the handle are turned into XML and serialized to text, so
            // both paths return the same kind of string.
            streamPropertiesXML = Xml.serialize(props.as_xml(), true);
        }
        
        return new XmlRpcManager.XmlRpcResponseImpl(streamPropertiesXML);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.GET_STREAM_PROPERTIES;
    }
}
