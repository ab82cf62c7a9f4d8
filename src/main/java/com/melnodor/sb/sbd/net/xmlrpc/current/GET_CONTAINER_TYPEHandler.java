/*
 * Reports whether a named container is "CHILD", "SYSTEM" or "NORMAL", answering the same question
 * for XML-RPC and for JMX with identical logic. The XML-RPC path also logs the request.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

public class GET_CONTAINER_TYPEHandler extends BaseXmlRpcHandler implements XmlRpcManager.JMXHandler<Object, String> {
    public GET_CONTAINER_TYPEHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.GET_CONTAINER_TYPE;
    }

    @Override
    public String processJMX(final String containerName) throws StreamBaseException {
        String type = "NORMAL";
        // Child is tested before system, so a container that is both reports "CHILD". "NORMAL" is
        // returned only when neither test holds.
        if (server.getNode().getContainerManager().getContainer(containerName).isChildContainer()) {
            type = "CHILD";
        } else if (server.getNode().getContainerManager().getContainer(containerName).isSystemContainer()) {
            type = "SYSTEM";
        }
        return type;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth)
            throws StreamBaseException {
        // Exactly one parameter, the container name, is accepted.
        expectParameters(request, 1); // container name is required
        String containerName = (String)request.getParameter(0);
        Msg.info("GetContainerType {0}", containerName);
        String type = "NORMAL";
        if (server.getNode().getContainerManager().getContainer(containerName).isChildContainer()) {
            type = "CHILD";
        } else if (server.getNode().getContainerManager().getContainer(containerName).isSystemContainer()) {
            type = "SYSTEM";
        }
        return new XmlRpcManager.XmlRpcResponseImpl(type);
    }
}
