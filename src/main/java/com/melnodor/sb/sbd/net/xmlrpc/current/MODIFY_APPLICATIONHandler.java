/*
 * Replaces a running container's application while keeping its links to other containers. The
 * handler records the container's upstream and downstream connections and typechecks new
 * application text before touching anything. It then removes the container and lets
 * ADD_CONTAINERHandler add it again from the same request. Finally it registers and starts the
 * recorded connections anew. The connections must be read before removal, because afterwards the
 * container manager no longer knows them.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.ContainerConnection;
import com.melnodor.sb.containers.ContainerManager;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * MODIFY_APPLICATION: container, application (bytes) [, options as for ADD_CONTAINER] -> replaces the container's application: its connections are kept, the container is removed and added again with the new application.
 */
public class MODIFY_APPLICATIONHandler extends BaseXmlRpcHandler {

    public MODIFY_APPLICATIONHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.MODIFY_APPLICATION;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
        expectParameters(request, 2, Integer.MAX_VALUE);
        String container = (String) request.getParameter(0);
        ContainerManager cm = server.getNode().getContainerManager();
        // The container is looked up before removal so that its connections can be asked for.
        Container c = cm.getContainer(container);
        // The LinkedHashSet drops a connection reported both upstream and downstream and keeps the
        // order in which they are restarted.
        Set<ContainerConnection> connections = new LinkedHashSet<ContainerConnection>();
        connections.addAll(cm.getUpstreamConnections(c));
        connections.addAll(cm.getDownstreamConnections(c));
        // Parameter 1 must arrive as bytes, or the cast fails.
        byte[] app = (byte[]) request.getParameter(1);
        // an application text that does not typecheck leaves the container as it is; an archive
        // (zip) is compiled already
        if (!(app.length >= 2 && app[0] == 'P' && app[1] == 'K')) {
            // The typecheck result is not kept. The text is checked under the container name with
            // options 0, and only an exception from this call matters here.
            server.getNode().typecheck(new String(app, StandardCharsets.UTF_8), container, 0);
        }
        server.getNode().removeContainer(container);
        // The whole request, including the container name, the bytes and any options, is handed on
        // unchanged, so ADD_CONTAINER parses the same parameters.
        XmlRpcResponseProcessor.XmlRpcResponse response = new ADD_CONTAINERHandler(server).process(path, connectionId, request, basicAuth);
        for (ContainerConnection connection : connections) {
            // Intermediate connections are left out. Only the others are registered and started
            // again.
            if (!connection.isIntermediate()) {
                cm.registerAndStartContainerConnection(connection);
            }
        }
        // The reply is the one ADD_CONTAINER produced.
        return response;
    }
}
