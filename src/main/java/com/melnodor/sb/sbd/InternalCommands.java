/*
 * Dispatches administrative text commands to a running node. Each enum constant implements one
 * command. The static run looks up args[0], ignoring case, in a map built once from the constants.
 * It calls that constant's run with the full argument array and returns the lines the command
 * appended to a shared result list. Arguments are positional with args[0] always the command name,
 * so many constants check args.length before indexing. Failures surface as exceptions, mostly
 * StreamBaseException, which the static run does not catch.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.expr.RuntimeExpr;
import com.melnodor.sb.runtime.MainModule;
import com.melnodor.sb.runtime.ParallelModule;
import com.melnodor.sb.runtime.Pool;
import com.melnodor.sb.runtime.StatsReporter;
import com.melnodor.sb.runtime.StreamInfo;
import com.melnodor.sb.util.Functor;
import com.melnodor.sb.util.GetHeapDump;
import com.melnodor.sb.util.GetStackTrace;
import com.melnodor.sb.util.GetTableMetadata;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.TruncateTable;
import com.melnodor.sb.util.Util;
import com.tibco.ep.dtm.logging.LoggingManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Constant names double as command names; the dispatcher lowercases both the names and the
 * incoming command, so callers may use any case.
 */
public enum InternalCommands
{
    /**
     * Needs exactly the command name plus four fields, passed to the node in the order type,
     * subsystem, description, stream name, so a valid call has length 5.
     */
    reportError
    {
        @Override
        public void run(StreamBaseNode node, String[] args, List<String> result) throws Throwable
        {
            if (args.length != 5) {
                throw new StreamBaseException(Msg.format("Internal expected: reportError error-type subsystem description steamName. Got: {0}", Arrays.asList(args)));
            }

            final String type = args[1];
            final String subsystem = args[2];
            final String description = args[3];
            final String streamName = args[4];
            node.reportError(type, subsystem, description, streamName);
        }
    },
    /**
     * Requests a collection and reports the node name with the time of the request; System.gc is
     * only a hint to the JVM, so the line does not prove memory was freed.
     */
    gc
    {
        @Override
        public void run(StreamBaseNode node, String[] args, List<String> result) throws Throwable
        {
            System.gc();
            result.add(node.getEnv().getNodeName() + ": GC at: " + Timestamp.now().toString());
        }
    },
    /**
     * args[1] is used twice: reduced to its container name to pick the container, and in full to
     * name the schema inside it.
     */
    getSchema
    {
        @Override
        public void run(StreamBaseNode node, String[] args, List<String> result) throws Throwable
        {
            final String argsContainerName = StreamBaseNode.getContainerName(args[1]);
            final String xml = node.getSchemaAsXML(argsContainerName, args[1]);
            result.add(xml);
        }
    },

    /**
     * args[1] is hex text, which Util.fromHexString turns into the raw hash bytes the node looks
     * the schema up by.
     */
    getSchemaByHash
    {
        @Override
        protected void run(final StreamBaseNode node, final String[] args, final List<String> result) throws Throwable
        {
            final String hexString = args[1];
            final String xml = node.getSchemaByHashAsXML(Util.fromHexString(hexString));
            result.add(xml);
        }
    },

