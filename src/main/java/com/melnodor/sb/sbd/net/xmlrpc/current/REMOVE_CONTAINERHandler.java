/*
 * Removes a named container from the node on an XML-RPC or JMX request, then asks the
 * ArtifactService to clean up for that container. Both paths run these two steps in the same
 * order. The XML-RPC path also accepts an optional --verbose flag that adds a confirmation message
 * to its response.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;
import com.tibco.ep.sb.ads.internal.ArtifactService;

import java.util.Arrays;

public class REMOVE_CONTAINERHandler extends BaseXmlRpcHandler implements XmlRpcManager.JMXHandler<Object, String>
{

    public REMOVE_CONTAINERHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod()
    {
        return XmlRpcCommands.REMOVE_CONTAINER;
    }

    @Override
    public Object processJMX(String containerName) throws StreamBaseException
    {
        server.getNode().removeContainer(containerName);
        artifactServiceCleanup(containerName);
        // JMX callers receive null; a failure surfaces only as an exception from removeContainer.
        return null;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId, XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException
    {
        // The request takes one or two parameters: the container name, optionally followed by the
        // --verbose flag.
        expectParameters(request, 1, 2);
        String containerName = (String)request.getParameter(0);
        boolean verbose = false;
        if(request.getParameterCount() == 2) {
            String verboseParam = (String)request.getParameter(1);
            // Any second parameter other than exactly "--verbose" is rejected before the container
            // is touched.
            if( ! verboseParam.equals("--verbose") ) {
                throw new StreamBaseException(Msg.format("removeContainer: {0} unable to parse options: {1}"
                                            , containerName
                                            , request.getParams()
                                            )
                                );
            }
            verbose = true;
        }
        Msg.info("RemoveContainer {0}", containerName);
        server.getNode().removeContainer(containerName);

        // Cleanup runs only after removeContainer returns, so if removal throws, the artifact
        // service is never asked to clean up.
        artifactServiceCleanup(containerName);

        if( verbose ) {
            return new XmlRpcManager.XmlRpcResponseImpl(Arrays.asList(new String[]{Msg.format("Container {0} removed", containerName)}));
        }
        else {
            return new XmlRpcManager.XmlRpcResponseImpl();
        }
    }

    /**
     * Lets the ArtifactService clean up after the removed container, when a
     * transaction is available.
     *
     * @param containerName
     */
    void artifactServiceCleanup(String containerName) {
        // When no transaction is available, cleanup is skipped without any error or message.
        if (AbstractTransaction.transactionAvailable()) {
            ArtifactService.getArtifactService().containerCleanup(containerName);
        }
    }

}
