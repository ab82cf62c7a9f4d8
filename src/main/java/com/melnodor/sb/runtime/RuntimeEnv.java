package com.melnodor.sb.runtime;

import com.lanbeto.platform.Transaction;
import com.melnodor.sb.Constants;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TypecheckEnv;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.melnodor.sb.jdbc.DataSourceInfo;
import com.melnodor.sb.jdbc.JDBCConnectionProvider;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.sbd.ConfFileResolver;
import com.melnodor.sb.sbd.Errors;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.TimeServiceType;
import com.melnodor.sb.util.ByteArrayUtils;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.ThreadRegister;
import com.melnodor.sb.util.ThreadUtil;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.internal.InternalProperties;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holder of useful runtime-related objects and settings.
 */
public class RuntimeEnv implements ErrorReporter, ThreadRegister {

	private static final Logger LOGGER = LoggerFactory.getLogger(RuntimeEnv.class);

	/**
	 * This is the RuntimeEnv that is used as a reasonable default when one has
	 * not been explicitly created or supplied.
	 */
	public static final RuntimeEnv DEFAULT_STATIC;

	private static final Path GENERAL_BOXENV_PATH = new Path("");

	static {
		// DEFAULT_STATIC is built once, when the class loads. A failure here surfaces as an error
		// on first use of RuntimeEnv. Static initializers run in textual order, so any static
		// field this constructor relies on must be declared above this block.
		try {
			DEFAULT_STATIC = new RuntimeEnv();
		} catch (StreamBaseException e) {
			throw new RuntimeException(e);
		}
	}


	public static final int DEFAULT_STAT_SNAPSHOT_PERIOD_MSECS = 1000;

	public interface ErrorListener {
		public void error(EvalException e);
	}

	private final Set<ErrorListener> listeners = Collections.synchronizedSet(new HashSet<ErrorListener>());

	private ErrorListener lastListener = null;

	private String cmdlineDataDir;

	private String nodeName  = initializeNodeName();

	private static class BoxEnv implements Serializable {
		private static final long serialVersionUID = 1L;

		private Map<String, String> runtimeParams = new HashMap<String, String>();
		private Map<String, List<RuntimeParamCallback>> callbacks =
				new HashMap<String, List<RuntimeParamCallback>>();


		BoxEnv() {

		}

		/**
		 * Clear all callbacks registered by modules in the given container.
		 *
		 * @param containerName
		 */
		public void clearCallBacks(final String containerName) {
			Iterator<Map.Entry<String, List<RuntimeParamCallback>>> entries = callbacks.entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry<String, List<RuntimeParamCallback>> entry = entries.next();
				List<RuntimeParamCallback> callbackList = entry.getValue();
				Iterator<RuntimeParamCallback> i = callbackList.iterator();
				while (i.hasNext()) {
					RuntimeParamCallback rpc = i.next();
					// A callback belongs to a container when the first component of its main
					// module's path equals the container name.
					if (containerName.equals(rpc.module.getMainModule().getPath().getFirstComponent())) {
						i.remove();
					}
				}
				// Empty lists are dropped, so getCallbacks returns null rather than an empty list
				// once a param has no callbacks left.
				if (callbackList.size() == 0) {
					entries.remove();
				}
			}
		}

		public List<RuntimeParamCallback> getCallbacks(final String param) {
			return callbacks.get(param);
		}

