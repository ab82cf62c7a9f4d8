/*
 * Wraps an existing XML-RPC handler for the connection-listing command and changes the shape of
 * its successful result. The request is passed to the wrapped handler unchanged. If that reply
 * reports an error, it is returned as is. Otherwise the reply's one-element result, a single
 * string, is parsed into a String array that replaces the result. Failures during this conversion
 * are rethrown as ProtocolConversionException.
 */
package com.melnodor.sb.sbd.net.xmlrpc.mutators;

import org.apache.xmlrpc.XmlRpcException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.XmlRpcAdmin;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.proxy.ProtocolConversionException;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

public class LIST_CONNECTIONS_MutatorAdminHandler extends BaseXmlRpcHandler {

    /**
     * Handler that does the real work; this class only reshapes what it returns.
     */
    private final XmlRpcManager.XmlRpcHandler baseHandler;

    public LIST_CONNECTIONS_MutatorAdminHandler(StreamBaseServer server, XmlRpcManager.XmlRpcHandler baseHandler) {
        super(server);
        this.baseHandler = baseHandler;
    }

    @Override
    public XmlRpcCommands getMethod() {
        // Answers to the same command as the wrapped handler, so it can stand in for it.
        return baseHandler.getMethod();
	}

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId, XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
        XmlRpcResponseProcessor.XmlRpcResponse baseResponse = baseHandler.process(path, connectionId, request, basicAuth);

        // A nonzero error code or a non-empty error message is enough on its own to count as
        // failure.
        if (baseResponse != null && (baseResponse.getErrorCode() != 0 || !Util.isEmpty(baseResponse.getErrorMessage()))){

            // Failed, no change
            return baseResponse;
        }

        try {
            // Initial result is an array of 1 string
            Object oldResponse[] = (Object[]) baseResponse.getResult();

            // Ensure it is the correct length
            if (oldResponse.length != 1) {
                // For example, a two-element result gives "expected 1 result got 2".
                throw new ProtocolConversionException(Msg.format("Unable to convert request method {0}, expected 1 result got {1}", getMethod(), oldResponse.length));
            }

            String newResponse[] = XmlRpcAdmin.processListConnections((String) oldResponse[0]);

            // Replace the result with the parsed connection list
            baseResponse.setResult(newResponse);
            return baseResponse;
        } catch(XmlRpcException ex) {
            // Both exception types become ProtocolConversionException naming the command, with the
            // cause kept.
            throw new ProtocolConversionException(Msg.format("Unable to convert request method {0}", getMethod()), ex);
        } catch(StreamBaseException ex) {
            throw new ProtocolConversionException(Msg.format("Unable to convert request method {0}", getMethod()), ex);
        }
    }
}
