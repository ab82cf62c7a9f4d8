/*
 * Lists or closes the open JDBC connections of the data sources declared in the conf file. The
 * handler first checks the action. It then walks every data-source element under the data-sources
 * module tag, skipping unnamed elements and those other than the one asked for. It reports one
 * line per data source with its count of open connections. The count is taken before closing, so a
 * close reply tells how many connections were released.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.jdbc.DataSourceInfo;
import com.melnodor.sb.sbd.ConfTag;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import org.w3c.dom.Element;

/**
 * MANAGE_JDBC_CONNECTIONS: "list" | "close" [data source] -> lists the JDBC data sources of the conf, with their open connections, or closes the open connections of one (all when none is named).
 */
public class MANAGE_JDBC_CONNECTIONSHandler extends BaseXmlRpcHandler {

    public MANAGE_JDBC_CONNECTIONSHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.MANAGE_JDBC_CONNECTIONS;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
        expectParameters(request, 1, 2);
        String action = (String) request.getParameter(0);
        // A second parameter narrows the work to the data source with that name, while null means
        // every data source.
        String only = request.getParameterCount() == 2 ? (String) request.getParameter(1) : null;
        // The action is checked before anything is touched, so a bad action closes nothing.
        if (!"list".equals(action) && !"close".equals(action)) {
            throw new StreamBaseException(Msg.format("{0}: unknown action {1}: expected list or close", getMethod().getDescription(), action));
        }
        List<String> result = new ArrayList<String>();
        // Xml.NOT_REQUIRED lets a conf with no data-sources tag give null, which yields an empty
        // result rather than an error.
        ConfTag dataSources = server.getNode().getEnv().getConfFile().getModuleTag(Xml.NOT_REQUIRED, "data-sources");
        if (dataSources != null) {
            for (Element e : Xml.elementsIter(dataSources.getTag(), "data-source")) {
                String name = Xml.attributeOrNull(e, "name");
                // Elements without a name attribute cannot be looked up and are skipped. A
                // requested name that matches no element gives an empty list, not an error.
                if (name == null || (only != null && !only.equals(name))) {
                    continue;
                }
                DataSourceInfo ds = server.getNode().getEnv().getDataSource(name);
                // The copy fixes both the count and the set to close before any release happens,
                // so releases during the loop below do not change what is iterated.
                List<Connection> open = new ArrayList<Connection>(ds.getOpenConnections());
                if ("close".equals(action)) {
                    for (Connection c : open) {
                        ds.actuallyReleaseConnection(c);
                    }
                }
                // For example, a source named db with two open connections and the close action
                // gives "db: 2 open connections closed".
                result.add(Msg.format("{0}: {1} open connections{2}", name, open.size(), "close".equals(action) ? " closed" : ""));
            }
        }
        // The list holds one line per matching data source, in the order the elements appear in
        // the conf.
        return new XmlRpcManager.XmlRpcResponseImpl(result);
    }
}