    /**
     * Uses the FLATTEN capture strategy, the same one getHashForStream uses, so a given path
     * resolves to the same stream in both commands.
     */
    getStreamProperties
    {
        @Override
        public void run(StreamBaseNode node, String[] args, List<String> result) throws Throwable
        {
            String xml = node.getStreamInfo(new Path(args[1]), CaptureTransformStrategy.FLATTEN).getStreamPropertiesXmlText();
            result.add(xml);
        }
    },
    /**
     * Hash-keyed counterpart of getStreamProperties; here the lookup goes through the container
     * manager instead of a path on the node.
     */
    getStreamPropertiesByHash
    {
        @Override
        public void run(StreamBaseNode node, String[] args, List<String> result) throws Throwable
        {
            final String hexString = args[1];
            String xml = node.getContainerManager().getStreamInfoForHash(Util.fromHexString(hexString)).getStreamPropertiesXmlText();
            result.add(xml);
        }
    },
    getSystemContainer
    {
        @Override
        public void run(StreamBaseNode node, String[] args, List<String> result) throws Throwable
        {
            result.add(node.getContainerManager().getSystemContainer().getName());
        }
    },
    getTmpDir
    {
        @Override
        public void run(StreamBaseNode node, String[] args, List<String> result) throws Throwable
        {
            result.add(CGUtil.createTempDirectory().getAbsolutePath());
        }
    },
    getNumClients
    {
        @Override
        public void run(StreamBaseNode node, String[] args, List<String> result) throws Throwable
        {
            result.add(String.valueOf(node.getNumClients()));
        }
    },
    getDataDir
    {
        @Override
        public void run(StreamBaseNode node, String[] args, List<String> result) throws Throwable
        {
            // With exactly one argument the named container's data directory is used. With any
            // other count, or when that container's directory is null, the system container's
            // directory is the fallback.
            File dataDir = null;
            if (args.length == 2) {
                Container c = node.getContainerManager().getContainer(args[1]);
                dataDir = c.getDataDir();
            }
            if (dataDir == null)
                dataDir = node.getContainerManager().getSystemContainer().getDataDir();
            result.add(dataDir.getAbsolutePath());
        }
    },
    getMemStats
    {
        @Override
        protected void run(final StreamBaseNode node, final String[] args, final List<String> result) throws Throwable
        {
            // freeMemory is the unused part of totalMemory, the heap currently reserved, while
            // maxMemory is the ceiling the heap may grow to; all three are formatted with units in
            // one line.
            final Runtime rt = Runtime.getRuntime();
            result.add(Msg.format("freeMemory={0}; totalMemory={1}; maxMemory={2}",
                    Util.bytesWithUnits(rt.freeMemory(), true),
                    Util.bytesWithUnits(rt.totalMemory(), true),
                    Util.bytesWithUnits(rt.maxMemory(), true)));
        }
    },
    /**
     * Blocks until the container's module lock is free, then holds it for the optional number of
     * milliseconds, stalling any other thread that needs that lock meanwhile.
     */
    getModuleLock
    {
        /* getmodulelock <container name> [<ms to sleep>] */
        @Override
        public void run(StreamBaseNode node, String[] args, List<String> result) throws Throwable
        {
            if (args.length != 2 && args.length != 3) {
                throw new StreamBaseException("usage: getmodulelock container-name [sleep-time (ms)]");
            }
            // Zero, the default when no time is given, means the lock is taken and released at
            // once.
            long sleepTime = 0;
            if (args.length == 3) {
                sleepTime = Util.parseLong(args[2]);
            }
            logger.info("grabbing module lock for container: {} for {}ms", args[1], sleepTime);
            Lock l = node.getContainerManager().getContainer(args[1]).getModule().getLock();
            l.lock();
            try {
                logger.info("got module lock for container: {} for {}ms", args[1], sleepTime);
                if (sleepTime > 0L) {
                    Util.sleep(sleepTime);
                }
            }
            finally {
                l.unlock();
            }
            logger.info("released module lock for container: {}", args[1]);
            // The reported time is the requested one, not a measured hold time.
            result.add(Msg.format("got module lock for container: {0} for {1}ms", args[1], sleepTime));
        }
    },
    getErrorActions
    {
        /* Returns the error actions that are in effect. */
        @Override
        public void run(StreamBaseNode node, String[] args, List<String> result) throws Throwable
        {
            // Only the map keys are returned, as a single line in Set.toString form such as [a,
            // b].
            result.add(Errors.getActions().keySet().toString());
        }
    },
    getErrorTypes
    {
        /* Returns the error types that are in effect. */
        @Override
        public void run(StreamBaseNode node, String[] args, List<String> result) throws Throwable
        {
            result.add(Errors.getTypes().keySet().toString());
        }
    },
    getProperty
    {
        /* Returns the value of system properties */
        @Override
        public void run(StreamBaseNode node, String[] args, List<String> result) throws Throwable
        {
            for (int i = 1; i < args.length; i++) {
                final String value = System.getProperty(args[i]);
                // Unset properties become an empty string so the result keeps exactly one entry
                // per requested name, in request order.
                result.add(value == null ? "" : value);
            }
        }
    },
    getTableMetadata
    {
        @Override
        public void run(StreamBaseNode node, String[] args, List<String> result) throws Throwable
        {
            if (args.length < 2)
                throw new StreamBaseException(Msg.format("getTableMetaData [--no-table-share] [ --all | tableName,tableName,... | regex='tableNameRegex,tableNameRegex,...' ] [ predicate=predicate ]"));

            /* Parse args - tables can be regexp */
            boolean shareTables = true;
            // With no predicate= argument the literal expression true is passed on.
            String predicate = "true";
            String tableList = "";
            // Any argument that is neither the flag nor a predicate= option is taken as the table
            // list, so when several are given the last one wins; for example the arguments a,b
            // then x select only x.
            for (int i = 1; i < args.length; i++) {
                if ("--no-table-share".equals(args[i]))
                    shareTables = false;
                else if (args[i].startsWith("predicate="))
                    predicate = args[i].substring("predicate=".length());
                else
                    tableList = args[i];
            }

            GetTableMetadata md = new GetTableMetadata(node, tableList, predicate, shareTables);
            result.addAll(md.getResults());
        }
    },
    truncateTable {
        @Override
        public void run(final StreamBaseNode node, final String[] args, final List<String> result) throws Throwable {
            if (args.length != 2) {
                throw new StreamBaseException(Msg.format("You must supply a table name"));
            }
            // Every line TruncateTable returns for that table is passed back to the caller.
            result.addAll(TruncateTable.truncateTable(node, args[1]));
        }
    },

