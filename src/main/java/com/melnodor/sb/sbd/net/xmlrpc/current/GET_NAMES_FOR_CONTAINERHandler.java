/*
 * Handles GET_NAMES_FOR_CONTAINER. Without a container name it lists the containers; with one it
 * lists that container's operators, sorted.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * GET_NAMES_FOR_CONTAINER: [container] -> the names of the containers (none given), or the operators of the container.
 */
public class GET_NAMES_FOR_CONTAINERHandler extends BaseXmlRpcHandler {

    public GET_NAMES_FOR_CONTAINERHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.GET_NAMES_FOR_CONTAINER;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
        expectParameters(request, 0, 1);
        // A missing parameter and an empty name both take the container-list branch.
        if (request.getParameterCount() == 0 || Util.isEmpty((String) request.getParameter(0))) {
            // The container names are copied into an ArrayList in the order containerNames yields
            // them, with no sorting.
            return new XmlRpcManager.XmlRpcResponseImpl(new ArrayList<String>(server.getNode().getContainerManager().containerNames()));
        }
        String container = (String) request.getParameter(0);
        // Operator names are the keys of listOperators' result. Passing them through a TreeSet
        // sorts them alphabetically before the list is built; for example, keys {b, a} are sent as
        // [a, b].
        List<String> names = new ArrayList<String>(new java.util.TreeSet<String>(server.getNode().listOperators(container, "operator", 0).keySet()));
        return new XmlRpcManager.XmlRpcResponseImpl(names);
    }
}
