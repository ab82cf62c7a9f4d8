/*
 * Reports the server's current time as a decimal string of milliseconds. A controllable time
 * service supplies its target time, and any other time service is bypassed in favour of the wall
 * clock.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.runtime.ControllableTimeService;
import com.melnodor.sb.runtime.TimeServiceInternal;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

/**
 * GET_TARGET_TIME: () -> the current time of the server's time service in milliseconds.
 */
public class GET_TARGET_TIMEHandler extends BaseXmlRpcHandler {

    public GET_TARGET_TIMEHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.GET_TARGET_TIME;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
        // No parameters are accepted.
        expectParameters(request, 0);
        TimeServiceInternal ts = server.getTimeService();
        // Only a ControllableTimeService has a target time, so every other service falls back on
        // System.currentTimeMillis. For example, a target time of 1000 is sent as the string
        // "1000".
        long t = ts instanceof ControllableTimeService ? ((ControllableTimeService) ts).getTargetTime() : System.currentTimeMillis();
        return new XmlRpcManager.XmlRpcResponseImpl(String.valueOf(t));
    }
}
