/*
 * Boots a StreamBase server: the constructor checks the license, chooses the listen port and
 * builds the node, authenticator and module resolver. It then sets up HA, loads the startup
 * applications and starts the node before installing cluster notifiers and shutdown signal
 * handlers. runServer must be called afterwards: it binds the RPC server, registers it with JMX,
 * runs it on the environment's executor and blocks until it ends, then removes the notifiers and
 * shuts the node down. Shutdown from signals, the error listener or shutdownServer goes through
 * shutdownNetwork, which stores exitCode and closes the RPC server so that runServer returns.
 * Methods that delegate to rpcServer need runServer to have created it first.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.Constants;
import com.melnodor.sb.HATupleFields;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.classloader.JarClassLoader;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.client.internal.TransactionIsolationLevel;
import com.melnodor.sb.codegen.CompilationUnit;
import com.melnodor.sb.codegen.FileSBAR;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.ContainerConnection;
import com.melnodor.sb.containers.ContainerDescriptor;
import com.melnodor.sb.containers.ContainerException;
import com.melnodor.sb.containers.ContainerManager;
import com.melnodor.sb.containers.FileContainerDescriptor;
import com.melnodor.sb.containers.HAContainerManager;
import com.melnodor.sb.qt.dtm.runtime.DtmUtils;
import com.melnodor.sb.runtime.CompilationInfo;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.ExtractedBundleSBAR;
import com.melnodor.sb.runtime.FileModuleLocator;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.runtime.MultipleModuleResolver;
import com.melnodor.sb.runtime.NoSuchComponentException;
import com.melnodor.sb.runtime.RunnableText;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.RuntimeUtil;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.runtime.Shutdown;
import com.melnodor.sb.runtime.SystemApp;
import com.melnodor.sb.runtime.ThreadStats;
import com.melnodor.sb.runtime.TimeServiceInternal;
import com.melnodor.sb.runtime.dtm.notifiers.NotifierManager;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.runtime.plaf.JavaThreadStats;
import com.melnodor.sb.sbd.net.NetServer;
import com.melnodor.sb.sbd.net.StreamBaseJmxAgent;
import com.melnodor.sb.sbd.net.StreamBaseRPCServer;
import com.melnodor.sb.security.SecurityAuthService;
import com.melnodor.sb.security.SecurityProperties;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Version;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.util.license.LicenseHolder;
import com.melnodor.sb.util.license.SBLicenseFile;
import com.melnodor.sb.util.license.StudioArg;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarFile;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.eclipse.core.runtime.SubMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * Contains the operations exposed over the StreamBase Server Management Interface
 * 
 */
public class StreamBaseServer implements AuthServiceProvider {
    /**
     * The anonymous subclass's enclosing class resolves to this class, so the logger is named
     * after it without a class literal; being static, it is also reachable from the static nested
     * signal handler.
     */
    private static final Logger logger = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    /**
     * Exit codes that runServer returns; SHUTDOWN_SUCCESS is the starting value of exitCode.
     */
    public static final int SHUTDOWN_SUCCESS = 0;
    public static final int SHUTDOWN_FAILURE = 1;
    /**
     * Assigned once in the constructor and shared with the RPC server through getNode; the
     * constructor's catch block uses the local serverNode instead, since this final field may not
     * be assigned there yet.
     */
    private final StreamBaseNode node;
    /**
     * Computed once in the constructor from the listen port, so it has to be built after
     * listenPort is set.
     */
    private final String statusBaseMessage;
    /**
     * Registered as the environment's last error listener so that evaluation errors whose action
     * is shutdown stop the server.
     */
    private final ShutdownErrorListener shutdownErrorListener = new ShutdownErrorListener();
    private final AuthService authenticator;
    /**
     * Comes from the command line, or from the server section's tcp-port when the command line
     * passes -1.
     */
    private final int listenPort; // The TCP port the server listens on.
    /**
     * Atomic because signal handlers, the error listener and shutdown requests may set it on other
     * threads while runServer reads it once its blocking wait ends.
     */
    private AtomicInteger exitCode = new AtomicInteger(SHUTDOWN_SUCCESS);
    /**
     * Null until runServer runs; listConnections, killConnection, checkDequeueConnection and the
     * connection lookup in describe all dereference it.
     */
    private StreamBaseRPCServer rpcServer;
    /**
     * The bundle's resolver when the command line names a .sbbundle, otherwise the environment's;
     * every loadDeploy call puts it first in its resolver chain.
     */
    private final ModuleResolver moduleResolver;
    private final NetServer.StateChangeListener serverListener;
    private final boolean quietStartupShutdownMessages;
    /**
     * Read from the server section with -1 as the value when the parameter is absent, and handed
     * unchanged to the RPC server.
     */
    private final int maxPersistentConnections;
    /**
     * The same name is used to register the RPC server and to unregister it in shutdownServer, so
     * both see the value of the system property read at construction.
     */
    private final String STREAMBASE_JMX_MANAGEMENT_NAME = Util.getSystemProperty(
            "streambase.jmx.server.name", "StreamBase:type=Server,name=Management");
    /**
     * Wall-clock milliseconds taken in the constructor, before the node is built, and reported
     * through getStartTime.
     */
    private final long startTimeMS;
    /**
     * False when the environment delegates the shutdown lifecycle; in that case runServer adds no
     * JVM hook and the constructor installs no signal handlers.
     */
    private final boolean registerJVMShutdownHook;

    /**
     * Runs an action for one named signal and then chains to the handler that was installed before
     * it; creating an instance installs it, so callers need not keep the reference.
     */
    private static class SBSignalHandler implements SignalHandler {
        private final SignalHandler oldHandler;
        private final Runnable action;

        /**
         * The null check runs before Signal.handle, so a null action fails without anything being
         * installed for the signal.
         */
        private SBSignalHandler(String signalName, Runnable action) {
            if (action == null) {
                throw new NullPointerException();
            }
            Signal diagSignal = new Signal(signalName);
            // Signal.handle installs this handler and returns the previous one, which handle
            // forwards to later.
            oldHandler = Signal.handle(diagSignal, this);
            this.action = action;
        }

        @Override
        public void handle(Signal signal) {
            // The action runs first, then the previous handler, so stopping the server precedes
            // any chained behaviour.
            try {
                logger.trace("{}: signal handler called.  Running: {}", signal.getName(),
                        action.getClass().getName());
                action.run();
                // The default and ignore dispositions are skipped, so only a real handler
                // installed earlier is chained.
                if ((oldHandler != SIG_DFL) && (oldHandler != SIG_IGN)) {
                    logger.trace("{}: Calling oldHandler: {}", signal.getName(), oldHandler
                                    .getClass().getName());
                    oldHandler.handle(signal);
                }
            } catch (Throwable t) {
                DtmUtils.checkForTransactionException(t);
                logger.debug(t.getMessage(), t);
                logger.error("Exception throw during signal handling of signal: {}", signal
                                .getName(), t);
            }
        }
    }

