/*
 * Runs one of the node's internal commands and returns the result lines that InternalCommands.run
 * produces. The first request parameter is the command name and the rest are its arguments. Every
 * parameter is turned into text first, and any failure other than a StreamBaseException is
 * wrapped, so the client always gets that one exception type.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.sbd.InternalCommands;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

/**
 * INTERNAL_COMMAND: name, args... -> the result lines of one of sbd's internal commands (InternalCommands).
 */
public class INTERNAL_COMMANDHandler extends BaseXmlRpcHandler {

    public INTERNAL_COMMANDHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.INTERNAL_COMMAND;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
        // At least the command name is required, and there is no upper limit on arguments.
        expectParameters(request, 1, Integer.MAX_VALUE);
        String[] args = new String[request.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            // String.valueOf turns non-string parameters such as numbers into text, and turns a
            // null into "null".
            args[i] = String.valueOf(request.getParameter(i));
        }
        try {
            return new XmlRpcManager.XmlRpcResponseImpl((Object[]) InternalCommands.run(server.getNode(), args));
        } catch (StreamBaseException e) {
            // A StreamBaseException is rethrown unchanged so that its message is not wrapped a
            // second time.
            throw e;
        } catch (Throwable t) {
            // Every other throwable, errors included, is wrapped with the command name and kept as
            // the cause.
            throw new StreamBaseException(Msg.format("Internal command {0} failed: {1}", args[0], t), t);
        }
    }
}
