/*
 * Typechecks application text without deploying it and returns the node's typecheck result. The
 * text may arrive as bytes or as any other value, and an optional file name and options are passed
 * along.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

import java.nio.charset.StandardCharsets;

/**
 * TYPECHECK: application text [, file name [, options]] -> the StreamProperties XML of each stream of the typechecked application.
 */
public class TYPECHECKHandler extends BaseXmlRpcHandler {

    public TYPECHECKHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.TYPECHECK;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
        expectParameters(request, 1, 3);
        Object app = request.getParameter(0);
        // Bytes are decoded as UTF-8. Any other value, a String included, goes through
        // String.valueOf.
        String text = app instanceof byte[] ? new String((byte[]) app, StandardCharsets.UTF_8) : String.valueOf(app);
        // Without a second parameter the file name typecheck.sbapp is used.
        String fileName = request.getParameterCount() >= 2 ? (String) request.getParameter(1) : "typecheck.sbapp";
        // Options may arrive as a number or as text. Text that is not an integer throws
        // NumberFormatException, and when no third parameter is sent the options are 0.
        int options = request.getParameterCount() == 3 ? Integer.parseInt(String.valueOf(request.getParameter(2))) : 0;
        // The node's typecheck result is sent back unchanged.
        return new XmlRpcManager.XmlRpcResponseImpl(server.getNode().typecheck(text, fileName, options));
    }
}