    /**
     * Action attached to each configured shutdown signal: it stops all containers and then closes
     * the network with the success exit code.
     */
    private class ShutdownSignalHandler implements Runnable {
        final String signal;

        public ShutdownSignalHandler(String signal) {
            this.signal = signal;
        }

        @Override
        public void run() {
            logger.debug("caught signal {}, running shutdown handler!", signal);
            try {
                node.shutdown(StreamBaseNode.SHUTDOWN_EVERYTHING); // stop all the containers (i.e. apps)
            } catch (StreamBaseException e) {
                logger.debug("Shutdown exception {}", e);
                logger.error("Shutdown exception {}", ErrorFormatter.format(e));
            } finally {
                // In a finally block so the RPC server is closed, and runServer released, even
                // when stopping the node throws; the exit code stays SHUTDOWN_SUCCESS in that case
                // too.
                shutdownNetwork(SHUTDOWN_SUCCESS);
            }
        }
    }

    /**
     * Generic Error handler for the server proper.
     * 
     * If the exception carries no action, the action is derived from the class of the exception.
     */
    private class ShutdownErrorListener implements RuntimeEnv.ErrorListener {
        /**
         * Acts only when the resolved action equals SHUTDOWN; any other action is ignored by this
         * listener.
         */
        @Override
        public void error(EvalException e) {
            // An action carried on the exception wins; otherwise Errors.forClass maps the
            // exception class to an error type whose action is used.
            String action = e.getAction();
            if (action == null) {
                Errors.Type errorType = Errors.forClass(e.getClass());
                action = errorType.getAction().toString();
            }

            // Actions are compared as strings because EvalException carries the action as a
            // String.
            if (Errors.Action.SHUTDOWN.toString().equals(action)) {
                // Make a tuple so we get a pretty error message
                try {
                    // The tuple exists only to log the error in tuple form; failing to build it is
                    // logged and shutdown still goes ahead.
                    Tuple errorTuple = Errors.createErrorTuple(node.getEnv(), e);
                    logger.error("Shutdown Error on Error Stream: {}", errorTuple.toString(',', '"',
                                                                                           true));
                } catch (StreamBaseException exception) {
                    logger.error("Unable to create error tuple: {}: for error: {}", exception, e);
                }
                try {
                    // Passes SHUTDOWN_EVERYTHING as the container name and SHUTDOWN_FAILURE as the
                    // exit code; in shutdownServer the name decides whether only the node is
                    // stopped or the network is closed.
                    shutdownServer(StreamBaseNode.SHUTDOWN_EVERYTHING, SHUTDOWN_FAILURE);
                } catch (StreamBaseException exception) {
                    logger.debug("Shutdown error on EvalException: {}: for error: {}", exception, e);
                }
            }
        }
    }

    /**
     * Throws when the license does not allow this run; the constructor calls it first, before the
     * environment is given this server.
     */
    private static void validateLicense(String studioTime, SBDConf conf) throws StreamBaseException {
        // Returns early, skipping every check, only when the test property is set and the version
        // constant is the placeholder string.
        if (Boolean.getBoolean("streambase.test.ignore-no-version")
                && Version.VERSION_STRING == "no.version.defined") {
            // allow empty version string for testing when requested by properties
            return;
        }
        try {
            // A license file is optional; when none is found, LicenseHolder keeps whatever license
            // it already had and the feature checks below still run.
            File foundLicense = SBLicenseFile.findLicense();
            if (null != foundLicense) {
                SBLicenseFile license = new SBLicenseFile(foundLicense, Version.VERSION_STRING);
                logger.debug("License file: " + license.getFile() + " studio: " + studioTime);
                if (!license.isValid()) {
                    throw new StreamBaseException(license.getErrorMessage());
                }
                if (license.hasWarnings()) {
                    logger.warn(license.getWarningMessage());
                }
                LicenseHolder.setLicense(license);
            }
            // Without the command line feature, a studio argument must be present and must pass
            // StudioArg.validArg; an empty one and an invalid one give different messages.
            if (!LicenseHolder.allowFeature("command line sbd")) {
                if (Util.isEmpty(studioTime)) {
                    throw new StreamBaseException("Developer Edition: sbd can only be run from Studio");
                }
                if (!StudioArg.validArg(studioTime)) {
                    throw new StreamBaseException("Invalid studio cookie");
                }
                logger.debug("studio cookie is ok");
            }
            // Merely having a security section in the configuration counts as enabling security,
            // which the license must then allow.
            boolean security = conf.getModuleTag(Xml.NOT_REQUIRED, "security") != null;
            if (security && !LicenseHolder.allowFeature("security")) {
                throw new StreamBaseException("Security cannot be enabled with this license");
            }
        } catch (SBLicenseFile.LicenseFileException e) {
            // License file errors are rethrown as StreamBaseException so callers deal with one
            // exception type.
            throw new StreamBaseException(e);
        }
    }

