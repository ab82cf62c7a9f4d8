/*
 * Handles the KILL_CONNECTIONS command for both XML-RPC requests and JMX calls, and both paths
 * funnel into killConnectionImpl. With no connection id, every connection the node lists is killed
 * one by one; with an id, only that connection is killed. The non-empty strings returned by
 * server.killConnection are gathered into a list, which becomes the response.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

import java.util.ArrayList;
import java.util.List;

public class KILL_CONNECTIONSHandler extends BaseXmlRpcHandler implements XmlRpcManager.JMXHandler<List<String>, String>
{
    public KILL_CONNECTIONSHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod()
    {
        return XmlRpcCommands.KILL_CONNECTIONS;
    }

    public List<String> killConnectionImpl(byte[] kid) throws StreamBaseException
    {
        List<String> results = new ArrayList<String>();

        // A null id is the kill-all case: the XML-RPC path passes it when the request has no
        // parameter, and the JMX path passes it when its argument is empty.
        if(kid == null)
        {
            Msg.debug("KillAllConnections");
            for(ByteString id : server.getNode().getConnectionIds())
            {
                String result = server.killConnection(id);
                // Empty results are dropped, so killing three connections that each report nothing
                // yields an empty list rather than three blank entries.
                if (!Util.isEmpty(result)) results.add(result);
            }
        }
        else
        {
            ByteString killConnectionId = new ByteString(kid);
            Msg.debug("KillConnection: {0}", killConnectionId);
            String result = server.killConnection(killConnectionId);
            if (!Util.isEmpty(result)) results.add(result);
        }
        return results;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId, XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException
    {
        expectParameters(request, 0, 1);

        byte[] kid = null;
        if(request.getParameterCount() == 1)
            kid = (byte[])request.getParameter(0);
        return new XmlRpcManager.XmlRpcResponseImpl(killConnectionImpl(kid));
    }

    @Override
    public List<String> processJMX(String arg) throws StreamBaseException
    {
        if (Util.isEmpty(arg))
            return killConnectionImpl(null);
        else
            return killConnectionImpl(Util.fromHexString(arg));
    }
}