    getStackTrace
    {
        @Override
        public void run(StreamBaseNode node, String[] args, List<String> result) throws Throwable
        {
            /*
             ** StackTraces of all the threads and return the details as an array.
             ** If user passes the argument notice, notice the stack traces into
             ** logs as notice messages.
             ** If user passes the argument noreturn, don't return the stack traces
             ** back to the user. This is usually used with notice option.
             ** e.g: sbadmin getstacktrace notice
             ** sbadmin getstacktrace notice noreturn
             */
            boolean doNotice = false;
            boolean doReturn = true;

            // Options match ignoring case and in any order; other words are ignored, so with no
            // options the traces are only returned.
            for (int i = 1; i < args.length; i++) {
                if (args[i].equalsIgnoreCase("notice")) {
                    doNotice = true;
            }
                if (args[i].equalsIgnoreCase("noreturn")) {
                    doReturn = false;
                    }
                }

            // The traces are captured separately for the return and for the notice, so with both
            // options the two snapshots can differ.
            if (doReturn) {
                result.addAll(GetStackTrace.get());
                }
            if (doNotice) {
                final StringBuffer noticeString = new StringBuffer();
                noticeString.append("User requested Stack Trace: \n");
                for (final String s : GetStackTrace.get())
                    noticeString.append(s + "\n");
                Msg.notice(noticeString);
                }

            }
        },

