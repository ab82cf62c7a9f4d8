/*
 * Shuts down a named container or operator at once. When no name is given, it shuts down the whole
 * server after a short delay on a separate thread, so the reply to this request can still go out.
 * The command it answers to is chosen by whoever constructs it, so one class can serve more than
 * one shutdown command.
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
 * SHUTDOWN: [container or operator] -> stops that container or operator, or the whole server when none is given.
 */
public class SHUTDOWNHandler extends BaseXmlRpcHandler {
    /**
     * Returned by getMethod, so the command this handler is registered for depends on the
     * constructor argument.
     */
    private final XmlRpcCommands command;

    public SHUTDOWNHandler(StreamBaseServer server, XmlRpcCommands command) {
        super(server);
        this.command = command;
    }

    @Override
    public XmlRpcCommands getMethod() {
        return command;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
        expectParameters(request, 0, 1);
        final String name = request.getParameterCount() == 1 ? (String) request.getParameter(0) : null;
        // A named target is shut down synchronously, and its exceptions reach the client.
        if (!Util.isEmpty(name)) {
            server.shutdownServer(name, 0);
        } else {
            // answered first: the server closes its network once the reply is on its way
            Thread t = new Thread(() -> {
                try {
                    // The 200 ms pause comes before the server shuts down.
                    Thread.sleep(200);
                    server.shutdownServer(null, 0);
                } catch (Exception e) {
                    // Errors on this thread cannot reach the client, so they are only logged.
                    Msg.error("Shutdown failed: {0}", e.getMessage());
                }
            }, "sbd-shutdown");
            // As a daemon, the thread does not keep the JVM alive on its own.
            t.setDaemon(true);
            t.start();
        }
        // Both branches return the same empty response. In the server-wide case it is sent while
        // the shutdown thread is still sleeping.
        return new XmlRpcManager.XmlRpcResponseImpl();
    }
}