		public void addCallback(final String param, final RuntimeParamCallback callback) {
			List<RuntimeParamCallback> callbackList = callbacks.get(param);
			if (callbackList == null) {
				callbackList = new ArrayList<RuntimeParamCallback>();
				callbacks.put(param, callbackList);
			}
			callbackList.add(callback);
		}

	}

	private final Map<Path, BoxEnv> boxEnv = Collections.synchronizedMap(new HashMap<Path, BoxEnv>());

	private ThreadStats threadStats;

	private boolean stopAndScheduleLoopingBoxes;

	private int snapshotInterval = DEFAULT_STAT_SNAPSHOT_PERIOD_MSECS;

	private boolean statsEnabled = true;

	private StatsThread.NetworkStatsProvider netStatsProvider;

	private OperatorResourceResolver operatorResourceResolver = OperatorResourceResolver.EMPTY_RESOLVER;


	private final ModuleResolver moduleResolver;

	/**
	 * A JDBCConnectionProvider for use by runtime operators that require database resources
	 */
	private JDBCConnectionProvider jdbcConnectionProvider;

	/**
	 * A JavaOperatorClassProvider for use by runtime operators that execute Java code
	 */
	private JavaOperatorClassProvider javaOpClassProvider;

	/**
	 * The byte order used by this runtime environment.
	 */
	private static ByteOrder byteOrder = ByteOrder.nativeOrder();

	/**
	 * The SBD configuration file that is in use.
	 */
	private final SBDConf confFile;

	/**
	 * The Environment for typecheckation.
	 */
	private final TypecheckEnv typecheckEnv;

	/**
	 * Whether intermediate streams should be dequeued
	 */
	private boolean intermediateStreamDequeueEnabled;

	/**
	 * The leadership status of the container.
	 */
	private Constants.LeadershipStatus leadershipStatus = Constants.LeadershipStatus.NON_LEADER;

	private final ExecutorService executorService;

	private StreamBaseURI uri;
	private StreamBaseServer streamBaseServer = null;

	/**
	 * Indication of whether shutdown lifecycle phases are being externally managed.
	 */
	private boolean delegateShutdownLifecycle = false;

	/**
	 * The cache directory used for unarchiving the StreamBase Archive, if defined.
	 */
	private Optional<java.nio.file.Path> streamBaseArchiveCacheDirectory = Optional.empty();

	private Map<String, String> connectionRemoteAddrs;

	/**
	 * This is set when an expression context is passed this instance
	 */
	private ExprContext inUseCtxt;

	/**
	 * Creates the run time environment that will be used during typecheck to validate run time
	 * related items.
	 *
	 * @param ctxt the context prepared for use in a third party operator
	 * @param passthroughCtxt specifies whether to give the passed in expression context to third party operators
	 *
	 * @return the RuntimeEnv to use during type check
	 *
	 * @throws StreamBaseException
	 */
	public static RuntimeEnv createForUseDuringTypecheck(final ExprContext ctxt, final boolean passthroughCtxt) throws StreamBaseException {
		// The new environment shares the context's TypecheckEnv and conf file rather than building
		// its own.
		RuntimeEnv ret = new RuntimeEnv(ctxt.getTypecheckEnv());
		// Third-party operators see the caller's context only when passthrough is requested.
		// Otherwise getPassThroughExprCtxt returns null.
		if (passthroughCtxt) {
			ret.setInUseExprCtxt(ctxt);
		}
		
		return ret;
	}

	public RuntimeEnv() throws StreamBaseException {
		this(SBDConf.EMPTY_CONF, new TypecheckEnv());
	}

	public RuntimeEnv(final SBDConf confFile, final TypecheckEnv typecheckEnv) throws StreamBaseException {
		this(confFile, typecheckEnv, null);
	}

	private RuntimeEnv(final SBDConf confFile, final TypecheckEnv typecheckEnv, final ModuleResolver moduleResolver) throws StreamBaseException {
		// The executor's thread factory receives this half-built instance. threadStats is still
		// null here, so thread registration does nothing until setThreadStats is called.
		executorService = createExecutor("Thread-", -1);
		this.confFile = confFile;
		Errors.processConfigFile(confFile);
		this.typecheckEnv = typecheckEnv;
		// confFile and typecheckEnv must be assigned before this call, because createAlliance
		// reads both.
		createAlliance(false);
		connectionRemoteAddrs = new ConcurrentHashMap<String, String>();
		// This uses getConfFile(), so it must stay after confFile is assigned.
		this.moduleResolver = moduleResolver != null ? moduleResolver : new ConfFileResolver(getConfFile());
	}

	/**
	 * This typecheck-only constructor skips createAlliance. The JDBC and Java operator class
	 * providers stay null and the resource resolver stays EMPTY_RESOLVER. As a result,
	 * getDataSource fails its assertion and getJavaOperatorClass throws on such an environment.
	 */
	private RuntimeEnv(final TypecheckEnv typecheckEnv) throws StreamBaseException {
		executorService = createExecutor("Thread-", -1);
		this.confFile = typecheckEnv.getSBDConf();
		Errors.processConfigFile(confFile);
		this.typecheckEnv = typecheckEnv;
		// Here the map is a plain HashMap, unlike the ConcurrentHashMap in the full constructor.
		connectionRemoteAddrs = new HashMap<String, String>();
		this.moduleResolver = new ConfFileResolver(getConfFile());
	}


	private RuntimeEnv setInUseExprCtxt(final ExprContext ctxt) {
		inUseCtxt = ctxt;
		
		return this;
	}

	public ExprContext getPassThroughExprCtxt() {
		return inUseCtxt;
	}

	public StreamBaseServer getStreamBaseServer() {
		return streamBaseServer;
	}

	public void setStreamBaseServer(final StreamBaseServer streamBaseServer) {
		this.streamBaseServer = streamBaseServer;
	}

	/**
	 * Retrieves the TypecheckEnv associated with this RuntimeEnv.
	 * @return The TypecheckEnv.
	 */
	public TypecheckEnv getTypecheckEnv(){
		return typecheckEnv;
	}

	public ExecutorService getExecutorService() {
		return executorService;
	}

	/**
	 * Gets the data source information that has been set on this runtime environment
	 * for the given data source.
	 * 
	 * @param dataSource data source name to get the info for
	 * @return data source info
	 * @throws StreamBaseException
	 */
	public final DataSourceInfo getDataSource(String dataSource) throws StreamBaseException {
		assert(jdbcConnectionProvider != null): "RuntimeEnv has no JDBCConnectionProvider set";
		return jdbcConnectionProvider.getDataSource(dataSource);
	}

	/**
	 * Sets the data sources that this runtime environment will have access to.
	 * 
	 * @param provider the provider of data sources to use
	 */
	public final void setJDBCConnectionProvider(final JDBCConnectionProvider provider) {
		jdbcConnectionProvider = provider;
	}

	public final Class<? extends com.melnodor.sb.operator.Operator> getJavaOperatorClass(final String name)
			throws StreamBaseException {
		if (javaOpClassProvider == null) {
			throw new StreamBaseRuntimeException("RuntimeEnv has no JavaOpClassProvider set");
		}

		try {
			return javaOpClassProvider.loadJavaOperatorClass(name);
		} catch (final ClassNotFoundException e) {
			throw new StreamBaseException(Msg.format("The Java operator class {0} cannot be found",
												 	 name));
		}
	}

	/**
	 * Sets the java classes that this runtime environment will have access to.
	 *
	 * @param provider the provider of java classes to use
	 */
	public final void setJavaOpClassProvider(final JavaOperatorClassProvider provider) {
		javaOpClassProvider = provider;
	}

	/**
	 * Sets the network statistics provider.
	 * @param netStats the {@link com.melnodor.sb.runtime.StatsThread.NetworkStatsProvider} to set.
	 */
	public final void setNetworkStatsProvider(final StatsThread.NetworkStatsProvider netStats) {
		netStatsProvider = netStats;
	}

	public StatsThread.NetworkStatsProvider getNetworkStatsProvider() {
		return netStatsProvider;
	}

	/**
	 * Sets whether or not lifecycle shutdown operations will be permitted or should instead
	 * be delegated to a different context.
	 */
	public void setDelegateShutdownLifecycle(final boolean delegateShutdownLifecycle) {
		this.delegateShutdownLifecycle = delegateShutdownLifecycle;
	}


	/**
	 * Gets whether or not lifecycle shutdown operations will be permitted or should instead
	 * be delegated to a different context.
	 *
	 * @return true if lifecycle shutdown operations will be delegated externally
	 */
	public boolean isDelegateShutdownLifecycle() {
		return delegateShutdownLifecycle;
	}


	/**
	 * Sets the directory used for unarchiving the StreamBase Archive.
	 *
	 * @param cacheDirectory - The directory to contain unarchived modules.
	 */
	public void setStreamBaseArchiveCacheDirectory(final Optional<java.nio.file.Path> cacheDirectory) {
		this.streamBaseArchiveCacheDirectory = cacheDirectory;
	}


	/**
	 * Gets the directory used for unarchiving the StreamBase Archive.
	 *
	 * @return The cache directory.
	 */
	public Optional<java.nio.file.Path> getStreamBaseArchiveCacheDirectory() {
		return streamBaseArchiveCacheDirectory;
	}


	/**
	 * Returns true if the StreamBase Archive is unarchived to a cache directory.
	 *
	 * @return True if the StreamBase Archive is unarchived to a cache directory.
	 */
	public boolean isStreamBaseArchiveCacheEnabled() {
		return streamBaseArchiveCacheDirectory.isPresent();
	}


	public void reportWarning(final EvalException e) {
		LOGGER.warn("Error at node {}, exception: {}",
				Util.isEmpty(getNodeName())?"NO-NAME":getNodeName(), e.getMessage());

		// The warning is always logged, but listeners hear about it only when this codegen
		// property is set. A warning never triggers a rollback.
		if (CompilerProperties.getInstance().CODEGEN.ERROR_FOR_NULL_AS_PRIMITIVE) {
			Set<ErrorListener> tmpListeners = new HashSet<RuntimeEnv.ErrorListener>();
			synchronized(listeners) {
				tmpListeners.addAll(listeners);
			}
	
			for (ErrorListener el : tmpListeners) {
				el.error(e);
			}
			ErrorListener ll = lastListener;
			if(ll != null) {
				ll.error(e);
			}
		}
	}

	@Override
	public void reportError(final EvalException e) {
		// The action is taken from the exception's explicit action first, then its type, and last
		// its class.
		Errors.Action action;
		if (e.getAction() != null) {
			action = Errors.getAction(e.getAction());
		} else if (e.getType() != null) {
			action = Errors.getType(e.getType()).getAction();
		} else {
			action = Errors.forClass(e.getClass()).getAction();
		}

		// With IGNORE nothing is logged and no listener runs, but the transaction rollback below
		// still happens.
		if (!Errors.Action.IGNORE.equals(action)) {
			if (!CompilerProperties.getInstance().SYSTEM.SUPPRESS_RUNTIME_ERROR_PRINTOUTS) {
				LOGGER.warn("Error at operator: {}, port: {}, tuple: {}, exception: {}",
						e.getOperatorPath(), Integer.toString(e.getInputPort()),
						e.getTupleString(), e.getMessage());
			}
			LOGGER.debug("eval exception:", e);

			// Listeners are copied under the set's lock and called outside it. A listener can then
			// add or remove listeners without a ConcurrentModificationException, and the lock is
			// not held while listeners run.
			Set<ErrorListener> tmpListeners = new HashSet<RuntimeEnv.ErrorListener>();
			synchronized(listeners) {
				tmpListeners.addAll(listeners);
			}

			for (ErrorListener el : tmpListeners) {
				el.error(e);
			}
			// The field is read once, so a concurrent clear to null cannot slip between the null
			// check and the call.
			ErrorListener ll = lastListener;
			if(ll != null) {
				ll.error(e);
			}
		}

		// Inside a transaction this throws rather than returns.
		triggerRollbackIfTransactionAvailable(e);
	}

	/**
	 * Disrupt transaction execution if applicable!
	 * All methods that throw EvalExceptions need to abort
	 * transactions that happen to be in progress.
	 *
	 * @param e we need this to provide additional information to InvocationRunException
	 */
	public void triggerRollbackIfTransactionAvailable(final EvalException e) {
		if(AbstractTransaction.transactionAvailable()) {
			LOGGER.debug("throwing InvocationRunException to roll "
					+ "back txn {} for exception: {}",
					AbstractTransaction.getAbstractTransactionIdentifier(),
					e.getLocalizedMessage());
			// This unchecked exception ends the caller's flow so that the active transaction is
			// rolled back.
			throw new Transaction.InvocationRunException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Set the listener that will be notified of errors after all other listeners.
	 * there may be only one last listener.
	 * Set with null to clear it.
	 *
	 * @param lastListener
	 *            listener to notify last
	 */
	public void setLastErrorListener(final ErrorListener lastListener) {
		// Replacing one non-null listener with another throws. Setting null first and then the new
		// listener is allowed.
		if (lastListener != null && this.lastListener != null) {
			throw new StreamBaseRuntimeException("Last Error Listener has already been set");
		}
		this.lastListener = lastListener;
	}

	public void addErrorListener(final ErrorListener listener) {
		listeners.add(listener);
	}

	public void removeErrorListener(final ErrorListener listener) {
		listeners.remove(listener);
	}

	public void setCmdlineDataDir(final String cmdlineDataDir) {
		this.cmdlineDataDir = cmdlineDataDir;
	}

	public String getCmdlineDataDir() {
		return cmdlineDataDir;
	}

	public void reinitializeNodeName() {
		nodeName = initializeNodeName();
	}

	public String getNodeName() {
		return nodeName;
	}

	private static String initializeNodeName() {
		// The platform node name property wins. The host name is used only when that property is
		// unset.
		return System.getProperty("com.lanbeto.platform.node.name", Util.getHostName());
	}

	public void setRuntimeParam(final String param, final String value, final Path box)
			throws StreamBaseException {
		LOGGER.debug("Setting RuntimeParam param={} value={} box={}",
				 new Object[] { param, value, box });
		// The whole update runs under the boxEnv lock, so it cannot interleave with registration
		// or clearing. A box with no entry yet gets an empty BoxEnv here, even if a check below
		// then rejects the value.
		synchronized (boxEnv) {
			BoxEnv env = boxEnv.get(box);
			if (env == null) {
				env = new BoxEnv();
				boxEnv.put(box, env);
			}

			// check for the callbacks
			List<RuntimeParamCallback> callbackList = env.getCallbacks(param);
			if (callbackList != null) {
				// Every callback's checkParam runs before any setParam. A StreamBaseException from
				// any check therefore leaves all callbacks unchanged and the stored value
				// untouched, because the put below is never reached.
				Iterator<RuntimeParamCallback> i = callbackList.iterator();
				while (i.hasNext()) {
					RuntimeParamCallback c = i.next();
					// FIXME would need to clear param on error??
					c.checkParam(value);
				}
				i = callbackList.iterator();
				while (i.hasNext()) {
					RuntimeParamCallback c = i.next();
					c.setParam(value);
				}
			} else {
				LOGGER.debug("No callbacks");
			}

			// The value is recorded only after all checks passed and every setParam was scheduled.
			env.runtimeParams.put(param, value);
		}
	}

	/**
	 * Add the box env callback, without locking.
	 *
	 * @param param param name
	 * @param box path of box
	 * @param callback
	 */
	private void addBoxEnvCallback(final String param,
			final Path box,
			final RuntimeParamCallback callback) {
		LOGGER.debug("Registering callback for param={} box={}", param, box);
		// The caller must already hold the boxEnv lock. This method neither locks nor is safe on
		// its own.
		BoxEnv env = boxEnv.get(box);
		if (env == null) {
			env = new BoxEnv();
			boxEnv.put(box, env);
		}
		env.addCallback(param, callback);
	}

	/**
	 * Register a RuntimeParam callback for the given box and for the general box
	 * environment.  The callback will be executed when the param is set or changed.
	 *
	 * @param param
	 *            name of param
	 * @param box
	 *            path of box
	 * @param callback
	 */
	public void registerRuntimeParam(final String param, final Path box,
			final RuntimeParamCallback callback) {
		// Both registrations happen under one lock, so other threads see the callback under the
		// box path and the general path together or not at all.
		synchronized (boxEnv) {
			addBoxEnvCallback(param, box, callback);
			addBoxEnvCallback(param, GENERAL_BOXENV_PATH, callback);
		}
	}

	public void clearRuntimeParams(final String containerName) {
		// Iterating a synchronizedMap's key set requires holding the map's own lock, which this
		// block supplies.
		synchronized (boxEnv) {
			Iterator<Path> i = boxEnv.keySet().iterator();
			while (i.hasNext()) {
				Path p = i.next();
				// This drops whole box entries, values and callbacks alike, whose path starts with
				// the container name.
				if (containerName.equals(p.getFirstComponent())) {
					i.remove();
				}
			}
			// The general entry is not keyed by container, so only the callbacks whose module
			// belongs to this container are pruned from it.
			BoxEnv generalBox = boxEnv.get(GENERAL_BOXENV_PATH);
			if (generalBox != null) {
				generalBox.clearCallBacks(containerName);
			}
		}
	}

	public static abstract class RuntimeParamCallback implements Serializable {
		private static final long serialVersionUID = 2489189751436182484L;

		private final ParallelModule module;

		protected RuntimeParamCallback(final ParallelModule module) {
			this.module = module;
		}

		/**
		 * Check new param value.  This method is called for each registered callback
		 * before any calls to setParam.  Throw StreamBaseException if this param
		 * cannot be changed (should include reason in message).
		 *
		 * @param newValue
		 * @throws StreamBaseException
		 */
		abstract public void checkParam(final String newValue)
		throws StreamBaseException;

		abstract protected void setParamImpl(final String newParam);

		/**
		 * Set new param value.  The change is scheduled on the module, which
		 * then calls setParamImpl.
		 */
		public final void setParam(final String newParam) {
			// The new value is applied asynchronously on the module, so setRuntimeParam can return
			// before setParamImpl has run.
			module.schedule(new ModuleRunnable() {
				@Override
				public void run() throws EvalException {
					setParamImpl(newParam);
				}
			});
		}

	}

	public ThreadStats getThreadStats() {
		return threadStats;
	}

    @Override
    public void registerThread(final String name) {
        if (threadStats != null) {
            threadStats.registerThread(name);
        }
    }

    @Override
    public void unregisterThread() {
        if (threadStats != null) {
            threadStats.unregisterThread();
        }
    }

	public void setThreadStats(final ThreadStats threadStats) {
		this.threadStats = threadStats;
	}

	public void setStopAndScheduleLoopingBoxes(final boolean value) {
		LOGGER.debug("setting stopAndScheduleLoopingBoxes: {}", String.valueOf(value));

		this.stopAndScheduleLoopingBoxes = value;
	}

	public boolean getStopAndScheduleLoopingBoxes() {
		return this.stopAndScheduleLoopingBoxes;
	}

	public void shutdown() {
		LOGGER.debug("RuntimeEnv.shutdown()");
		// This stops new tasks from being accepted, but tasks already submitted still run to
		// completion.
		executorService.shutdown();
	}

	public int getSnapshotInterval() {
		return snapshotInterval;
	}

	/**
	 * The interval is stored as given, with no range check.
	 */
	public void enableStats(final boolean enabled, final int snapshotInterval) {
		statsEnabled = enabled;
		this.snapshotInterval = snapshotInterval;

	}

	public SBDConf getConfFile() {
		return confFile;
	}

	public void setOperatorResourceResolver(final OperatorResourceResolver orr) {
		operatorResourceResolver = orr;
	}


	public OperatorResourceResolver getOperatorResourceResolver() {
		return operatorResourceResolver;
	}

	public String getResourceAbsolutePath(final String resourceName) {
		String rn = resourceName;
		// ClassLoader resource names take no leading slash, so "/conf/a.xml" is looked up as
		// "conf/a.xml".
		if (rn.startsWith("/")) {
			rn = rn.substring(1);
		}
		final URL url = getClass().getClassLoader().getResource(rn);
		if (url != null) {
			try {
				// A resource that is not on the default file system, for example one inside a jar,
				// throws here and yields null.
				java.nio.file.Path path = Paths.get(url.toURI());
				if (!Files.exists(path)) {
					return null;
				}

				LOGGER.debug("Found resource {} as path {}",rn, path);
				return path.normalize().toAbsolutePath().toString();
			} catch (URISyntaxException | FileSystemNotFoundException | IllegalArgumentException | SecurityException e) {
				LOGGER.debug("Invalid URI for {}: {}",rn, e);
			}
			return null;
		}
		LOGGER.debug("No URI found for {}",rn);
		return null;
	}

	/**
	 * Returns the module resolver employed to locate StreamBase modules and resources.
	 *
	 * @return The module resolver.
	 */
	public ModuleResolver getModuleResolver() {
		// Every constructor assigns a resolver, falling back to a ConfFileResolver, so this holds
		// on any instance.
		assert(moduleResolver != null);
		return moduleResolver;
	}

	public boolean statsEnabled() {
		return statsEnabled;
	}

	public void setIntermediateStreamDequeueEnabled(final boolean intermediateStreamDequeueEnabled) {
		this.intermediateStreamDequeueEnabled = intermediateStreamDequeueEnabled;
	}

	public boolean intermediateStreamDequeueEnabled() {
		// The codegen property overrides the setting, so passing false does not disable dequeuing
		// when that property is on.
		return intermediateStreamDequeueEnabled|| CompilerProperties.getInstance().CODEGEN.INTERMEDIATE_STREAM_DEQUEUE;
	}

    /**
     * Sets the byte order used by this runtime environment.
     */
    public static void setByteOrder(final ByteOrder thebyteOrder) {
        // byteOrder is static, so this changes the order for every RuntimeEnv in the JVM,
        // DEFAULT_STATIC included.
        byteOrder = thebyteOrder;
    }

    /**
     * Gets the byte order used by this runtime environment.
     */
    public static ByteOrder getByteOrder() {
        return byteOrder;
    }

    public static ByteArrayUtils getByteArrayUtils() {
        return ByteArrayUtils.get(byteOrder);
    }

    private void createAlliance(boolean forTypecheck) throws StreamBaseException {
        // The second argument is true only for a runtime setup, never during typecheck.
        typecheckEnv.setupFromConfFile(confFile, !forTypecheck);
        typecheckEnv.addGlobalAdapters(getDefaultAdaptersAndOperators());
        if (!forTypecheck) {
        	typecheckEnv.setupJdbcConnections(this);
        }
        setOperatorResourceResolver(typecheckEnv.getOperatorResourceResolver());
        // The TypecheckEnv acts as both the JDBC provider and the Java operator class provider.
        setJDBCConnectionProvider(typecheckEnv);
        setJavaOpClassProvider(typecheckEnv);
    }
    
    public static List<File> getDefaultAdaptersAndOperators() {
        List<File> jars = new ArrayList<File>();

        // put log4j in the classpath
        final File loggingdir = new File(InternalProperties.StreamBase.LOG4J_LIB_DIR);
        if (loggingdir.isDirectory()) {
        	FilenameFilter fnf = new FilenameFilter() {
        		@Override public boolean accept(final File dir, final String name) {
        			if (name.toLowerCase().endsWith(".jar") && name.toLowerCase().startsWith("log4j-"))
        				return true;
        			else
        				return false;
        		}
        	};
        	// The filter matches names starting with "log4j-" and ending with ".jar", ignoring
        	// case. listFiles gives no ordering, so which match comes first is not fixed.
        	final File[] jarFiles = loggingdir.listFiles(fnf);
            // only the first matching log4j jar is added
            if (jarFiles.length >= 1) {
                jars.add(jarFiles[0]);
            }
        }
        
        //Add lv-client deps
        File liveviewClientLibDir = new File(InternalProperties.StreamBase.HOME + File.separatorChar + "lib");
        if (liveviewClientLibDir.isDirectory()) {
	        File lvClient = new File(liveviewClientLibDir, "lv-client.jar");
	        File lvClientDeps = new File(liveviewClientLibDir, "lv-client-wwwdeps.jar");
	        // The client jars are added only as a pair. If either one is absent, neither is added.
	        if (lvClient.exists() && lvClientDeps.exists()) {
	        	jars.add(lvClient);
	        	jars.add(lvClientDeps);
	        	// This sets a JVM-wide system property, affecting all commons-logging users in the
	        	// process. It is skipped when custom logging is requested or the simple-log flag
	        	// is turned off.
	        	if (!Util.getBooleanSystemProperty("streambase.use.custom.logging", false)	        	
	        			&& Util.getBooleanSystemProperty("streambase.use.jcl.simplelog", true)) {
	        		System.setProperty("org.apache.commons.logging.log", "org.apache.commons.logging.impl.SimpleLog");
	        	}
	        }
        }
        
        File adaptersdir = new File(InternalProperties.StreamBase.ADAPTER_LIB_DIR);
        if (adaptersdir.isDirectory()) {
            // Adapter jars come before operator jars in the returned list.
            File[] jarFiles = TypecheckEnv.addJarsFromDirectory(adaptersdir);
            jars.addAll(Arrays.asList(jarFiles));
        }

        File operatorsdir = new File(InternalProperties.StreamBase.OPERATOR_LIB_DIR);
        if (operatorsdir.isDirectory()) {
        	File[] jarFiles = TypecheckEnv.addJarsFromDirectory(operatorsdir);
            jars.addAll(Arrays.asList(jarFiles));
        }
        LOGGER.debug("Adapter/Operator jars: {}",jars);
        return jars;
    	
    }

    public Constants.LeadershipStatus getLeadershipStatus() {
        return leadershipStatus;
    }

    /**
     * This returns the previous status so the caller can tell whether it changed.
     */
    public Constants.LeadershipStatus setLeadershipStatus(final Constants.LeadershipStatus aLeadershipStatus) {
        LOGGER.debug("setting leadership status.  old: {}, new: {}", leadershipStatus, aLeadershipStatus);

        Constants.LeadershipStatus oldValue = leadershipStatus;
        leadershipStatus = aLeadershipStatus;

        return oldValue;
    }

    public static void setBufferByteOrder(final ByteBuffer buffer){
        buffer.order(RuntimeEnv.getByteOrder());
    }



    public static RuntimeEnv createEnv(final SBDConf confFile,
									   final boolean intermediateStreamDequeue,
									   final String dataDir)
        throws StreamBaseException {
    	return createEnv(confFile, intermediateStreamDequeue, dataDir, null);
    }


    public static RuntimeEnv createEnv(final SBDConf confFile,
			   final boolean intermediateStreamDequeue,
			   final String dataDir,
			   final ModuleResolver moduleResolver)
    				throws StreamBaseException {
    	TypecheckEnv te = new TypecheckEnv();
    	RuntimeEnv env = new RuntimeEnv(confFile, te, moduleResolver);
    	env.setCmdlineDataDir(dataDir);
    	env.setIntermediateStreamDequeueEnabled(intermediateStreamDequeue);
    	return env;
    }

	public StreamBaseURI getURI() {
		return uri;
	}
	
	public void setURI(final StreamBaseURI uri) {
		this.uri = uri;
	}


	public ExecutorService createExecutor(final String baseName, final int maxNumberOfWorkerThreads) {
		LOGGER.trace("ExecutorService: {}, Num worker threads: {}", baseName,
				maxNumberOfWorkerThreads);
		ThreadFactory f = new ThreadFactoryBuilder()
			.setNameFormat(baseName + " ThreadPool - %d")
			.setThreadFactory(new ThreadUtil.RegisteringThreadFactory(this))
			.build();
		
		// Zero or a negative count gives an unbounded cached pool; a positive count gives a fixed
		// pool of that size. With base name "Thread-", threads are named "Thread- ThreadPool - 0",
		// "Thread- ThreadPool - 1", and so on.
		if (maxNumberOfWorkerThreads <= 0) {
			return Executors.newCachedThreadPool(f);
		} else {
			return Executors.newFixedThreadPool(maxNumberOfWorkerThreads, f);
		}
	}
	
	
	/**
	 * Set the ip address for a connection.
	 * @param connectionId to identify the connection.
	 * @param socketAddress of the remote address of the connection.
	 */
	public void setConnectionIpAddr(final ByteString connectionId,
									final SocketAddress socketAddress) {
		String ipAddr;
		
		// For an InetSocketAddress only the host address is stored and the port is dropped. Any
		// other address type is stored using its toString form.
		if (socketAddress instanceof InetSocketAddress) {
			ipAddr = ((InetSocketAddress) socketAddress).getAddress().getHostAddress();
		} else {
			ipAddr = socketAddress.toString();
		}
		// The key is the connection id's string form, so lookups must pass that same string.
		connectionRemoteAddrs.put(connectionId.toString(), ipAddr);
	}
	
	/**
	 * Removes the ip address for a connection id from the map.
	 * @param connectionId to identify the connection 
	 */
	public void removeConnectionIpAddr(final ByteString connectionId) {
		connectionRemoteAddrs.remove(connectionId.toString());
	}
	
	/**
	 * Get the remote ip address of a given connection.
	 * @param connectionId of the connection. 
	 * @return remote address as string representation.
	 */
	public String getConnectionIpAddress(final String connectionId) {
		String remoteAddr = connectionRemoteAddrs.get(connectionId);
		LOGGER.debug("Get connection address for {} is {}", connectionId, remoteAddr);
		return remoteAddr;
	}
	
	public String getConstValue(final String name) {
		// This returns null when no override exists for the name.
		LocatedString ret = typecheckEnv.getConstantOverite(name);
		if (ret != null) {
			return ret.getValue();
		}
		return null;
	}
	

	public final TimeServiceType getTimeServiceType() {
		return typecheckEnv.getTimeServiceType();
	}


	public final Long getTargetTime() {
		return typecheckEnv.getTargetTime();
	}
}