    /**
     * Starts up the StreamBase Server Management interface, as well as the StreamBase Node itself.
     * 
     * @param cmdLinePort TCP Port the server listens on, or -1 to use the configured port
     */
    public StreamBaseServer(RuntimeEnv env, String cmdLineAppPath, String studioTime, int cmdLinePort, boolean suspendAppsOnStartup,
            NetServer.StateChangeListener listener, SBARGenerator.SBAR systemSBAR, boolean quiet)
            throws StreamBaseException {
        
        // The license is checked before env.setStreamBaseServer, so a license failure leaves the
        // environment untouched.
        validateLicense(studioTime, env.getConfFile());
        env.setStreamBaseServer(this);
        
        // The port is fixed before createStatusMessage, which reads it through getListenPort.
        listenPort = determineListenPort(env.getConfFile(), cmdLinePort);
        this.serverListener = listener;

        this.quietStartupShutdownMessages = quiet;
        // The same flag decides later whether signal handlers are installed here and whether
        // runServer registers the JVM hook.
        this.registerJVMShutdownHook = !env.isDelegateShutdownLifecycle();
        
        this.startTimeMS = System.currentTimeMillis();
        statusBaseMessage = createStatusMessage();

        // A null monitor; warnings collected during loading are printed on both the success and
        // the failure path.
        ProgressMonitorWithWarnings monitor = ProgressMonitorWithWarnings.nullMonitor();
        // Kept as a local so the catch block can tell whether the node was created, since the
        // final field may not be assigned when an exception arrives.
        StreamBaseNode serverNode = null;
        try {
            // shared between multi-core node & rpc server
            serverNode = newNode(env, systemSBAR);
            node = serverNode;

            // We now listen for evaluation-time errors, in case an Operator
            // encounters an error that causes us to shutdown.
            node.getEnv().setLastErrorListener(shutdownErrorListener);

            // -1 is the value used when the server section does not set
            // max-persistent-connections.
            maxPersistentConnections = node.getEnv().getConfFile().getIntParameter(-1, "server", "max-persistent-connections");

            // The returned queue size is not kept here.
            TupleQueue.getMaxQueueSize(node.getEnv().getConfFile());

            // Created before the URI below, because the authenticator rewrites that URI.
            authenticator = setupAuthenticator();
            SecurityProperties securityProps = new SecurityProperties(node.getEnv().getConfFile());
            final String secureProfileName = securityProps.getSecureCommunicationProfileName();
            // SSL is on only when the secure communication profile name is non-null and non-empty.
            boolean useSSL = ((secureProfileName != null) && (secureProfileName.length() > 0));

            // The URI uses localhost and the listen port; rewriteURI may adjust it before the
            // environment stores it.
            StreamBaseURI baseURI = new StreamBaseURI("localhost", "", getListenPort(), useSSL, null);
            node.getEnv().setURI(this.authenticator.rewriteURI(baseURI));

            // Was an .sbbundle file specified?
            if ((cmdLineAppPath != null) && isBundle(cmdLineAppPath)) {
                // The resolver comes from the bundle archive, and the typecheck environment
                // receives the same file opened as a JarFile; an IOException opening it is wrapped
                // in StreamBaseException.
                moduleResolver = new FileSBAR(new File(cmdLineAppPath), JarClassLoader.IsTemp.NOT_TEMPORARY).getResolver();
                try {
                    node.getEnv().getTypecheckEnv().setBundle(new JarFile(cmdLineAppPath));
                } catch (IOException e) {
                    throw new StreamBaseException(e);
                }
            } else {
                moduleResolver = node.getEnv().getModuleResolver();
            }
            // Applications are loaded before node.start, and HA is configured and checked inside
            // this call.
            loadAppsOnStartup(cmdLineAppPath, suspendAppsOnStartup, monitor);

            RuntimeUtil.printWarnings(monitor);
            // The node is started before the notifiers are installed, so cluster changes reach
            // containers that are already running.
            node.start();
            // on the node, the cluster notifiers hand node, quorum and partition changes to the containers
            clusterNotifiers(true);
        } catch (StreamBaseException e) {
            // On failure the warnings are printed, then the node is shut down if it exists,
            // otherwise the global Shutdown runs, and the exception is rethrown; only
            // StreamBaseException is handled this way.
            RuntimeUtil.printWarnings(monitor);
            if (serverNode != null) {
                serverNode.shutdown(StreamBaseNode.SHUTDOWN_EVERYTHING);
            } else {
                Shutdown.doShutdown();
            }
            throw e;
        }
        // Signal handlers are installed only after construction has succeeded, so a signal during
        // startup reaches whatever handlers were there before.
        if (!env.isDelegateShutdownLifecycle()) {
            setupSignalHandlers();
        }
        Shutdown.ensureLoaded();
    }

    /**
     * Returns a formatted String showing the current connections (the output of a StreamBase
     * 'list' command)
     * 
     * @param args
     * @return formatted list of connections
     * @throws StreamBaseException
     */
    public String listConnections(List<String> args) throws StreamBaseException {
        // Delegates to the RPC server, which exists only after runServer has started.
        return rpcServer.listConnections(args);
    }

    /**
     * A case-sensitive suffix test; the path must not be null.
     */
    public static boolean isBundle(String cmdLineAppPath) {
        return cmdLineAppPath.endsWith(".sbbundle");
    }

    public ContainerManager getContainerManager() {
        // Returns null when the node is null, otherwise the node's container manager.
        if (node != null) {
            return node.getContainerManager();
        }
        return null;
    }

    /**
     * SHUTDOWN_SIGNALS is split on commas, for example "INT,TERM" installs two handlers; empty
     * entries and the value NONE install nothing, and entries are used without trimming.
     */
    private void setupSignalHandlers() {
        String[] list = CompilerProperties.getInstance().SBD.SHUTDOWN_SIGNALS.split(",");
        for (String signal : list) {
            if (!Util.isEmpty(signal) && !"NONE".equals(signal)) {
                new SBSignalHandler(signal, new ShutdownSignalHandler(signal));
            }
        }
    }

    private int determineListenPort(ConfFile confFile, int cmdLinePort) throws StreamBaseException {
        // -1 means no port was given on the command line: 10000 from the command line wins, while
        // -1 falls back to the server section's tcp-port and then StreamBaseURI.DEFAULT_PORT.
        if (cmdLinePort != -1) {
            return cmdLinePort;
        }
        return confFile.getIntParameter(StreamBaseURI.DEFAULT_PORT, "server", "tcp-port");
    }