    getHeapDump
    {
        @Override
        public void run(StreamBaseNode node, String[] args, List<String> result) throws Throwable
        {
            /*
             ** Get the Heap Dump of the current JVM. User can pass the fileName
             ** if he wants the heap file with specific name. If filename is not
             ** passed in as an argument then the Heap Dump will be stored in
             ** StreamBaseHeapDump folder, created under the temp directory.
             */

            String fileName;
            String heapDir = "StreamBaseHeapDump";
            Calendar now = Calendar.getInstance();
            // The suffix has the form -host-YYYY-MM-DD-HHMMSS.hprof; MONTH gets one added because
            // Calendar counts months from zero, and %02d pads each field to two digits.
            String decoration = String.format("-%s-%02d-%02d-%02d-%02d%02d%02d.hprof", Util.getHostName(),
                                              now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                                              now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
            // A single argument is used as a path prefix, so mydump yields mydump followed by the
            // suffix, resolved against the working directory when not absolute.
            if (args.length == 2) {
                fileName = args[1] + decoration;
                }
            else {
                File dir = new File(Util.TEMP_DIR, heapDir);
                // mkdir creates only the last level, so Util.TEMP_DIR itself must already exist.
                if (!dir.exists()) {
                    dir.mkdir();
                }
                fileName = dir.getAbsolutePath() + "/heap" + decoration;
            }
            GetHeapDump.getHeap(fileName);
            result.add("heap dump location: " + fileName);
        }
    },

    dumpMetaData
    {
        @Override
        public void run(StreamBaseNode node, String[] args, List<String> result) throws Throwable
        {
            if (args.length != 4) {
                throw new StreamBaseException("Internal command usage: dumpMetadata container output-file-name traverseParallelModules");
            }

            // args[3] is read by Util.isTrue to decide whether parallel modules are traversed;
            // args[2] names the output file and nothing is added to the result.
            final Container c = node.getContainerManager().getContainer(args[1]);
            c.getModule().dumpMetaData(args[2], Util.isTrue(args[3]));
        }
    },

    setLogLevel
    {
    	@Override
    	public void run(StreamBaseNode node, String[] args, List<String> result) throws Throwable {
    		if (args.length != 3) {
                throw new StreamBaseException("Internal command usage: setLogLevel loggerName logLevel");
    		}

            // args[1] is the logger name and args[2] the level, passed through as text; the
            // command returns no lines.
            LoggingManager.getManager().setLogLevel(null, args[1], args[2]);
    	}
    },
    getBundleDir
    {
        @Override
        public void run(StreamBaseNode node, String[] args, List<String> result) throws Throwable
        {
           // Yields an empty string when the property is unset, the same convention getProperty
           // uses.
           final String value = System.getProperty("streambase.bundle.home");
           result.add(value == null ? "" : value);
        }
    },
    throwException
    {
        @Override
        public void run(StreamBaseNode node, String[] args, List<String> result) throws Throwable
        {
            if (args.length < 2) {
                throw new StreamBaseException("Internal command usage: throw exception.class [args]");
            }
            // Arguments after the class name are handed to Util.newInstanceForClass along with it.
            final Object[] exceptionArgs = Util.trimArrayStart(2, args);
            // The class is checked before any instance is created, so a name that is not a
            // Throwable fails with a StreamBaseException instead of a ClassCastException at the
            // cast below.
            requireThrowableClass(args[1]);
            throw (Throwable) Util.newInstanceForClass(args[1], exceptionArgs);
        }

        // Loads without running static initializers (the false argument), trying the thread's
        // context loader first and this enum's loader when none is set; load and linkage failures
        // both become a StreamBaseException naming the class.
        private void requireThrowableClass(final String className) throws StreamBaseException
        {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = InternalCommands.class.getClassLoader();
            }
            final Class<?> clazz;
            try {
                clazz = Class.forName(className, false, loader);
            }
            catch (ClassNotFoundException | LinkageError e) {
                throw new StreamBaseException(Msg.format("Unable to load exception class: {0}", className));
            }
            if (!Throwable.class.isAssignableFrom(clazz)) {
                throw new StreamBaseException(Msg.format("{0} is not an exception class", className));
            }
        }
    },
    justExit
    {
        @Override
        public void run(StreamBaseNode node, String[] args, List<String> result) throws Throwable
        {
            // Logs and ends the JVM with status -1; the call never returns, so the caller gets no
            // result.
            logger.error("The user has requested the process just exit");
            System.exit(-1);
        }
    },
    clearOutputCaches {
        @Override
        protected void run(final StreamBaseNode node, final String[] args, final List<String> result) throws Throwable
        {
            if (args.length != 2) {
                throw new StreamBaseException("usage: clearOutputCaches container-name");
            }
            // Clears the cache of every output queue of the named container's main module; the
            // result stays empty.
            final Container c = node.getContainerManager().getContainer(args[1]);
            for (final OutputQueue q : c.getModule().getOutputQueues()) {
                q.clearCache();
            }
        }
    },
    getHashForStream {
        @Override
        public void run(StreamBaseNode node, String[] args, List<String> result) throws Throwable
        {
            final Path path = new Path(args[1]);
            final StreamInfo info = node.getContainerManager().getStreamInfo(path, CaptureTransformStrategy.FLATTEN);
            // A missing stream is turned into an explicit error naming the path rather than
            // failing on the property lookup below.
            if (info == null) {
                throw new StreamBaseException(Msg.format("Unable to find stream for path: {0}", path));
            }
            final String hash = info.getProps().getHashObject().toString();
            result.add(hash);
        }
    },
    getStats
    {
        // Maps user-facing stats-type names to reporter classes, filled by the instance
        // initializer when this constant is created; the TreeMap keeps keys sorted, so the error
        // message lists them as expr-caches, pools.
        private final TreeMap<String, Class<? extends StatsReporter>> stats = new TreeMap<String, Class<? extends StatsReporter>>();
        {
            stats.put("pools", Pool.class);
            stats.put("expr-caches", RuntimeExpr.Cache.class);
        }

        @Override
        public void run(StreamBaseNode node, String[] args, List<String> result) throws Throwable
        {
            if (args.length != 3) {
                throw new StreamBaseException("usage: getStats stats-type container-name");
            }
            // args[1] selects the reporter type and args[2] the container, so an unknown type
            // fails before any container lookup.
            final Class<? extends StatsReporter> type = stats.get(args[1]);
            if (type == null) {
                throw new StreamBaseException(Msg.format("Unsupported stats-type ''{0}'' supported types are: {1}", args[1], Util.join(", ", stats.keySet())));
            }

            final Container c = node.getContainerManager().getContainer(args[2]);

            // Here we "astutely work around type erasure".
            performErasureHack(c, result, type);
        }

        // Binding the Class argument to the type parameter T lets the anonymous Functor be
        // declared for T, so each reporter the module visits arrives typed and its description is
        // appended in visiting order.
        private <T extends StatsReporter> void performErasureHack(final Container c, final List<String> result, final Class<T> type) throws Exception
        {
            c.getModule().forEachStatsReporter(type, new Functor<T, Void>() {
                @Override
                public Void run(T rep)
                {
                    result.add(rep.getStatsDescription());
                    return null;
                }
            });
        }
    },
    statsEnabled
    {
        @Override
        public void run(StreamBaseNode node, String[] args, List<String> result) throws Throwable
        {
            result.add(String.valueOf(node.getEnv().statsEnabled()));
        }
    },
    getTupleId
    {
        @Override
        protected void run(StreamBaseNode node, String[] args, List<String> result) throws Throwable
        {
            if (args.length != 2) {
                throw new StreamBaseException(Msg.format("usage: {0} container.parallel.module.path", args[0]));
            }
            final Path p = new Path(args[1]);
            // The first path component names the container; the whole path, container included, is
            // then resolved inside that container's main module.
            final Container c = node.getContainerManager().getContainer(p.getFirstComponent());
            final com.melnodor.sb.runtime.Module m = c.getModule().getModule(p);
            // Only parallel modules report a tuple id; any other module, and a null lookup since
            // instanceof is false for null, reaches the error branch.
            if (m instanceof ParallelModule) {
                final ParallelModule pm = (ParallelModule) m;
                result.add(String.valueOf(pm.getTupleId()));
            } else {
                throw new StreamBaseException(p + " is not a parallel module");
            }
        }
    },
    getOutputQueueStats
    {
        @Override
        protected void run(final StreamBaseNode node, final String[] args, final List<String> result) throws Throwable
        {
            if (args.length != 2) {
                throw new StreamBaseException("usage: getOutputQueueStats container-name");
            }
            // Adds one stats line per output queue of the container's main module.
            for (final OutputQueue q : node.getContainerManager().getContainer(args[1]).getModule().getOutputQueues()) {
                result.add(q.getStats());
            }
        }
    },
    getAppNames
    {
        @Override
        protected void run(StreamBaseNode node, String[] args, List<String> result) throws Throwable
        {
            if (args.length != 2) {
                throw new StreamBaseException("usage: getAppNames container-name");
            }
            final MainModule main = node.getContainerManager().getContainer(args[1]).getModule();
            // Adds one app name per module that getAllModules returns, without removing
            // duplicates, so a name repeats when several modules share it.
            for (final com.melnodor.sb.runtime.Module m : main.getAllModules()) {
                result.add(m.getMetaData().getAppName());
            }
        }
    },
    consoleEcho
    {
        @Override
        public void run(StreamBaseNode node, String[] args, List<String> result) throws Throwable
        {
            // Joins all words after the command with single spaces, logs them as a notice and
            // echoes them back; with no words the message is empty.
            final String message = Util.join(" ", Util.trimArrayStart(1, args));
            Msg.notice(message);
            result.add(message);
        }
    },
    restartContainer
    {
        @Override
        public void run(StreamBaseNode node, String[] args, List<String> result) throws Throwable
        {
            if (args.length != 2) {
                throw new StreamBaseException("Expected a command of the form sbadmin cmd restartContainer <containername>");
            }
            // The notice and result line are produced only after the restart call returns; if it
            // throws, neither appears.
            node.restartContainer(args[1]);
            final String message = Msg.format("Restarted container {0}", args[1]);
            Msg.notice(message);
            result.add(message);
        }
    },
    authReset
    {
        @Override
        protected void run(StreamBaseNode node, String[] args, List<String> result) throws Throwable
        {
            // Takes no arguments and returns no lines.
            node.getAuthService().reset();
        }
    }
    ;
    /**
     * Each constant appends its output lines to result; args still holds the command name at index
     * 0.
     */
    protected abstract void run(StreamBaseNode node, String[] args, List<String> result) throws Throwable;

