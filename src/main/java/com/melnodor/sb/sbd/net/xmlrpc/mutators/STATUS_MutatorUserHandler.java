/*
 * Wraps an existing XML-RPC handler for the status command and extends its successful result by
 * one leading field. The request is passed to the wrapped handler unchanged, and an error reply is
 * returned untouched. On success, the result array is copied into a new array with Boolean.FALSE
 * in front of it. That new array is stored back into the same response object.
 */
package com.melnodor.sb.sbd.net.xmlrpc.mutators;

import org.apache.xmlrpc.XmlRpcException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.proxy.ProtocolConversionException;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

public class STATUS_MutatorUserHandler extends BaseXmlRpcHandler {

    /**
     * Handler that produces the status fields this class extends.
     */
    private final XmlRpcManager.XmlRpcHandler baseHandler;

    public STATUS_MutatorUserHandler(StreamBaseServer server, XmlRpcManager.XmlRpcHandler baseHandler) {
        super(server);
        this.baseHandler = baseHandler;
    }

    @Override
    public XmlRpcCommands getMethod() {
        return baseHandler.getMethod();
	}

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId, XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
        // Delegation comes first; the reshaping below only touches what this call returns.
        XmlRpcResponseProcessor.XmlRpcResponse baseResponse = baseHandler.process(path, connectionId, request, basicAuth);

        // Same failure rule as the other mutators: an error code or a message means pass through.
        if (baseResponse != null && (baseResponse.getErrorCode() != 0 || !Util.isEmpty(baseResponse.getErrorMessage()))){

            // Failed, no change
            return baseResponse;
        }

        try {
            // Initial result is an array of fields, create a new array 1 length longer
            Object oldResponse[] = (Object[]) baseResponse.getResult();

            // The replay status prepended to the response is always false
            Object newResponse[] = new Object[oldResponse.length + 1];
            // For example, a result of three fields becomes four: FALSE at index 0, then the old
            // fields at 1 to 3.
            newResponse[0] = Boolean.FALSE;

            // Copy rest of response
            System.arraycopy(oldResponse, 0, newResponse, 1, oldResponse.length);

            // put back
            baseResponse.setResult(newResponse);
            return baseResponse;
        } catch(XmlRpcException ex) {
            // Conversion errors are rethrown with the command name and the original cause.
            throw new ProtocolConversionException(Msg.format("Unable to convert request method {0}", getMethod()), ex);
        }
    }
}
