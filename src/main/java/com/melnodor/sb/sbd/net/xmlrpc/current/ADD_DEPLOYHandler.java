/*
 * Loads a deployment into the running server, from bytes sent over XML-RPC or from a file path
 * given over JMX. The shared addDeployImpl first tries to read the bytes as an archive with
 * compilation info. If that fails, it treats them as deployment file text. For an archive it
 * writes the bytes to a temporary archive file and takes the runtime configuration from its
 * manifest's deployment. Either way the configuration goes to server.loadDeploy.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.classloader.JarClassLoader;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.codegen.FileSBAR;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.ContainerException;
import com.melnodor.sb.runtime.CompilationInfo;
import com.melnodor.sb.runtime.FileModuleLocator;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.sbd.DeployConf;
import com.melnodor.sb.sbd.RuntimeConf;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class ADD_DEPLOYHandler extends BaseXmlRpcHandler implements XmlRpcManager.JMXHandler<Object, Object[]> {

    public ADD_DEPLOYHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.ADD_DEPLOY;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth)
            throws StreamBaseException {
        // Takes the deploy bytes and at most one option. The only option accepted is exactly
        // "--verbose", and any other second parameter rejects the request.
        expectParameters(request, 1, 2);
        boolean verbose = false;
        if (request.getParameterCount() == 2) {
            String verboseParam = (String) request.getParameter(1);
            if (verboseParam.equals("--verbose")) {
                verbose = true;
            } else {
                throw new StreamBaseException(Msg.format("addDeploy: unable to parse options: {0}",
                        request.getParams()));
            }
        }
        byte[] deploy = (byte[]) request.getParameter(0); // deploy file contents bytes
        return new XmlRpcManager.XmlRpcResponseImpl(addDeployImpl(deploy, verbose));
    }

    @Override
    public Object processJMX(final Object[] args0) throws StreamBaseException {
        final String deployFile = (String) args0[0];
        // The JMX form names a file on the server side instead of sending bytes, and it always
        // runs in verbose mode.
        byte [] app = Util.readFileIntoBytes(new File(deployFile));
        List<String> results = addDeployImpl(app, true);
        // The list is converted to a String array for the JMX reply, with null passed through.
        if (results == null) {
            return null; // nothing to return
        }
        return results.toArray(new String[0]);
    }

    private List<String> addDeployImpl(final byte[] deploy, final boolean verbose) throws StreamBaseException {
        /*
         * The input is either an archive (SBAR) carrying compilation info, or the
         * text of a deployment file.
         */
        RuntimeConf deployConf = null;
        CompilationInfo ci = null;
        try {
            // Classifies the input by trying to read compilation info. A ContainerException means
            // the bytes are not an archive, and they are then decoded with the platform default
            // charset as deployment text.
            ci = Container.readCompilationInfo(deploy);
        } catch (ContainerException contEx) {
            // not an archive: parse the input as deployment file text
            deployConf = new DeployConf(new String(deploy), server.getNode().getEnv().getConfFile());
        }
        // deployConf is still null only when readCompilationInfo succeeded, so ci is set on this
        // branch.
        if (deployConf == null) {
            // archive: write it to a temporary file and read its deployment
            if (Util.isEmpty(ci.getDeploymentPath())) {
                // An archive without a deployment path in its manifest cannot be loaded and is
                // rejected before anything is written to disk.
                throw new StreamBaseException("Archive file manifest has no deployment file");
            }
            // The container manager chooses the temporary file name from the archive's deployment
            // path. A write failure is wrapped as a StreamBaseException.
            File tmpFile = server.getNode().getContainerManager().createSBARFileName(ci.getDeploymentPath());
            try {
                Util.writeFile(deploy, tmpFile);
            } catch (IOException ioe) {
                throw new StreamBaseException(ioe);
            }
            // The archive is opened with the TEMPORARY marker for JarClassLoader, matching the
            // temporary file it was written to.
            SBARGenerator.SBAR sbar = new FileSBAR(tmpFile, JarClassLoader.IsTemp.TEMPORARY);
            deployConf = sbar.getRuntimeConf(server.getNode().getEnv().getConfFile());
        }
        final ProgressMonitorWithWarnings monitor = ProgressMonitorWithWarnings.nullMonitor();
        // Module lookup for the deployment is based on the server process's current working
        // directory.
        server.loadDeploy(deployConf, new FileModuleLocator(new File(".")), false, monitor);
        if (verbose) {
            return constructReturnMessageList("Deploy added", monitor);
        }
        return Collections.emptyList();
    }
}
