/*
 * Handles FAST_FORWARD_TIME. It parses a millisecond count and makes sure the server runs on a
 * ControllableTimeService. It then checks that the request moves time forward, advances the clock,
 * and replies with the clock's target time as text.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.runtime.ControllableTimeService;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

import java.util.concurrent.TimeUnit;

/**
 * FAST_FORWARD_TIME: milliseconds [, "absolute"] -> moves the controllable time service forward by that much (or to that time); a wall-clock server is switched to a controllable clock that starts now.
 */
public class FAST_FORWARD_TIMEHandler extends BaseXmlRpcHandler {

    public FAST_FORWARD_TIMEHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.FAST_FORWARD_TIME;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
        expectParameters(request, 1, 2);
        long ms;
        try {
            // The parameter is converted to text and trimmed first, so both a numeric parameter
            // and " 500 " parse. Any other value becomes a StreamBaseException that names it.
            ms = Long.parseLong(String.valueOf(request.getParameter(0)).trim());
        } catch (NumberFormatException e) {
            throw new StreamBaseException(Msg.format("{0}: invalid time: {1}", getMethod().getDescription(), request.getParameter(0)));
        }
        ControllableTimeService ts;
        // Locking the server makes the check and the replacement one step, so two of these
        // requests running at once cannot each install a separate clock.
        synchronized (server) {
            if (server.getTimeService() instanceof ControllableTimeService) {
                ts = (ControllableTimeService) server.getTimeService();
            } else {
                // The new clock starts at the current wall-clock time, so a relative step moves
                // forward from now.
                ts = new ControllableTimeService(System.currentTimeMillis());
                server.setTimeService(ts);
            }
        }
        // Absolute mode is chosen only when the second parameter is exactly "absolute"; any other
        // second value means a relative step.
        boolean absolute = request.getParameterCount() == 2 && "absolute".equals(request.getParameter(1));
        // the controllable clock only moves forward
        if (absolute ? ms <= ts.getTargetTime() : ms <= 0) {
            throw new StreamBaseException(Msg.format("{0}: invalid time: {1}: the time only moves forward", getMethod().getDescription(), request.getParameter(0)));
        }
        if (absolute) {
            ts.advanceTo(ms);
        } else {
            ts.advanceBy(ms, TimeUnit.MILLISECONDS);
        }
        // The reply is the clock's target time, read after advancing, as decimal text.
        return new XmlRpcManager.XmlRpcResponseImpl(String.valueOf(ts.getTargetTime()));
    }
}
