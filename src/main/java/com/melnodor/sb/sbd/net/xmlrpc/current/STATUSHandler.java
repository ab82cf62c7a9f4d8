/*
 * Collects a snapshot of the server's status as a list of lines. The server's base message comes
 * first, followed by key=value pairs read from the server and its node at the moment of the call.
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
 * STATUS: () -> status lines of the server: its base message (host, port, pid, version), the containers, clients, memory and leadership status.
 */
public class STATUSHandler extends BaseXmlRpcHandler {

    public STATUSHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.STATUS;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
        // One optional parameter is accepted but never read.
        expectParameters(request, 0, 1);
        List<Object> result = new ArrayList<Object>();
        result.add(server.getBaseMessage());
        // Container names are joined with commas, for example containers=a,b.
        result.add("containers=" + Util.join(",", server.getNode().getContainerManager().containerNames()));
        result.add("clients=" + server.getNode().getNumClients());
        result.add("dequeueClients=" + server.getNode().getNumDequeueClients());
        result.add("memoryKB=" + server.getMemoryUsageKB());
        // Uptime is the wall clock minus the start time, so a server started 5000 ms ago reports
        // uptimeMS=5000.
        result.add("uptimeMS=" + (System.currentTimeMillis() - server.getStartTime()));
        // The status is appended in its string form.
        result.add("leadershipStatus=" + server.getLeadershipStatus());
        return new XmlRpcManager.XmlRpcResponseImpl(result);
    }
}
