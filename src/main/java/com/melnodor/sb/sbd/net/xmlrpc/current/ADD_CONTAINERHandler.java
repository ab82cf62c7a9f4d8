/*
 * Adds a container to the running server from an application byte array and a list of command-line
 * style option strings, arriving either as an XML-RPC request or as a JMX call. Both entry points
 * reduce their input to a name, the bytes and an options array, then share addContainerImpl. That
 * method parses the options into settings and builds a ContainerDescriptor. It resolves modules
 * through the server's configuration file, adds the container suspended, waits for its artifacts
 * when a transaction is available, and only then starts it unless suspension was asked for. In
 * verbose mode it returns the monitor's messages.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.ParseException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.containers.ByteArrayContainerDescriptor;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.ContainerConnection;
import com.melnodor.sb.containers.ContainerDescriptor;
import com.melnodor.sb.containers.ContainerException;
import com.melnodor.sb.containers.TraceOptions;
import com.melnodor.sb.internal.ClientUtils;
import com.melnodor.sb.runtime.MultipleModuleResolver;
import com.melnodor.sb.runtime.Params;
import com.melnodor.sb.runtime.ResourcePathResolver;
import com.melnodor.sb.sbd.ConfFileResolver;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.handlers.OptionParser;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.ErrorKind;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;
import com.tibco.ep.sb.ads.ArtifactException;
import com.tibco.ep.sb.ads.internal.ArtifactService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Serves the ADD_CONTAINER command for XML-RPC through process and for JMX through processJMX,
 * with the arguments in the same order in both: container name, application bytes, then option
 * strings.
 */
public class ADD_CONTAINERHandler extends BaseXmlRpcHandler implements XmlRpcManager.JMXHandler<Object, Object[]> {

    public ADD_CONTAINERHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public boolean processInAThread() {
        return true;
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.ADD_CONTAINER;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth)
            throws StreamBaseException {
        // Requires at least the container name and the application bytes, with no upper limit
        // because every further parameter is an option string.
        expectParameters(request, 2, Integer.MAX_VALUE);
        // container name
        final String containerName = (String) request.getParameter(0);
        // application binary blob
        final byte[] application = (byte[]) request.getParameter(1);

        /*
         * The remaining parameters are options, processed in the same manner as client-side options.
         */
        final String[] args = new String[request.getParameterCount() - 2];
        // Shifts the parameters down by two into the options array, so a request of four
        // parameters such as name, bytes, "-t", "-s" yields args of length 2 holding "-t" and
        // "-s".
        for (int i = 2; i < request.getParameterCount(); i++) {
            args[i - 2] = (String) request.getParameter(i);
        }
        // The wrapped list is empty unless the options included verbose, in which case it carries
        // the monitor's messages.
        return new XmlRpcManager.XmlRpcResponseImpl(addContainerImpl(containerName, application, args));
    }

    @Override
    public Object processJMX(final Object[] args0) throws StreamBaseException {
        String containerName = (String) args0[0];
        final byte[] application = (byte[])args0[1];
        /*
         * The remaining arguments are options, processed in the same manner as client-side options.
         */
        final String[] args = new String[args0.length - 2];
        for (int i = 2; i < args0.length; i++) {
            args[i - 2] = (String) args0[i];
        }
        // The list built by addContainerImpl is dropped on this path, so JMX callers get no
        // messages even with the verbose option.
        addContainerImpl(containerName, application, args);
        // there is no result to return
        return null;
    }