    /**
     * Listens for and handles requests from clients. This blocks the calling thread until the
     * server stops.
     * 
     * @return exitCode that would be returned by the sbd main.
     * @throws StreamBaseException on a failure that makes the server exit
     */
    public int runServer() throws StreamBaseException {
        // The JVM hook is registered here rather than in the constructor, and only when the
        // environment does not delegate the shutdown lifecycle.
        if (registerJVMShutdownHook) {
            Shutdown.registerJVMShutdownHook();
        }
        InetSocketAddress addr;

        final ConfFile conf = getNode().getEnv().getConfFile();
        // With security localhost-only set, the socket binds to the loopback address; otherwise it
        // binds the port on all interfaces.
        if (conf.getBooleanParameter(false, "security", "localhost-only")) {
            addr = new InetSocketAddress(InetAddress.getLoopbackAddress(), getListenPort());
            logger.info("Security is on: listening on localhost only");
        } else {
            addr = new InetSocketAddress(getListenPort());
        }
        // The RPC server is created here, not in the constructor, so methods that delegate to
        // rpcServer depend on runServer having been entered.
        rpcServer = new StreamBaseRPCServer(this, addr,
                                            this.getNode().getEnv().getExecutorService(),
                                            serverListener, maxPersistentConnections, quietStartupShutdownMessages);

        // Registration needs rpcServer to be non-null, so it comes after construction and before
        // the server task starts.
        registerJmx();

        // The server runs as a task on the environment's executor; its Future yields a Throwable
        // describing how it ended, or null.
        Future<Throwable> rpcServerFuture = this.getNode().getEnv().getExecutorService().submit(rpcServer);

        try {
            try {
                // get blocks until the server task finishes, normally after shutdownNetwork closes
                // it; a non-null result is rethrown so the outer catch records a failure.
                Throwable result = rpcServerFuture.get();

                if (result != null) {
                    throw result;
                }
            } finally {
                // Nested finally blocks keep the cleanup going: the node is shut down even if
                // removing the notifiers fails, and the executor wait happens even if the node
                // shutdown fails.
                try {
                    try {
                        clusterNotifiers(false);
                    } finally {
                        node.shutdown(StreamBaseNode.SHUTDOWN_EVERYTHING);
                    }
                } finally {
                    try {
                        // Waits at most five seconds for the executor's tasks to finish and only
                        // logs whether it finished in time; an interrupt is logged and ignored.
                        boolean result = this.getNode().getEnv().getExecutorService().awaitTermination(5, TimeUnit.SECONDS);
                        logger.debug("ExecutorService.awaitTermination result: {}", result);
                    } catch (InterruptedException e) {
                        logger.debug(e.getMessage(), e);
                    }
                }
            }
        } catch (Throwable e) {
            // Any throwable from the server task or the cleanup sets SHUTDOWN_FAILURE; otherwise
            // the return value is whatever shutdownNetwork last stored, SHUTDOWN_SUCCESS by
            // default.
            DtmUtils.checkForTransactionException(e);

            exitCode.set(SHUTDOWN_FAILURE);
            logger.debug("Exception thrown on server shutdown", e);
            logger.error(ErrorFormatter.format(e));
        }

        return exitCode.get();
    }

    /** Installs (or removes) this engine's cluster notifiers when running on the node. */
    private void clusterNotifiers(boolean install) throws StreamBaseException {
        if (AbstractTransaction.transactionAvailable() && !AbstractTransaction.isSimulation()) {
            new AbstractTransaction("clusterNotifiers", TransactionIsolationLevel.NONE) {
                @Override
                public void executeTaskImpl() {
                    if (install) {
                        NotifierManager.installNotifiers(StreamBaseServer.this);
                    } else {
                        NotifierManager.removeNotifiers();
                    }
                }
            }.executeTask();
        }
    }

    /**
     * JMX registration is optional: a name already registered in this JVM is logged at debug, any
     * other failure as a warning, and neither stops the server.
     */
    private void registerJmx() {
        MBeanServer mbs = StreamBaseJmxAgent.getDefault().getMBeanServer();
        try {
            if (CompilerProperties.getInstance().SYSTEM.JMX_MANAGEMENT_ENABLED) {
                mbs.registerMBean(rpcServer, new ObjectName(this.STREAMBASE_JMX_MANAGEMENT_NAME));
            }
        } catch (InstanceAlreadyExistsException e) {
            logger.debug(Msg.format("Unable to register MBean {0}: it already exists in this JVM",
                                    STREAMBASE_JMX_MANAGEMENT_NAME), e);
        } catch (Exception e) {
            logger.debug("Unexpected exception registering with JMX", e);
            logger.warn(Msg.format("Failed to register StreamBase Server with MBean server: {0}", e.getMessage()));
        }
    }


    /**
     * Thread statistics are attached when the platform supports them; an
     * UnsupportedOperationException is logged and the node is still created with this server as
     * its owner.
     */
    private StreamBaseNode newNode(RuntimeEnv env, SBARGenerator.SBAR systemSBAR)
            throws StreamBaseException {
        try {
            ThreadStats ts = new JavaThreadStats();
            env.setThreadStats(ts);
        } catch (UnsupportedOperationException e) {
            logger.info(e.getMessage(), e);
        }
        return new StreamBaseNode(env, systemSBAR, this);
    }

    /**
     * See if the given connection id can be dequeued
     * 
     * @throws StreamBaseException if it can't be dequeued
     */
    public void checkDequeueConnection(ByteString connId) throws StreamBaseException {
        // Throws through the RPC server when the connection cannot be dequeued, so runServer must
        // have created it.
        this.rpcServer.checkDequeueConnection(connId);
    }

    /**
     * Returns amount of memory used by the VM in kilobytes.
     */
    public long getMemoryUsageKB() {
        // Runtime.totalMemory is the heap currently reserved by the JVM, free space included;
        // 268435456 bytes gives 262144.
        return Runtime.getRuntime().totalMemory() / 1024;
    }

    public long getStartTime() {
        return startTimeMS;
    }

    /**
     * The exit code is stored before the RPC server closes, so runServer, released by the close,
     * returns that code; before runServer only the code is stored.
     */
    protected void shutdownNetwork(int exitCode) {
        logger.debug("StreamBase Server shutting down");
        this.exitCode.set(exitCode);
        if (this.rpcServer != null) {
            rpcServer.close();
        }
    }

    /**
     * Builds the fixed status prefix, for example "sbd at myhost:10000; pid=4242; version="
     * followed by the version string and a semicolon.
     */
    private String createStatusMessage() {
        int pid = Util.getpid();
        String hostName = Util.getHostName();

        String msg = "sbd at " + hostName + ":" + getListenPort() + "; pid=" + pid
                             + "; version=" + Version.VERSION_STRING + ";";
        return msg;
    }

    /**
     * Chooses the authenticator: a password-file or custom authenticator when authentication is
     * enabled, security when the security properties ask for authentication, otherwise a null
     * authenticator. Asking for both is an error, and the security properties are closed on every
     * path.
     */
    private AuthService setupAuthenticator() throws StreamBaseException {
        SBDConf conf = this.node.getEnv().getConfFile();
        final boolean authEnabled = conf.getBooleanParameter(false, "authentication", "enabled");
        SecurityProperties secProps = new SecurityProperties(conf);
        try {
            if (authEnabled && secProps.useAuthentication()) {
                throw new StreamBaseException("Cannot enable both authentication and security in a single sbconf file");
            }

            if (!authEnabled) {
                if (secProps.useAuthentication()) {
                    logger.debug("Using security");
                    return new SecurityAuthService(conf);
                }
                logger.debug("Authentication is disabled");
                return new NullAuthenticator();
            }
            final String authType = this.node.getEnv().getConfFile().getParameter(
                    "sb-password-file", "authentication", "type");
            logger.debug("Using authService: {}", authType);
            // sb-password-file is both the default type and the value that selects the built-in
            // password file; any other value is treated as a class name.
            if ("sb-password-file".equals(authType)) {
                return new AuthPasswordFile(this.node.getEnv().getConfFile());
            }
            try {
                // The class is created by reflection with no constructor arguments and cast to
                // AuthService; a lookup failure is rethrown with the class name in the message.
                return (AuthService) Util.newInstanceForClass(authType, (Object[]) null);
            } catch (StreamBaseException e) {
                throw new StreamBaseException(Msg.format("Unable to find authentication class: {0}", authType), e);
            }
        } finally {
            secProps.close();
        }
    }

