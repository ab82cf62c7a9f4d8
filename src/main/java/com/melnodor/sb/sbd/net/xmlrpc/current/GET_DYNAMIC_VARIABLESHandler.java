/*
 * Handles GET_DYNAMIC_VARIABLES. It resolves a module path, fetches the module's dynamic-variable
 * tuple, and returns the tuple's schema and values.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

/**
 * GET_DYNAMIC_VARIABLES: modulePath -> the module's dynamic variables as one tuple: [schema XML, tuple as CSV].
 */
public class GET_DYNAMIC_VARIABLESHandler extends BaseXmlRpcHandler {

    public GET_DYNAMIC_VARIABLESHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.GET_DYNAMIC_VARIABLES;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
        expectParameters(request, 1);
        // The given module name is resolved together with the request path by parseContainer.
        Path modulePath = parseContainer(path, (String) request.getParameter(0));
        com.melnodor.sb.runtime.Module mod = server.getNode().getContainerManager().getModule(modulePath);
        Tuple t = mod.getDynamicVariables();
        if (t == null) { // a module without dynamic variables
            // A module with no dynamic variables gets an empty array rather than an error, so
            // clients must allow a zero-length reply.
            return new XmlRpcManager.XmlRpcResponseImpl(new Object[0]);
        }
        // The reply holds two strings in fixed order: the schema serialized to XML text first,
        // then the tuple's toString form.
        return new XmlRpcManager.XmlRpcResponseImpl(new Object[] { Xml.serialize(t.getSchema().as_xml()), t.toString() });
    }
}
