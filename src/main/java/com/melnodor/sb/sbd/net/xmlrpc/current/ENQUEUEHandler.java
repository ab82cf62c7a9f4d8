/*
 * Enqueues tuples onto a stream from an XML-RPC request. The first parameter names the stream,
 * with an optional "+strategy" suffix choosing the capture transform strategy. Each further
 * parameter is one CSV line parsed into a tuple of that stream's schema. The tuples are handed to
 * the stream's enqueuer in one call, tagged with the connection id.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.runtime.StreamInfo;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

import java.util.ArrayList;
import java.util.List;

public class ENQUEUEHandler extends BaseXmlRpcHandler {
    public ENQUEUEHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.ENQUEUE;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth)
            throws StreamBaseException {
        expectParameters(request, 2, Integer.MAX_VALUE); // stream path and at least one tuple
        String rawPath = (String)request.getParameter(0); // stream path, optionally "+strategy"
        // The path is split on '+'. For example, "in+FLATTEN" gives path "in" and strategy text
        // "FLATTEN", while a plain "in" gives only the path.
        String[] pathAndStrategy = rawPath.split("\\+");
        assert pathAndStrategy.length == 1 || pathAndStrategy.length == 2;
        Path streamPath = parseContainer(path, pathAndStrategy[0]);
        CaptureTransformStrategy cts;
        if (pathAndStrategy.length == 2) {
            cts = Util.extractEnum(CaptureTransformStrategy.class, pathAndStrategy[1]);
        } else {
            // Without a suffix the strategy is FLATTEN. Either way disallowRaw vets it before the
            // stream lookup.
            cts = CaptureTransformStrategy.FLATTEN;
        }
        disallowRaw(cts);

        StreamInfo streamInfo = server.getNode().getStreamInfo(streamPath, cts);
        List<Tuple> tuples = new ArrayList<>(request.getParameterCount());
        // Starts at index 1 because index 0 is the stream path. For example, parameters "in",
        // "1,a", "2,b" make two tuples, each a fresh tuple of the stream's schema filled from one
        // CSV line in the default format.
        for (int i = 1; i < request.getParameterCount(); i++) {
            Tuple tuple = streamInfo.getProps().getSchema().createTuple();
            CSV.readCSVLine((String)request.getParameter(i), CSV.DEFAULT_FORMAT, tuple);
            tuples.add(tuple);
        }
        // All tuples from the request go to the enqueuer together, starting at offset 0, with the
        // connection id as a ByteString.
        streamInfo.getEnqueuer().externalEnqueue(tuples, 0, new ByteString(connectionId));
        
        return new XmlRpcManager.XmlRpcResponseImpl();
    }
}