    /**
     * Runs after the startup applications are loaded, because a named ha-container must by then
     * exist as a container; an empty or absent name passes.
     */
    private void checkHA() throws HAException {
        String haContainer;
        try {
            haContainer = this.node.getEnv().getConfFile().getParameter(Xml.NOT_REQUIRED, "high-availability", "ha-container");
        } catch (StreamBaseException e) {
            throw new HAException("HA setup error", e);
        }
        if ( ! Util.isEmpty(haContainer)) {
            // If it was specified, but doesn't exist, this is an error
            if ( ! this.node.getContainerManager().containerExists(haContainer)) {
                throw new HAException(Msg.format("{0}: HA container: {1} is not setup in the .sbconf file", "HA setup error", haContainer));
            }
        }
    }

    /**
     * Reads the high-availability section before any application is loaded: it sets the initial
     * leadership status, then parses enabled and checks it against ha-container. HAException
     * passes through unchanged, and other configuration errors are wrapped in one.
     */
    private void setupHA() throws HAException {
        try {
            String value = this.node.getEnv().getConfFile().getParameter(
                    Constants.LeadershipStatus.LEADER.toString(), "high-availability", "leadership-status");
            try {
                // Uses the non-notifying setter, so no HA tuple is enqueued on the control stream
                // while no containers exist yet; the default is LEADER.
                setLeadershipStatusNoNotify(Constants.LeadershipStatus.decode(value));
            } catch (IllegalArgumentException e) {
                throw new HAException(Msg.format("{0}: {1}", "HA setup error", e.getMessage()));
            }

            // Upper-casing lets values such as "auto" or "true" match the enum constants; an
            // unknown value reports the valid list.
            String enabledString = this.node.getEnv().getConfFile().getParameter(
                    SBDConf.HA.EnabledValues.OFF.toString(),
                    "high-availability",
                    "enabled").toUpperCase();
            SBDConf.HA.EnabledValues enabledFlag = SBDConf.HA.EnabledValues.OFF;
            try {
                enabledFlag = SBDConf.HA.EnabledValues.valueOf(enabledString);
            } catch (IllegalArgumentException e) {
                throw new HAException(Msg.format("{0}: \"{1}\" section, Invalid value \"{2}\" for param \"{3}\", valid values {4}",
                                                 "HA setup error",
                                                 "high-availability",
                                                 enabledString,
                                                 "enabled",
                                                 Arrays.asList(SBDConf.HA.EnabledValues.values())));
            }

            final String haContainer = this.node.getEnv().getConfFile().getParameter(
                    Xml.NOT_REQUIRED,
                    "high-availability",
                    "ha-container");

            // process legacy boolean values
            if (enabledFlag == SBDConf.HA.EnabledValues.TRUE) {
                // A legacy enabled value of true becomes AUTO when ha-container is empty and
                // CUSTOM when it names a container, so "true" with "myHA" is treated as CUSTOM.
                enabledFlag = Util.isEmpty(haContainer)
                    ? SBDConf.HA.EnabledValues.AUTO
                    : SBDConf.HA.EnabledValues.CUSTOM;
            }

            switch (enabledFlag) {
            // Unreachable after the mapping above, so it is reported as an illegal state instead
            // of a configuration error.
            case TRUE:
                // legacy values were already processed above
                throw new IllegalStateException(Msg.format("{0}: Unexpected enum value: \"{1}\", enum should have been reset",
                                                           "HA setup error",
                                                           enabledFlag));

            case AUTO:
                if ( ! Util.isEmpty(haContainer)) {
                    throw new HAException(Msg.format("{0}: \"{1}\" section param \"{2}\" must be empty when param \"{3}\" is set to \"{4}\"",
                                                     "HA setup error",
                                                     "high-availability",
                                                     "ha-container",
                                                     "enabled",
                                                     enabledFlag));
                }
                // AUTO instantiates the HA container manager class named in the compiler
                // properties and hands it this node.
                final HAContainerManager haCM = (HAContainerManager)Util.newInstanceForClass(CompilerProperties.getInstance().HA.HA_CONTAINER_MANAGER_CLASS);
                haCM.addContainer(this.getNode());
                break;

            case CUSTOM:
                // CUSTOM requires a named ha-container and forbids an ha-application section.
                if (Util.isEmpty(haContainer)) {
                    throw new HAException(Msg.format("{0}: \"{1}\" section param \"{2}\" must be set when param \"{3}\" is set to \"{4}\"",
                                                     "HA setup error",
                                                     "high-availability",
                                                     "ha-container",
                                                     "enabled",
                                                     enabledFlag));
                }
                if (this.node.getEnv().getConfFile().hasModule("high-availability",
                                                               "ha-application")) {
                    throw new HAException(Msg.format("{0}: It is invalid for \"{1}\" section param \"{2}\" to be set to \"{3}\" and also have a \"{4}\" section",
                                                     "HA setup error",
                                                     "high-availability",
                                                     "enabled",
                                                     enabledFlag,
                                                     "ha-application"));
                }
                break;

            default:
                // nothing to set up
                break;
            }
        } catch (HAException e) {
            throw e;
        } catch (StreamBaseException e) {
            throw new HAException("HA setup error", e);
        }
    }

    /**
     * Adds containers in list order, one progress unit each, and stops at the first failure,
     * leaving earlier ones added; loadDeploy removes those. done runs on the monitor whether or
     * not adding succeeds.
     */
    void addAllContainers(List<? extends ContainerDescriptor> apps, ModuleResolver resolver, ProgressMonitorWithWarnings monitor) throws StreamBaseException {
        SubMonitor progress = SubMonitor.convert(monitor, apps.size());
        try {
            for (ContainerDescriptor app : apps) {
                logger.debug("Loading app {} into container {}", app, app.getContainerName());
                node.addContainer(app, resolver, null, monitor.wrap(progress.newChild(1)));
            }
        } finally {
            if (monitor != null) {
                monitor.done();
            }
        }
    }