    public static String[] run(StreamBaseNode node, String[] args) throws Throwable
    {
        // An empty array has no command name to look up.
        if (args.length == 0) {
            throw new StreamBaseException("InternalCommand: exptected at least 1 argument");
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Internal Command: {}", Arrays.asList(args));
        }
        final List <String> result = new ArrayList<String>();
        // Lowercasing here matches the lowercased keys built below, so getStats, GETSTATS and
        // getstats all reach the same command.
        final InternalCommands cmd = commands.get(args[0].toLowerCase());
        if (cmd == null)
            throw new StreamBaseException("InternalCommand: unknown command: " + args[0]);
        cmd.run(node, args, result);
        // Lines come back in the order the command added them; a command that adds none yields an
        // empty array.
        return result.toArray(new String [result.size()]);
    }
    /**
     * The anonymous Object's enclosing class is InternalCommands, so the logger is named after
     * this enum.
     */
    private static final Logger logger = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());
    /**
     * Filled once during class initialization; keys are lowercased constant names, so two
     * constants differing only in case would share a key and the later one would be kept.
     */
    private static final Map<String, InternalCommands> commands = new HashMap<String, InternalCommands>();
    static {
        for (final InternalCommands cmd : InternalCommands.values()) {
            commands.put(cmd.name().toLowerCase(), cmd);
        }
    }
}