    /**
     * Runs the whole add. It parses args with the same option set the client uses, folds each
     * option into the local settings below, and treats leftover positional arguments as stream
     * mappings. It then builds the descriptor, adds the container through the node, waits on
     * artifacts and starts the container. Any unparsable or unknown option, or a repeated datadir,
     * throws before the node is touched.
     */
    private List<String> addContainerImpl(String containerName, final byte[] application, final String[] args)
            throws StreamBaseException {
        // Defaults used when no option overrides them: both stream directions enabled, the
        // container started after adding, tracing off, and trace output buffered.
        Container.StreamStatus enqueueStatus = Container.StreamStatus.ENABLED;
        Container.StreamStatus dequeueStatus = Container.StreamStatus.ENABLED;
        List<String> moduleDirectories = new ArrayList<>();
        List<String> resourceDirectories = new ArrayList<>();
        boolean startContainer = true;
        String datadir = null;
        List<String> containerStreamMappings = new ArrayList<>();
        String traceFileBase = null;
        String tracePattern = null;
        boolean traceOverwrite = false;
        boolean traceOn = false;
        boolean traceCompress = false;
        boolean traceBuffered = true;
        String appName = null;

        // The single-letter ids given here are the values the switch below matches through
        // Option.getId, so a new option needs an entry both here and in the switch.
        OptionParser p = new OptionParser(new Option[] {
                OptionParser.multiArgOption("traceStreamPattern", 'p'), //$NON-NLS-1$
                OptionParser.argOption("traceFileBase", 'f'), //$NON-NLS-1$
                OptionParser.flagOption("traceOverwrite", 'o'), //$NON-NLS-1$
                OptionParser.flagOption("trace", 't'), //$NON-NLS-1$
                OptionParser.flagOption("traceCompress", 'z'), //$NON-NLS-1$
                OptionParser.argOption("traceBuffered", 'b'), //$NON-NLS-1$
                OptionParser.argOption("enqueue", 'e'), //$NON-NLS-1$
                OptionParser.argOption("dequeue", 'd'), //$NON-NLS-1$
                OptionParser.flagOption("suspend", 's'), //$NON-NLS-1$
                OptionParser.argOption("moduleSearch", 'm'), //$NON-NLS-1$
                OptionParser.multiArgOption("resourceSearch", 'r'), //$NON-NLS-1$
                OptionParser.argOption("datadir", 'D'), //$NON-NLS-1$
                OptionParser.multiArgOption("parameter", 'P'), //$NON-NLS-1$
                OptionParser.multiArgOption("containerScopeParameter", 'C'), //$NON-NLS-1$
                OptionParser.flagOption("verbose", 'v'),
                OptionParser.argOption("topLevelAppName", 'a') }); //$NON-NLS-1$
        Params containerScopeParams = new Params();
        Params moduleScopeParams = new Params();
        boolean verbose = false;

        CommandLine cline = null;
        try {
            // A parse failure is rethrown as a StreamBaseException naming the container and the
            // args as passed through ClientUtils.removeFileNameOption.
            cline = p.parse(args);
        } catch (ParseException pe) {
            throw new StreamBaseException(Msg.format("addContainer: {0} unable to parse options: {1}",
                    containerName, ClientUtils.removeFileNameOption(args)));
        }
        // Each parsed option updates one setting. Flag options set a boolean, and options with
        // values read them through getValue or getValues.
        for (Option cmdOpt : cline.getOptions()) {
            switch (cmdOpt.getId()) {
            case 'p':
                /*
                 *  Trace stream pattern; turns tracing on.
                 */
                traceOn = true;
                // Giving a pattern or a file base is enough to enable tracing, so -t is needed
                // only when neither is supplied.
                tracePattern = cmdOpt.getValue();
                break;
            case 'f':
                /*
                 *  The base name of the trace file; turns tracing on.
                 */
                traceOn = true;
                traceFileBase = cmdOpt.getValue();
                break;
            case 'o':
                /*
                 *  Overwrite the trace file if it exists already.  Default is false.
                 */
                traceOverwrite = true;
                break;
            case 't':
                /*
                 *  Turn on trace. Default is false.
                 */
                traceOn = true;
                break;
            case 'z':
                /*
                 *  Compress the trace file.  Default is false.
                 */
                traceCompress = true;
                break;
            case 'b':
                /*
                 *  If true the trace file is written in buffered mode.  Default is true.
                 */
                traceBuffered = Util.isTrue(cmdOpt.getValue());
                break;
            case 'e':
                /*
                 *  Enqueue status for the container.
                 */
                enqueueStatus = Container.StreamStatus.getStatus(cmdOpt.getValue());
                break;
            case 'd':
                /*
                 *  Dequeue status for the container.
                 */
                dequeueStatus = Container.StreamStatus.getStatus(cmdOpt.getValue());
                break;
            case 's':
                /*
                 *  If set, the container is left suspended after it is added.
                 */
                startContainer = false;
                break;
            case 'm':
                // Every value of this option is appended, and the list feeds the ConfFileResolver
                // built below.
                for (String md : cmdOpt.getValues()) {
                    moduleDirectories.add(md);
                }
                break;

            case 'r':
                for (String rd : cmdOpt.getValues()) {
                    resourceDirectories.add(rd);
                }
                break;

            case 'a':
                appName = cmdOpt.getValue();
                break;

            case 'D':
                // Only one data directory is allowed. A second -D fails with a message giving the
                // value already taken.
                if (datadir != null) {
                    throw new StreamBaseException(Msg.format("--{0} option already specified as: {1}", //$NON-NLS-1$
                            "datadir", datadir));
                }
                datadir = cmdOpt.getValue();
                break;

            case 'P':
                for (String moduleParam : cmdOpt.getValues()) {
                    // -P values become module-scope parameters and -C values become
                    // container-scope parameters. Both are wrapped as LocatedString and kept in
                    // the order given.
                    moduleScopeParams.addParam(LocatedString.wrap(moduleParam));
                }
                break;

            case 'v':
                /*
                 * make message logging verbose
                 */
                verbose = true;
                break;

            case 'C':
                for (String moduleParam : cmdOpt.getValues()) {
                    containerScopeParams.addParam(LocatedString.wrap(moduleParam));
                }
                break;

            // The help id is accepted and ignored, so it neither fails nor changes any setting.
            case 'h':
                break;

            // Any id not listed above makes the whole request fail with the same message as a
            // parse error.
            default:
                throw new StreamBaseException(Msg.format("addContainer: {0} unable to parse options: {1}",
                        containerName, ClientUtils.removeFileNameOption(args)));
            }
        }
        // process arguments
        final String[] positionalArgs = cline.getArgs();
        {
            // Arguments that are not options are taken as container stream mappings, in the order
            // given.
            for (String containerStreamMapping : positionalArgs) {
                containerStreamMappings.add(containerStreamMapping);
            }
        }
        TraceOptions traceOptions = new TraceOptions(traceOn, tracePattern, traceFileBase,
                traceOverwrite, traceCompress, traceBuffered);
        if (Msg.info()) {
            Msg.info("AddContainer {0}, containerStreamMappings: {1}", containerName, containerStreamMappings);
        }
        // The optional top-level application name from -a, which may be null, goes into the
        // descriptor together with the raw application bytes.
        ContainerDescriptor containerDescription = new ByteArrayContainerDescriptor(containerName, application, appName);
        containerDescription.setEnqueueStatus(enqueueStatus);
        containerDescription.setDequeueStatus(dequeueStatus);
        // Each mapping is parsed against the server's configuration file before the add, so a bad
        // mapping aborts the request before any container exists.
        addContainerConnections(containerDescription, containerStreamMappings, server.getNode().getEnv().getConfFile());
        // The container is always added suspended. This way it cannot run before its artifacts are
        // waited for; it is started further down only when -s was not given.
        containerDescription.setSuspendOnStartup(true);
        containerDescription.setDatadir(datadir);
        containerDescription.setTraceOptions(traceOptions);
        containerDescription.setContainerScopeParams(containerScopeParams);
        containerDescription.setModuleScopeParams(moduleScopeParams);
        
        // Suppress file and directory path errors
        containerDescription.addSuppressedError(ErrorKind.INVALID_DIRECTORY_PATH);
        containerDescription.addSuppressedError(ErrorKind.INVALID_FILE_NAME);
        containerDescription.addSuppressedError(ErrorKind.INVALID_FILE_SUFFIX);


        ProgressMonitorWithWarnings monitor = ProgressMonitorWithWarnings.nullMonitor();
        // Module lookup goes through the server's configuration file plus the -m and -r
        // directories. The MultipleModuleResolver pairs that resolver with a ResourcePathResolver,
        // and the configuration resolver is also passed to the node on its own.
        ConfFileResolver confFileResolver = new ConfFileResolver(server.getNode().getEnv().getConfFile(), moduleDirectories, resourceDirectories);
        ResourcePathResolver resourcePathResolver = new ResourcePathResolver();
        MultipleModuleResolver multipleResolver = new MultipleModuleResolver(confFileResolver, resourcePathResolver);
        server.getNode().addContainer(containerDescription, multipleResolver, confFileResolver, monitor);

        // This must come after the add, because on an artifact failure handleArtifacts removes the
        // container by name.
        handleArtifacts(containerName);

        if (startContainer) {
            // The flag is cleared on the descriptor before startAddedContainer is called, so the
            // started container is no longer marked to suspend on startup.
            containerDescription.setSuspendOnStartup(false);
            server.getNode().startAddedContainer(containerDescription);
        }

        if (verbose) {
            // The monitor is the null monitor created above, so the list holds the "added" line
            // plus whatever constructReturnMessageList draws from that monitor.
            return constructReturnMessageList(Msg.format("Container {0} added", containerName), monitor);
        } else {
            return Collections.emptyList();
        }
    }