    /**
     * Loads a deploy file from disk; the file's own directory is added as a module location, so
     * modules next to the file can be resolved.
     */
    public void loadDeployFile(String deployFilePath, ModuleResolver additionalModuleResolver)
                                                                                              throws StreamBaseException,
                                                                                              FileNotFoundException {
        DeployConf deploy = new DeployConf(new File(deployFilePath),
                                           node.getEnv().getConfFile());
        File dotDirectory = new File(deployFilePath).getAbsoluteFile().getParentFile();
        ModuleResolver withDeployConfDirectory = new MultipleModuleResolver(additionalModuleResolver,
                                                                            new FileModuleLocator(dotDirectory));
        // Containers here are not suspended by default and no progress is reported.
        loadDeploy(deploy, withDeployConfDirectory, false, ProgressMonitorWithWarnings.nullMonitor());
    }

    /**
     * Adds the containers and container connections described by the given runtime configuration.
     * Containers added before a failure are removed again.
     * 
     */
    public void loadDeploy(RuntimeConf conf, ModuleResolver additionalModuleResolver,
                           boolean suspendDefault, ProgressMonitorWithWarnings monitor)
                                                                                       throws StreamBaseException {
        // The server's resolver comes first; the additional resolver is appended only when one is
        // given.
        MultipleModuleResolver mr = new MultipleModuleResolver(this.moduleResolver);
        if (additionalModuleResolver != null) {
            mr.append("additional module resolver", additionalModuleResolver);
        }
        // refuse containers whose names are already taken
        List<ContainerDescriptor> allContainers = new ArrayList<ContainerDescriptor>();
        // The runtime configuration builds the descriptors, applying suspendDefault and resolving
        // modules through the combined resolver.
        allContainers = conf.getRuntimeContainers(suspendDefault, mr);
        for (ContainerDescriptor descript : allContainers) {
            if (getNode().getContainerManager().containerExists(descript.getContainerName())) {
                throw new StreamBaseException(MessageFormat.format("Container {0} already exists",
                                                                   descript.getContainerName()));
            }
        }

        // get rid of any containers we are in the middle of adding if we get an exception
        try {
            addAllContainers(allContainers, mr, monitor);
            // Connections are registered only after every container has been added, since they
            // join containers.
            List<ContainerConnection> connections = conf.getContainerConnections();
            for (ContainerConnection conn : connections) {
                getNode().getContainerManager().registerContainerConnection(conn);
            }
        } catch (StreamBaseException ex) {
            // On failure, each listed container that now exists is removed by name before the
            // exception is rethrown.
            for (ContainerDescriptor cont : allContainers) {
                if (getNode().getContainerManager().containerExists(cont.getContainerName())) {
                    getNode().getContainerManager().removeContainer(cont.getContainerName(), null);
                }
            }
            throw ex;
        }
    }

    /**
     * Like loadDeployFile but parsed from XML text, so no directory is added as a module location.
     */
    public void loadDeployXml(String deployFileXml, ModuleResolver additionalModuleResolver,
                              ProgressMonitorWithWarnings monitor) throws StreamBaseException,
                                                                  FileNotFoundException {
        DeployConf deploy = new DeployConf(deployFileXml,
                                           node.getEnv().getConfFile());
        loadDeploy(deploy, additionalModuleResolver, false, monitor);
    }

    /**
     * Chooses how the command line path is loaded: as a deploy file, then as an archive with a
     * deployment, then as a single application in the default container. Applications named in the
     * .sbconf are loaded afterwards; progress is split into three units of 33.
     */
    private void setupStartupApps(String cmdLineAppPath, boolean suspendAppsOnStartup,
                                  ProgressMonitorWithWarnings monitor) throws StreamBaseException {
        boolean doneWithAppPath = false;
        boolean loadedDeploy = false;
        SubMonitor progress = SubMonitor.convert(monitor, 99);
        if (!Util.isEmpty(cmdLineAppPath)) {
            File appPathFile = new File(cmdLineAppPath);

            try {
                // The whole file is read as text to detect a deploy file, even for archives; a
                // read failure such as a missing file is wrapped and ends startup.
                String appPathFileText = Util.readAll(appPathFile);
                if (RunnableText.isDeploy(cmdLineAppPath, appPathFileText)) {
                    // If a startup bundle was extracted, try to use its generated code
                    File bundleRootDir = SBD.getRootOfExtractedStartupBundle();
                    // When an extracted startup bundle has generated code usable by this version,
                    // its containers and connections are loaded directly.
                    if (bundleRootDir != null) {
                        ExtractedBundleSBAR sbar = new ExtractedBundleSBAR(bundleRootDir);
                        if (sbar.hasAndCanUseGeneratedCode()) {
                            try {
                                Msg.debug("Bundle at {0} has generated code valid for this version, loading applications from it",
                                          bundleRootDir.getAbsolutePath());
                                List<ContainerDescriptor> containers = sbar.getRuntimeConf(
                                        this.getNode().getEnv().getConfFile()).getRuntimeContainers(
                                        suspendAppsOnStartup, this.moduleResolver);
                                addAllContainers(containers, this.moduleResolver,
                                                 monitor.wrap(progress.newChild(99)));

                                List<ContainerConnection> connections = sbar.getRuntimeConf(
                                        getNode().getEnv().getConfFile()).getContainerConnections();
                                for (ContainerConnection conn : connections) {
                                    getNode().getContainerManager().registerContainerConnection(conn);
                                }
                                // This return skips the .sbconf conflict check and the .sbconf
                                // applications below.
                                return;
                            } catch (StreamBaseException ex) {
                                throw new StreamBaseException(Msg.format("Unable to add containers from generated code in bundle at {0}",
                                                                         bundleRootDir.getAbsolutePath()),
                                                              ex);
                            }
                        }
                        Msg.debug("Bundle at {0} has no generated code, or does not match this version, loading applications from source code",
                                  bundleRootDir.getAbsolutePath());
                    }

                    // Otherwise the deploy file is parsed from source, with its directory added as
                    // a module location.
                    DeployConf deploy = new DeployConf(appPathFile,
                                                       node.getEnv().getConfFile());
                    loadDeploy(deploy,
                               new FileModuleLocator(appPathFile.getAbsoluteFile().getParentFile()),
                               suspendAppsOnStartup, monitor.wrap(progress.newChild(33))); // add on the deploy
                    loadedDeploy = true;
                    doneWithAppPath = true; // will load any ".sbconf" files below
                }

            } catch (IOException e) {
                throw new StreamBaseException(e);
            }

            // Whichever branch ran, 66 units remain for the archive or default container step and
            // the .sbconf step.
            progress.setWorkRemaining(66);

            if (!doneWithAppPath) {
                // maybe it's a .sbar file
                try {
                    // A non-empty deployment path in the compilation info means the archive
                    // carries its own deployment, which is loaded like a deploy file.
                    CompilationInfo ci = Container.readCompilationInfo(appPathFile);
                    if (!Util.isEmpty(ci.getDeploymentPath())) {
                        SBARGenerator.SBAR sbar = new FileSBAR(appPathFile, JarClassLoader.IsTemp.NOT_TEMPORARY);
                        RuntimeConf deploy = sbar.getRuntimeConf(getNode().getEnv().getConfFile());
                        loadDeploy(deploy,
                                   new FileModuleLocator(appPathFile.getAbsoluteFile().getParentFile()),
                                   suspendAppsOnStartup, monitor.wrap(progress.newChild(33))); // add on the deploy
                        loadedDeploy = true;
                        doneWithAppPath = true; // the ".sbconf" applications are loaded below
                    }
                } catch (ContainerException e) {
                    // If we were passed a .sbbundle file on the command line,
                    // then this is an error.
                    // In all other cases we continue on below.
                    if (isBundle(cmdLineAppPath)) {
                        throw e;
                    }
                }
            }

            if (!doneWithAppPath) {
                // otherwise load the file as an application in the "default" container
                ContainerDescriptor app = new FileContainerDescriptor("default",
                                                      appPathFile,
                                                      Location.NOWHERE);
                app.setSuspendOnStartup(suspendAppsOnStartup);
                node.addContainer(app, this.moduleResolver, null, monitor.wrap(progress.newChild(33)));
            }
        }


        // A deploy file and a .sbconf that also lists applications are refused together; a plain
        // application file is allowed alongside .sbconf applications.
        if (loadedDeploy && !Util.isEmpty(getNode().getEnv().getConfFile().getRuntimeContainers(false, moduleResolver))) {
            throw new StreamBaseException("Attempted to start StreamBase server with a .sbdeploy file and a .sbconf file that both specify applications");
        }
        progress.setWorkRemaining(33);
        // Loads the .sbconf's own containers and connections, with no extra resolver beyond the
        // server's.
        loadDeploy(this.node.getEnv().getConfFile(), null, suspendAppsOnStartup, monitor.wrap(progress.newChild(33)));
    }

