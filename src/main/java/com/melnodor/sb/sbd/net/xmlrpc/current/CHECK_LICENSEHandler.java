/*
 * Answers the CHECK_LICENSE XML-RPC command by reading the licence held in LicenseHolder and
 * replying with an array of strings.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.license.LicenseHolder;
import com.melnodor.sb.util.license.SBLicenseFile;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

/**
 * CHECK_LICENSE: () -> the licence in force: "none" when no licence file is loaded (no restrictions), else its file and features.
 */
public class CHECK_LICENSEHandler extends BaseXmlRpcHandler {

    public CHECK_LICENSEHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.CHECK_LICENSE;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
        expectParameters(request, 0);
        SBLicenseFile license = LicenseHolder.getLicense();
        // The reply is one element here and two when a licence is loaded, so its length tells the
        // client which case applies.
        if (license == null) {
            return new XmlRpcManager.XmlRpcResponseImpl(new Object[] { "none" });
        }
        // The first element is the licence file's path. The second joins the feature names with
        // commas; for example, features A and B give "A,B".
        return new XmlRpcManager.XmlRpcResponseImpl(new Object[] { license.getFile().getPath(), Util.join(",", license.getFeatures()) });
    }
}