    /**
     * Waits for the container's artifacts only when AbstractTransaction reports a transaction
     * available, and otherwise returns at once. On an ArtifactException it tries to remove the
     * container, ignores any failure of that removal, and rethrows the artifact error so the
     * caller sees the original cause.
     */
    private void handleArtifacts(String containerName) throws StreamBaseException {

        try {
            if (AbstractTransaction.transactionAvailable()) {
                // Wait for the container's artifacts
                ArtifactService.getArtifactService().containerArtifactWait(containerName);
            }
        } catch (ArtifactException e) {
            // Dispose of this container
            try {
                server.getNode().removeContainer(containerName);
            } catch (StreamBaseException e1) {
                // Ignore
            }
            // Rethrowing here compiles because ArtifactException must be a StreamBaseException,
            // the only checked type this method declares.
            throw e;
        }
    }

    /**
     * Converts each mapping string into a ContainerConnection tied to the descriptor's container
     * name and adds it to the descriptor. A null list adds nothing, and the first mapping that
     * fails to parse stops the loop with a ContainerException.
     */
    private void addContainerConnections(final ContainerDescriptor app, final List<String> containerStreamMappings,
            final SBDConf confFile) throws ContainerException {
        if (containerStreamMappings != null) {
            for (String mapping : containerStreamMappings) {
                final ContainerConnection sc;
                try {
                    sc = ContainerConnection.parseConnectionMapping(app.getContainerName(), mapping, null, confFile);
                } catch (ContainerException e) {
                    throw e;
                }
                app.addContainerConnection(sc);
            }
        }
    }
}