    private void loadAppsOnStartup(String cmdLineAppPath, boolean suspendAppsOnStartup,
                                   ProgressMonitorWithWarnings monitor) throws StreamBaseException {
        // HA is set up before the applications load and checked after, because checkHA needs the
        // named container to exist.
        setupHA();
        // When reporting is on, the compilation of the startup applications is timed and
        // summarised; the refactoring settings are only logged.
        boolean reportTimes = CompilerProperties.getInstance().CODEGEN.REPORT_CODEGENERATION_TIME;
        boolean refactoring = CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING;
        if (refactoring) {
            logger.info("Refactoring: enabled");
            logger.info("Refactoring: maximum statement limit is {}", CompilerProperties.getInstance().CODEGEN.STATEMENTS_LIMIT);
            logger.info("Refactoring: {}", System.getProperty("streambase.codegen.broken-method-names", "no explicit methods"));
        }
        if (reportTimes)
            logger.info("Fragment compilation started");
        long start = System.currentTimeMillis();
        setupStartupApps(cmdLineAppPath, suspendAppsOnStartup, monitor);
        long end = System.currentTimeMillis();
        if (reportTimes)
            logger.info("Fragment compilation complete");
        if (reportTimes)
            reportCodegenerationTimes(end - start);

        checkHA();
    }


    public StreamBaseNode getNode() {
        return node;
    }

    public Constants.LeadershipStatus getLeadershipStatus() {
        return node.getEnv().getLeadershipStatus();
    }

    public int getLeadershipStatusAsInt() {
        return node.getEnv().getLeadershipStatus().toInt();
    }

    /**
     * The counters are read and reset, then turned into averages per compilation unit, and code
     * generation is whatever remains of the total. For example, 9000 ms total with 2000 ms
     * refactoring and 8000 ms compiling over 4 units gives 500, 2000 and 6500 ms.
     */
    private void reportCodegenerationTimes(long totalMilliseconds) {
        long refactoringTimeMilliseconds = CompilationUnit.getAndResetRefactoringTimeMilliseconds();
        long compilationTimeMilliseconds = CompilationUnit.getAndResetCompilationTimeMilliseconds();
        long compilationUnits = CompilationUnit.getAndResetCompilationUnits();
        // With zero units nothing is divided, which avoids division by zero.
        if (compilationUnits > 0) {
            refactoringTimeMilliseconds /= compilationUnits;
            compilationTimeMilliseconds /= compilationUnits;
        }
        // Checked only when assertions are enabled; a failure message shows the total and the two
        // averages separated by colons.
        assert (totalMilliseconds > refactoringTimeMilliseconds + compilationTimeMilliseconds) : String.valueOf(totalMilliseconds)
                                                                                                 + ":"
                                                                                                 + String.valueOf(refactoringTimeMilliseconds)
                                                                                                 + ":"
                                                                                                 + String.valueOf(compilationTimeMilliseconds);

        long codeGenerationTimeMilliseconds = totalMilliseconds - refactoringTimeMilliseconds
                                              - compilationTimeMilliseconds;

        logger.info("Fragment compilation summary: total {} ms, code generation {}, refactoring {} ms, java compilation {} ms",
                                 totalMilliseconds,
                                 codeGenerationTimeMilliseconds,
                                 refactoringTimeMilliseconds,
                                 compilationTimeMilliseconds);
    }

    /**
     * Sets the leadership status for state transition, does not notify subscribers
     * 
     * @param leadershipStatus
     * @return true if the leadership status was changed
     */
    private boolean setLeadershipStatusNoNotify(Constants.LeadershipStatus leadershipStatus) {
        // The environment's setter returns the previous status, so a change is reported only when
        // it differs from the new one; setting LEADER while already LEADER returns false.
        if (node.getEnv().setLeadershipStatus(leadershipStatus) != leadershipStatus) {
            return true;
        }
        return false;
    }

    /**
     * Sets the leadership status for state transition and notifies subscribers synchronously
     * 
     * @param leadershipStatus
     * @throws StreamBaseException
     */
    public void setLeadershipStatus(Constants.LeadershipStatus leadershipStatus) throws StreamBaseException {
        // Subscribers are notified only on a real change; repeated requests for the same status
        // enqueue nothing.
        if (!setLeadershipStatusNoNotify(leadershipStatus)) {
            return;
        }
        leadershipStatusChangeNotifySynchronous(leadershipStatus);
    }

    /**
     * Notify haMonitors of leadership status change. This notification should only happen when the
     * leader status changes.
     * 
     * @param leadershipStatus
     * @throws StreamBaseException
     */
    private void leadershipStatusChangeNotifySynchronous(Constants.LeadershipStatus leadershipStatus)
                                                                                                     throws StreamBaseException {
        // The HA status tuple is enqueued on the system control stream through the container
        // manager; a failure to enqueue is thrown to the caller.
        node.getContainerManager().systemEnqueue(SystemApp.CONTROL_STREAM,
                                                 HATupleFields.newTuple(leadershipStatus));
    }

    public String getBaseMessage() {
        return statusBaseMessage;
    }

    /**
     * A non-empty name shuts down only that container or operator through the node, leaving the
     * network, JMX registration and authenticator as they are. An empty or null name closes the
     * network, unregisters the JMX bean and closes the authenticator.
     */
    public void shutdownServer(String containerOrOperatorName, int exitCode) throws StreamBaseException {
        try {
            if (!Util.isEmpty(containerOrOperatorName)) {
                node.shutdown(containerOrOperatorName);
            } else {
                try {
                    shutdownNetwork(exitCode);
                } catch (Throwable e) {
                    try {
                        if (CompilerProperties.getInstance().SYSTEM.JMX_MANAGEMENT_ENABLED) {
                            MBeanServer mbs = StreamBaseJmxAgent.getDefault().getMBeanServer();
                            mbs.unregisterMBean(new ObjectName(this.STREAMBASE_JMX_MANAGEMENT_NAME));
                        }
                    } catch (Exception e1) {
                        logger.debug("Unexpected exception unregistering from JMX", e1);
                    } finally {
                        this.authenticator.close();
                    }
                    throw e;
                }
                try {
                    // Unregistration is attempted only when JMX management is enabled, matching
                    // registerJmx; its failures are logged at debug and the authenticator is
                    // closed in any case.
                    if (CompilerProperties.getInstance().SYSTEM.JMX_MANAGEMENT_ENABLED) {
                        MBeanServer mbs = StreamBaseJmxAgent.getDefault().getMBeanServer();
                        mbs.unregisterMBean(new ObjectName(this.STREAMBASE_JMX_MANAGEMENT_NAME));

                    }
                } catch (Exception e) {
                    logger.debug("Unexpected exception unregistering from JMX", e);
                } finally {
                    this.authenticator.close();
                }
            }
        } catch (StreamBaseException e) {
            // StreamBaseException from any path is logged at debug and rethrown unchanged.
            logger.debug("ShutdownTask got exception", e);
            throw e;
        }
    }

    public int getListenPort() {
        return this.listenPort;
    }

    public String killConnection(ByteString id) {
        // Delegates to the RPC server with a fixed reason message.
        return rpcServer.killConnection(id, "Connection killed by administrator");
    }

    /*
     * A StreamBase application is divided into, containers, adapters, operators, and streams.
     * Containers, adapters, and operators all have reference to links (e.g. input/output/param
     * links for a container or operator or the actual stream/streamsink etc for an adapter). These
     * links can be shared between containers (connections). The connections are like a big graph.
     * The relationships between containers, adapters, operators and links are represented in the
     * code compiled for those components.
     * 
     * The compiled code also contains a nice tree relationship between containers, operators and
     * adapters. The root of the tree is a particular container if containerName is not null or else
     * the system container (SBAR).
     * 
     * The path:
     * 
     * container (root of tree)/operator/schema
     * 
     * would be the Schema for the operator "operator" in the container "container"
     * 
     * The path:
     * 
     * container (root of tree)/schema
     * 
     * would be the Schema for the container "container"
     * 
     * The path:
     * 
     * container (root of tree)
     * 
     * would be the container "container"
     * 
     * The path:
     * 
     * /container (root of tree) (2 components)
     * 
     * would be the container "container"
     * 
     * If containerName is not specified then the system SBAR is the root of the tree. Thus the
     * paths are the same as above except the "container" component is removed.
     * 
     * A ByteString is represented as 0xABCDEF.
     * 
     * The path:
     * 
     * 0xABCDEF
     * 
     * would be the connection with the ID 0xABCDEF if it exists.
     * 
     * The path:
     * 
     * connection/0xABCDEF
     * 
     * would also be the connection with the ID 0xABCDEF if it exists
     * 
     * @param containerName container whose metadata is searched first
     */
    public String describe(String containerName, String entityName) throws StreamBaseException {
        // Three lookups are tried in turn: the entity in the named container's metadata, a
        // container whose name is the whole single-component path, and a connection whose id is
        // the last path component read as hex. For example, entityName "default" with no metadata
        // match gives the description of container "default" if it exists.
        Msg.debug("describe containerName {0} entity_name {1}", containerName, entityName);
        String description = null;
        ContainerManager cm = node.getContainerManager();

        if (cm.containerExists(containerName)) {
            description = cm.getContainer(containerName).getModule().getMetaData().getDescription(
                    entityName);
        }

        if (description == null) {
            Path p = new Path(entityName);

            // A single-component name that matches a container
            // gets the description of that container.
            // Otherwise check for a connection id...
            if (p.getNumComponents() == 1) {
                // Only single-component paths are taken as container names.
                String maybeContainerName = p.getLastComponent();
                if (cm.containerExists(maybeContainerName)) {
                    description = cm.getContainer(maybeContainerName).describe();
                }
            }

            if (description == null) {
                // the connection id may be wrapped as an exotic identifier
                byte[] hex = null;
                try {
                    // The last component is unwrapped from exotic identifier form before hex
                    // parsing; text that is not hex throws IllegalArgumentException, which only
                    // means this lookup is skipped.
                    hex = Util.fromHexString(Util.unwrapExoticIdentifier(p.getLastComponent()));
                } catch (IllegalArgumentException e) {
                    // Not hex, that's fine
                }
                if (hex != null) {
                    // The connection lookup goes through the RPC server, so it needs runServer to
                    // have started.
                    description = rpcServer.describeConnection(new ByteString(hex));
                }
            }
        }

        if (description == null) {
            // When all three lookups fail, NoSuchComponentException is thrown with the entity
            // name; null is never returned.
            throw new NoSuchComponentException(entityName);
        }

        return description;
    }

    @Override
    public AuthService getAuthService() {
        // The authenticator chosen during construction in setupAuthenticator.
        return authenticator;
    }

    public void setTimeService(TimeServiceInternal timeService) {
        // The time service is held by the node's container manager, so the setter and getter act
        // on it and not on this server.
        node.getContainerManager().setTimeService(timeService);
    }

    public TimeServiceInternal getTimeService() {
        return node.getContainerManager().getTimeService();
    }
}
