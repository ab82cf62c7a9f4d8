/*
 * Keeps the registry of containers for one runtime environment and drives their lifecycle. It
 * creates temporary directories and builds or loads the system container at construction. It then
 * adds, initializes, starts, drains, stops and removes containers by name. Most lifecycle and
 * operator-control methods lock the containers map manager object, which getLock also hands out,
 * and they return early or throw once the shutdown flag is set. Connections between containers are
 * indexed twice, by source and by destination container name, and registering or removing them
 * locks the by-source map; local ones get a stream target, with an optional field transform and a
 * where-clause predicate compiled at runtime.
 */
package com.melnodor.sb.containers;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil.CoercionOptions;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.AppGenerationException;
import com.melnodor.sb.appgen.BinDirManager;
import com.melnodor.sb.classloader.JarClassLoader;
import com.melnodor.sb.classloader.JarClassLoader.IsTemp;
import com.melnodor.sb.codegen.CGCompilationResults;
import com.melnodor.sb.codegen.CGCompiler.InMemoryClassDefs;
import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.codegen.CompilationException;
import com.melnodor.sb.codegen.CompilationUnit;
import com.melnodor.sb.codegen.FileSBAR;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.MainClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;
import com.melnodor.sb.containers.Container.ContainerType;
import com.melnodor.sb.containers.Container.StreamStatus;
import com.melnodor.sb.containers.ContainerConnection.Synchronicity;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.mapper.FieldMapUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.dtm.runtime.DtmUtils;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.DelegateClassLoader;
import com.melnodor.sb.runtime.EmptyModuleResolver;
import com.melnodor.sb.runtime.MainModule;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.Module.StreamConnections;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.runtime.MultipleModuleResolver;
import com.melnodor.sb.runtime.NoSuchComponentException;
import com.melnodor.sb.runtime.OperatorResourceResolver;
import com.melnodor.sb.runtime.Params;
import com.melnodor.sb.runtime.ProfileThread;
import com.melnodor.sb.runtime.ResourcePathResolver;
import com.melnodor.sb.runtime.RunnableText;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.RuntimeUtil;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.runtime.SBARGenerator.SBAR;
import com.melnodor.sb.runtime.StreamInfo;
import com.melnodor.sb.runtime.StreamTarget;
import com.melnodor.sb.runtime.SystemApp;
import com.melnodor.sb.runtime.SystemModule;
import com.melnodor.sb.runtime.TimeServiceInternal;
import com.melnodor.sb.runtime.WallClockTimeService;
import com.melnodor.sb.runtime.dtm.notifiers.RemoteNodeState;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.sbd.ConfFileResolver;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.LockingList;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections.iterators.ReverseListIterator;

/**
 * Two monitors guard shared state here: the containers field guards the container map and
 * lifecycle changes, and containerConnectionsBySrc guards both connection indexes during
 * registration and removal. Callers outside this class can join the first through getLock.
 */
public class ContainerManager implements ContainerResolver {
    /**
     * Implemented by a class that createPredicate generates and compiles at runtime from a
     * connection's where expression. evaluate receives the data-class object built for a tuple on
     * the source schema, and its result decides whether that tuple is passed on.
     */
    public interface ConnectionPredicate {
        public boolean evaluate(DataClassBase dc) throws EvalException;
    }
    /**
     * Callback for removeContainer; it runs after the container has been stopped, disconnected and
     * closed, and gets the removed container's name.
     */
    public interface Task {
        public void run(String name) throws ContainerException;
    }
   
    private static final long serialVersionUID = -934692482927675610L;
    /**
     * Three placeholders: base name, mangled container name and counter value. With base "sbapp",
     * mangled name M and counter 7, the result is "sbapp_M_7.jar".
     */
    private static final String JAR_FILE_TEMPLATE = "{0}_{1}_{2}.jar";
    /**
     * Static, so it is shared by every ContainerManager in the JVM; createJarFileName and
     * nextIndex both draw from it, and incrementAndGet never hands out the same value twice.
     */
    private static final AtomicInteger counter = new AtomicInteger(0);
    /**
     * get() yields the name-to-Container map used throughout. The manager object itself is the
     * monitor for add, remove, start, stop and the operator-control methods.
     */
    private ContainerMapManager containers = new ContainerMapManager();
    /**
     * Names of containers whose add is in progress when parallel startup is on. Set.add on this
     * synchronized set both tests and inserts, so two concurrent adds of one name cannot both
     * pass.
     */
    private final Set<String> containersInAdd = Collections.synchronizedSet (new HashSet<String> ());
    /**
     * Assigned once, in addContainerImpl, when the container reports itself as the system
     * container; a second system container is rejected there.
     */
    private Container systemContainer = null;
    /**
     * Volatile because drainContainers and addContainerImpl read it without holding the containers
     * lock, while shutdown() writes it under that lock.
     */
    private volatile boolean shutdown = false;
    private final RuntimeEnv env;
    /**
     * Root temporary directory from CGUtil.createTempDirectory; the "cm" directory and its "sbars"
     * and "cache" children sit below it.
     */
    private File parentDirectory;
    /**
     * Directory in which createJarFileName picks unused jar file names.
     */
    private File jarsDir;
    private File cacheDir;
    /**
     * Created and started only when statistics are on at construction. Set back to null by
     * shutdown(), after which setupProfileInfo does nothing.
     */
    private ProfileThread profileThread;
    /**
     * Default time service for non-system containers; replaced through setTimeService.
     */
    private TimeServiceInternal timeService;

    /**
     * Destination container name to the connections whose destination endpoint is local to that
     * container. Insertion order is kept, and lists are created on first lookup by
     * getConnectionsBy.
     */
    private final Map<String, List<ContainerConnection>> containerConnectionsByDest = 
            Collections.synchronizedMap(new LinkedHashMap<String,List<ContainerConnection>>());
    /**
     * Source container name to the connections whose source endpoint is local to that container.
     * The map object is also the lock that registration and removal of any connection hold.
     */
    private final Map<String, List<ContainerConnection>> containerConnectionsBySrc = 
            Collections.synchronizedMap(new LinkedHashMap<String,List<ContainerConnection>>());
    
    /**
     * The order of steps matters. Directories come first. env must be assigned before setupEnv,
     * which asserts it is non-null and decides whether statistics are on. That choice controls
     * whether the profile thread is started. The system container is added last, so the stats
     * settings, profile thread and time service already exist when it is registered.
     */
    public ContainerManager(RuntimeEnv env, SBAR systemSBAR) throws StreamBaseException 
    {
        // Runs before env is set; it only creates directories under a fresh temporary root.
        setupTempDirectories();
        this.env = env;
        // Called while the container map is still empty, so only the statistics settings take
        // effect here; its per-container loop has nothing to visit.
        this.setupEnv();
        
        // Starts as the wall-clock service; setTimeService can replace it later.
        this.timeService = 
                getDefaultTimeService();
        
        // env.statsEnabled() reflects the value that setupEnv just passed to env.enableStats.
        if (env.statsEnabled()) 
        {
            profileThread = new ProfileThread(env);
            profileThread.start();                      
        }
        
        addSystemContainer(systemSBAR);
    }
    
    /**
     * Builds parentDirectory/cm/sbars and parentDirectory/cm/cache.
     */
    private void setupTempDirectories() throws StreamBaseException {
        parentDirectory = CGUtil.createTempDirectory();
        File tmpDir = getCMTmpDir();
        jarsDir = new File(tmpDir, "sbars");
        Util.mkdirs(jarsDir);
        cacheDir = new File(tmpDir, "cache");
        Util.mkdirs(cacheDir);
        // Only checked when assertions are enabled.
        assert cacheDir.isDirectory() : Msg.format("CacheDir is not a directory: {0}", cacheDir);
    }

    /**
     * The system SBAR is chosen from three sources, in this order: the argument if non-null; a
     * prebuilt archive from the classpath, if the compiler property and SystemApp both allow it
     * and the archive reads back; otherwise one generated on the spot. The resulting container is
     * named "system", gets the command-line data directory, and is added with no module or
     * operator resolver and a silent monitor.
     */
    private void addSystemContainer(SBAR systemSBAR) throws StreamBaseException {
        final SBAR sbar;
        final File systemAppJarFile;
        // Thanks to short-circuit &&, getPrebuiltSystemAppFromFile is only called when both
        // earlier tests pass. A null result from it falls through to generation.
        if (systemSBAR != null) {
            sbar = systemSBAR;
        } else if (CompilerProperties.getInstance().SBD.USE_PREBUILT_SYSTEM_APP_FILE &&
                SystemApp.canUsePrebuiltSystemAppFile(env) &&
                (systemAppJarFile = getPrebuiltSystemAppFromFile()) != null) {
            
            Msg.debug("Using pre-built System app file");            
            // Marked TEMPORARY because the file is a copy that getPrebuiltSystemAppFromFile wrote
            // into a fresh temporary directory.
            sbar = new FileSBAR(systemAppJarFile, JarClassLoader.IsTemp.TEMPORARY);
        } else {
            sbar = createSystemSBAR(env);
        }
        
        ContainerDescriptor app = new SBARContainerDescriptor(
                "system", sbar, Location.NOWHERE, "<system application>");
        app.setDatadir(env.getCmdlineDataDir());
        addContainer(app, null, (OperatorResourceResolver)null, ProgressMonitorWithWarnings.nullMonitor());
    }
    
    /**
     * Static, so it can build a system SBAR without a ContainerManager. It uses an empty module
     * resolver and two empty parameter sets, and generates the application from a minimal
     * modify/add text.
     */
    public static SBAR createSystemSBAR(RuntimeEnv env) throws StreamBaseException {
        SBARGenerator sbarGenerator = new SBARGenerator(env,
            new EmptyModuleResolver(), new Params(), new Params(), 1);
        Msg.debug("Generating System app");
        SBAR retVal = sbarGenerator.create("system",
                new RunnableText("<modify><add/></modify>", "system"), null,
                14, null, ProgressMonitorWithWarnings.nullMonitor());
        return retVal;
    }

    /**
     * Returns null when the resource is absent or its compilation info cannot be read; in both
     * cases the caller generates the system app instead. Only an I/O error while copying becomes a
     * ContainerException. The input stream is closed in finally on every path.
     */
    private File getPrebuiltSystemAppFromFile() throws ContainerException {
        String systemJarName = "sbar/system.sbar";
        
        InputStream in = null;
        File tmpOutputFile = null;
        try {
            in = this.getClass().getClassLoader().getResourceAsStream(systemJarName);
            if(in == null) {
                Msg.debug("Unable to locate pre-built {0} in jar files", systemJarName);
                return null;
            }
            // Copy the resource to a temp file and check that it can be read
            tmpOutputFile = new File(CGUtil.createTempDirectory(), "system.sbar");
            // The resource is copied out because Container.readCompilationInfo and FileSBAR work
            // on a File, not a stream.
            Util.drainStream(in, tmpOutputFile);
            
            try {
                // Used only as a validity check; the compilation info it returns is discarded.
                Container.readCompilationInfo(tmpOutputFile);
                return tmpOutputFile;
            } catch (ContainerException e) {
                Msg.debug(e);
                //Not critical, the system app is generated instead.
                Msg.warn("Unable to use pre-built system app: {0}", e);
                return null;
            }
        } catch (IOException e) {
            // Wraps the IOException from copying, naming the resource path that was being read.
            throw new ContainerException(Msg.format(
                    "Exception while trying to read system app {0} from system jar", systemJarName), e);
        } finally {
            Util.close(in);
        }
    }
    
    /**
     * Adds an App to the given deployment.
     * @param app The container descriptor for the new container
     * @param modResolver Resolver for enabled modules
     * @param opResolver Resolver for operator resources
     * @param monitor May report progress if the App has to be compiled
     * @return Newly created container.
     * @throws StreamBaseException in case of error
     */
    public Container addContainer(ContainerDescriptor app, ModuleResolver modResolver,
                                  OperatorResourceResolver opResolver, 
                                  ProgressMonitorWithWarnings monitor) throws TypecheckException,
                                  AppGenerationException, CompilationException, StreamBaseException {
        // In parallel mode no global lock is held during the add, so containers with different
        // names can be compiled and initialized at the same time, and only duplicate names are
        // blocked. Otherwise every add is serialized on the containers monitor.
        if (CompilerProperties.getInstance().SYSTEM.PARALLEL_CONTAINER_STARTUP) {
            String containerName = app.getContainerName();
            
            // A false result from add means another thread is already adding this name. The entry
            // is removed in finally, on success and on failure, so a failed add can be retried
            // with the same name.
            if (! containersInAdd.add (containerName)) {
                // already in progress; throw an exception
                throw new ContainerExistsException(Msg.format("Container: {0} already being added", containerName));
            }
            
            try {
                return addContainerImpl (app, modResolver, opResolver, monitor);
            } finally  {
                containersInAdd.remove (containerName);
            }
        } else {
            synchronized (containers) {
                return addContainerImpl (app, modResolver, opResolver, monitor);
            }
        }
    }

    /**
     * Refuses a name already in the map, then has the descriptor create the container. If shutdown
     * began meanwhile it returns null, so callers of addContainer must allow for a null result.
     * Otherwise it records the system container, initializes, checks parameters and creates the
     * application's own connections. Any StreamBaseException after creation stops the container
     * and undoes its registration before being rethrown.
     */
    private Container addContainerImpl(ContainerDescriptor app, ModuleResolver modResolver,
            OperatorResourceResolver opResolver, ProgressMonitorWithWarnings monitor)
            throws TypecheckException, AppGenerationException, CompilationException,
            StreamBaseException {

        //if it already exists throw ContainerExistsException
        if (containers.get().containsKey(app.getContainerName())) {
            // The exception carries the descriptor's location, so the error can point at where the
            // duplicate container was declared.
            ContainerException e = new ContainerExistsException(Msg.format("Container: {0} already exists",
                                                                           app.getContainerName()
            )
            );
            e.setLocation(app.getLocation());
            throw e;
        }
        
        // Exceptions thrown while the descriptor creates the container propagate directly; the
        // cleanup in the catch below only covers later steps.
        Container container = app.createContainer(this, modResolver, opResolver, monitor);
        // Checked after creation, so a container created while shutdown was starting is returned
        // as null without being initialized or connected.
        if (shutdown) { 
            //return null on shutdown in progress
            return null;
        }
        try {        
            if (container.isSystemContainer()) {
                Msg.debug("adding system container: {0}", container.getModuleClass().getName());
                // Only one system container is allowed. The field is set before init, so
                // validateSyncConnection can already find the system container while this one's
                // own connections are created.
                if (systemContainer != null) {
                    throw new ContainerExistsException(Msg.format("System container already defined: {0}", systemContainer.getName()));
                }
                systemContainer = container;
            }
            
            // init the container so we can implicitly register its connections below
            container.init();
    
            // Parameters are checked after init; a failure here, or in connection creation,
            // reaches the catch below, which stops the container and removes it from the map.
            app.checkContainerParams(container);
            createInitialContainerConnections(container);
            
            return container;
        }
        catch (StreamBaseException e) {
           // Cleanup happens in this order: stop first, then removeContainerSetup, which drops the
           // map entry and refreshes profile stats before the exception is rethrown.
           container.stop();
           removeContainerSetup(container.getName());
           throw e;
        }
    }

    /**
     * Sets up the ContainerManager to be aware of a new [initialized] container.
     * @param container The new container. 
     * It is the responsibility of the caller to call {@link Container#init()} before invoking this,
     * and ensure that {@link #removeContainerSetup(String) } is invoked if the container cannot be 
     *  started.
     */
    final void addContainerSetup(Container container) {
        // The profile list is rebuilt right after the map changes, so the profile thread sees the
        // new container's stats.
        containers.addContainerToMap(container);                
        setupProfileInfo();
    }

    /**
     * Rebuilds the full array of profile stats from every registered container whose module has
     * statistics enabled. Containers whose module is not available yet throw
     * ContainerNotStartedException and are skipped. Nothing happens when no profile thread exists.
     */
    private void setupProfileInfo() {
        if (profileThread != null) {
            List<MainModule.ContainerProfileStats> pis = new ArrayList<>();
            for(Container c : containers.get().values()) {
                try {                
                    // getModule throws ContainerNotStartedException instead of returning a module
                    // when the container is not ready; the catch below turns that into a skip.
                    MainModule m = c.getModule();                
                    if(m.isStatsEnabled()) {
                        assert m.getProfileInfo() != null : Msg.format("Container {0}, ProfileInfo is null", c.getName());
                        pis.add(m.getProfileInfo());
                    }                
                } catch (ContainerNotStartedException e) {
                    Msg.debug(e);
                }
            }
            // The whole array is replaced on each call rather than updated one container at a
            // time.
            profileThread.setProfileInfo(pis.toArray(new MainModule.ContainerProfileStats[pis.size()]));
        }
    }
    
    /** 
     * Undo the effects of {@link #addContainerSetup(Container)}.
     * @param name of the container.
     */
    public final void removeContainerSetup(String name) {
        // The map entry goes first, so the profile stats rebuilt next no longer include this
        // container.
        containers.removeContainerFromMap(name);
        setupProfileInfo();
        try {
            // The system module's stat tuple cache is cleared after any container is removed. A
            // missing or uninitialized system container is not an error here; it is only logged at
            // debug level.
            Container systemContainer = getSystemContainer();
            if (systemContainer.isInitialized()) {
                ((SystemModule)systemContainer.getModule()).getStatTupleCache ().clear ();
            }
        } catch (ContainerNotStartedException e) {
            Msg.debug2(e);
        } catch (NonExistentContainerException e) {
            Msg.debug2(e);
        }
    }

    /**
     * Throws until the system container has been recorded in addContainerImpl, which happens
     * during construction.
     */
    @Override
    public Container getSystemContainer() throws NonExistentContainerException {
        if (systemContainer == null) {
            throw new NonExistentContainerException(
                    "No System container defined");
        }
        return systemContainer;
    }
    

    /**
     * Typechecks an application without adding a container. Modules are resolved from the conf
     * file with the application file's own directory as search path, then from resource paths. For
     * filename "apps/a.sbapp" the search directory is the absolute path of "apps".
     */
    public App typecheck(String sbapp, String filename, int typecheckOptions, ProgressMonitorWithWarnings compilerMonitor) throws StreamBaseException {
        File f = new File(filename);
        String fileDir =  f.getAbsoluteFile().getParentFile().getAbsolutePath();
        ConfFileResolver confFileResolver = new ConfFileResolver(env.getConfFile(), Arrays.asList(new String[] { fileDir }), null);
        ResourcePathResolver resourcePathResolver = new ResourcePathResolver();
        MultipleModuleResolver resolver = new MultipleModuleResolver(confFileResolver, resourcePathResolver);
        SBARGenerator sbarGenerator = new SBARGenerator(env, resolver, new Params(), new Params(), 1);
        return sbarGenerator.typecheck(sbapp, filename, typecheckOptions, compilerMonitor);
    }
    
    /**
     * Removes the specified container.
     * @param name The live container name to remove.
     * @param removeTask A task to run on the container.
     * @throws StreamBaseException If there was some sort of error in tearing
     *             down the container or executing the removeTask.
     */
    public void removeContainer(String name, Task removeTask) throws StreamBaseException 
    {
    	// The public form refuses to remove the system container; only shutdown() passes true to
    	// allow that.
    	removeContainer(name, removeTask, false, true);
    }

    /**
     * Collects the container's downstream and upstream connections into a LinkedHashSet, so a
     * connection found in both lists is removed once. The sets are copies, which lets
     * removeContainerConnection change the stored lists while this loop runs. Local connections
     * are removed in the first pass and the rest in a second pass, and the set is rebuilt between
     * passes from the lists as they are then.
     */
    void tearDownContainerConnections(Container c) throws ContainerException {
        // Local connections are removed first, then the remote ones.
        Set<ContainerConnection> connections = new LinkedHashSet<>();
        // getDownstreamConnections and getUpstreamConnections create empty list entries for this
        // name if none exist; removeContainer deletes those entries right after this call.
        connections.addAll(getDownstreamConnections(c));
        connections.addAll(getUpstreamConnections(c));
        for (ContainerConnection sc : connections) {
            if (sc.isLocal()) {
                removeContainerConnection (sc);
            }
        }
        connections.clear();
        connections.addAll(getDownstreamConnections(c));
        connections.addAll(getUpstreamConnections(c));
        for (ContainerConnection sc : connections) {
            if (!sc.isLocal()) {
                removeContainerConnection (sc);
            }
        }
    }

    /**
     * All of it runs under the containers lock. If stop throws, teardown, map cleanup, close and
     * removeTask still run, and the stop exception propagates after them. If a later step also
     * throws, that later exception replaces the earlier one, per Java's finally rules. The
     * removeTask runs even when teardown fails.
     */
    private void removeContainer(String name, Task removeTask,
            boolean allowSystemRemoval, boolean removeJarFromClassLoader) throws StreamBaseException 
    {        
        // remove the container from our containers and close it
        synchronized (containers) {
            // A missing name fails before anything is stopped.
            Container c = containers.get().get(name);
            if (c == null) {
                throw new NonExistentContainerException(
                        Msg.format("Container: {0} does not exist", name));
            }
            // The system container is recognised by its module class being SystemModule or a
            // subclass, not by its name.
            if (!allowSystemRemoval && SystemModule.class.isAssignableFrom(c.getModuleClass())) {
                throw new ContainerException(Msg.format("Cannot remove system container named: {0}", c.getName()));
            }
            try {
                c.stop();
            }
            finally {
                try {
                    tearDownContainerConnections(c);
                    // Drops the per-container connection lists, including the empty ones that
                    // tearDownContainerConnections may have just created.
                    containerConnectionsBySrc.remove(c.getName());
                    containerConnectionsByDest.remove(c.getName());
                    // Removes the map entry, refreshes profile info and clears the system stat
                    // tuple cache.
                    removeContainerSetup(name);
                } finally {
                    // close runs in the innermost finally, so it happens whether or not teardown
                    // succeeded.
                    c.close();
                    if (removeTask != null) {
                        removeTask.run(name);
                    }
                }
            }
        }
    }

    @Override
    public Container getContainer(String name)
            throws NonExistentContainerException {
        // Reads the map without taking the containers lock.
        Container c = containers.get().get(name);
        if (c == null) {
            throw new NonExistentContainerException(
                    Msg.format("Container {0} does not exist", name));
        }
        return c;
    }

    /**
     * Code outside this class that synchronizes on this object blocks every method here that locks
     * containers, and is blocked by them.
     */
    public Object getLock() {
        return containers;
    }

    public boolean containerExists(String name) {
        return containers.get().containsKey(name);
    }
    
    /**
     * The map is cleared in finally, so it is emptied even when stopping fails and the exception
     * propagates.
     */
    public void clear() throws StreamBaseException {
        synchronized(containers) {
            try {
                stopContainers();
            }
            finally {
                containers.clear();
            }
        }
    }
    
    @Override
    public Collection<Container> containers() {
        return containers.get().values();
    }

    public Set<String> containerNames()
    {
        return containers.get().keySet();
    }
    
    @Override
    public int getContainerCount() {
        return containers.get().size();
    }
    
    public boolean isShutdown() {
        return shutdown;
    }
    
    /**
     * Starts every top-level container whose name is not in the given set, in the map's iteration
     * order; child containers are skipped here. A null set is treated as empty. If one start
     * fails, every container is stopped, not only the ones already started, and the original
     * exception is rethrown. A failure while stopping is only logged, so it cannot hide the start
     * failure.
     */
    public void startContainers(Set<String> containersSuspendedOnStartup) throws StreamBaseException {
        if (containersSuspendedOnStartup == null) {
            containersSuspendedOnStartup = Collections.emptySet();
        }
        synchronized (containers) {
            // Nothing is started once shutdown has begun, and no exception is raised.
            if (shutdown) {
                //return silently if shutdown already in progress
                return;
            }
            for (Iterator<?> i = containers.get().values().iterator(); i.hasNext();) {
                Container c = (Container) i.next();
                // Example: with containers "a" and "b" and suspended set {"b"}, only "a" is
                // started here.
                if (!c.isChildContainer() && !containersSuspendedOnStartup.contains(c.getName ())) {
                    Msg.debug("starting container {0}", c.getName());
                    try {
                        c.start();
                    } catch (StreamBaseException e) {
                        //unstart what we've started when one of the containers fails to start
                        try {
                            stopContainers();
                        } catch (StreamBaseException ie) {
                            // log stopping problems which pre-empted original exc.
                            Msg.error(ie);
                        }
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * Calls init on every registered container in map order. No rollback happens: a failure leaves
     * earlier containers initialized and later ones untouched.
     */
    public void initContainers() throws StreamBaseException {
        synchronized (containers) {
            if (shutdown) {
                return;
            }
            for (Iterator<?> i = containers.get().values().iterator(); i.hasNext();) {
                Container c = (Container) i.next();
                c.init();
            }
        }
    }

    public RuntimeEnv getEnv() {
        return env;
    }
    
    /**
     * Statistics default to the compiler property, with the default snapshot period. When a conf
     * file exists, its "sbmonitor" section can override "enabled" and "period-ms". A period of
     * zero or less throws before env.enableStats is called, so the environment keeps its previous
     * settings. The environment is then pushed to every container module that exists.
     */
    public void setupEnv() throws StreamBaseException {
        assert env != null;
        boolean statsEnabled = CompilerProperties.getInstance().APPGEN.STATS_ENABLED;
        int snapshotInterval = RuntimeEnv.DEFAULT_STAT_SNAPSHOT_PERIOD_MSECS;
        if (env.getConfFile() != null) {
            // The current value is passed as the default, so an absent "enabled" parameter keeps
            // the compiler property's setting.
            statsEnabled = env.getConfFile().getBooleanParameter(statsEnabled, "sbmonitor", "enabled");
            Msg.debug("Stats Enabled: {0}", statsEnabled);       
            //Statistics period must be positive
            snapshotInterval = env.getConfFile().getIntParameter(RuntimeEnv.DEFAULT_STAT_SNAPSHOT_PERIOD_MSECS, "sbmonitor", "period-ms");
            // Example: "period-ms" set to 0 or -5 throws here; an absent parameter yields
            // DEFAULT_STAT_SNAPSHOT_PERIOD_MSECS.
            if (snapshotInterval <=0) {
                throw new StreamBaseException("Statistics period must be positive");
            }
        }
        env.enableStats(statsEnabled, snapshotInterval);
        
        synchronized (containers) {
            if (shutdown) {
                return; // environment shutdown in progress
            } 
            // Containers whose module is not available raise ContainerNotStartedException, which
            // is ignored, so only existing modules get the new environment.
            for(Container c : containers.get().values()) {
                try {
                    c.getModule().setEnv(env);
                } catch (ContainerNotStartedException e) {
                   // It's ok if we don't have a module yet.
                }
            }
        }
    }
    
    /**
     * Processes each "container.module...operator" path independently, and a failure on one path
     * does not stop the others. Statuses other than "state change success" are returned. Not-found
     * operators and exceptions are appended to the caller's diagnostics list, which must be
     * mutable. Example: for "c1.op1" succeeding and "c1.op2" missing, the result is empty and
     * diagnostics gets "Operator c1.op2 was not found". Unlike restart, suspend and resume, no
     * container state is checked first.
     */
    public List<String> shutdownOperators (String [] operatorPaths, List<String> diagnostics, boolean skipInvalidOperator)
    {
        List<String> statusList = new ArrayList<String> ();

        // Holding the containers lock keeps containers from being added or removed while the paths
        // are resolved.
        synchronized (containers) {
            if (shutdown) {
                return statusList; // RuntimeEnv shutdown in progress
            }
            
            for (int i = 0; i < operatorPaths.length; i ++)
            {
                Path operatorPath = new Path(operatorPaths[i]);
                Module module = null;
                // getContainingModule rejects paths with fewer than two components and unknown
                // containers by throwing, which the catch below records as a diagnostic.
                try {
                    module = getContainingModule (operatorPath);
                
                    //  Send shutdown request to operator
                    String operatorName = operatorPath.getLastComponent();
                    Optional<String> status;
                    // An empty Optional means the module did not find the operator.
                    if ((status = module.shutdownOperator (operatorName, skipInvalidOperator)).isPresent ())
                    {
                        //  Save shutdown status
                        if (!status.get().equals("state change success"))
                            statusList.add (status.get());
                    }
                    else
                    {
                        String diagnostic = Msg.format("Operator {0} was not found", operatorPath.toString());
                        Msg.error(diagnostic);
                        diagnostics.add(diagnostic);
                    }
                }
                catch (StreamBaseException sbe) {
                    diagnostics.add (Msg.format ("Operator {0} was not shut down: {1}", operatorPath.toString(), sbe.getMessage()));
                }
            }
        }
        
        return statusList;   
    }
    
    /**
     * Same flow as shutdownOperators, but the operator's main module must be started; any other
     * state adds a diagnostic naming the container and its state. An empty result from
     * restartOperator adds nothing to either list, unlike the other three methods, which report
     * "was not found".
     */
    public List<String> restartOperators (String [] operatorPaths, List<String> diagnostics, boolean skipInvalidOperator) 
        throws StreamBaseException
    {
        List<String> statusList = new ArrayList<String> ();

        synchronized (containers) {
            if (shutdown) {
                return statusList; // RuntimeEnv shutdown in progress
            }
            
            for (int i = 0; i < operatorPaths.length; i ++)
            {
                Path operatorPath = new Path(operatorPaths[i]);
                Module module = null;
                
                try {
                    module = getContainingModule (operatorPath);

                    String operatorName = operatorPath.getLastComponent();
                    // Only the started state passes; for example, a suspended container is
                    // reported rather than restarted.
                    if (!module.getMainModule().isStarted()) {
                        String diagnostic = MessageFormat.format(
                                "Cannot restart operator {0}, container {1} is in state {2}, not currently running.", 
                                operatorPath, module.getMainModule().getContainer().getName(), 
                                module.getMainModule().getState().toString());
                        Msg.warn(diagnostic);
                        diagnostics.add(diagnostic);
                    } else {
                        //  Request the restart of operator
                        module.restartOperator (operatorName, skipInvalidOperator)
                            .filter(status -> !status.equals ("state change success"))
                            .ifPresent (statusList::add);
                    }
                }
                catch (StreamBaseException sbe) {
                    diagnostics.add (MessageFormat.format ("Operator {0} was not restarted: {1}", operatorPath.toString(), sbe.getMessage()));
                }
            }
        }
        
        return statusList;   
    }
    
    /**
     * Same flow as shutdownOperators, but the main module must be started or already suspended; in
     * any other state a diagnostic with the container's state is added and the operator is left
     * alone.
     */
    public List<String> suspendOperators (String [] operatorPaths, List<String> diagnostics, boolean skipInvalidOperator) 
    {
        List<String> statusList = new ArrayList<String> ();

        synchronized (containers) {
            if (shutdown) {
                return statusList; // RuntimeEnv shutdown in progress
            }
            
            for (int i = 0; i < operatorPaths.length; i ++)
            {
                Path operatorPath = new Path(operatorPaths[i]);
                Module module = null;
                try {
                    module = getContainingModule (operatorPath);

                    // The operator name is the last path component; for "c1.sub.op" it is "op".
                    String operatorName = operatorPath.getLastComponent();
                    //  Make sure the main module is in running or suspended state
                    if (!module.getMainModule().isStarted() && !module.getMainModule().isSuspended()) {
                        String diagnostic = MessageFormat.format(
                                "Cannot suspend operator {0}, container {1} is in state {2}, not currently running or suspended.", 
                                operatorPath, module.getMainModule().getContainer().getName(), 
                                module.getMainModule().getState().toString());
                        Msg.warn(diagnostic);
                        diagnostics.add(diagnostic);
                    } else {
                        //  Send suspend request to operator
                        Optional<String> status;
                        // An empty Optional means the operator was not found, which is logged as a
                        // warning and added to diagnostics.
                        if ((status = module.suspendOperator (operatorName, skipInvalidOperator)).isPresent ())
                        {
                            //  Save suspend status
                            if (!status.get().equals("state change success"))
                                statusList.add (status.get());
                        }
                        else
                        {
                            String diagnostic = Msg.format("Operator {0} was not found", operatorPath.toString());
                            Msg.warn(diagnostic);
                            diagnostics.add(diagnostic);
                        }
                    }
                }
                catch (StreamBaseException sbe) {
                    diagnostics.add (MessageFormat.format ("Operator {0} was not suspended: {1}", operatorPath.toString(), sbe.getMessage()));
                }
            }
        }
        
        return statusList;   
    }
    
    /**
     * Same flow as suspendOperators, except that the main module must be started. A suspended
     * container is reported rather than resumed, even though suspendOperators accepts one.
     */
    public List<String> resumeOperators (String [] operatorPaths, List<String> diagnostics, boolean skipInvalidOperator)
    {
        List<String> statusList = new ArrayList<String> ();

        synchronized (containers) {
            if (shutdown) {
                return statusList; // RuntimeEnv shutdown in progress
            }
            for (int i = 0; i < operatorPaths.length; i ++)
            {
                Path operatorPath = new Path(operatorPaths[i]);
                Module module = null;
                try {
                    module = getContainingModule (operatorPath);

                    String operatorName = operatorPath.getLastComponent();
                    //  Make sure the main module is in running state
                    if (!module.getMainModule().isStarted()) {
                        String diagnostic = MessageFormat.format(
                                "Cannot resume operator {0}, container {1} is in state {2}, not currently running.", 
                                operatorPath, module.getMainModule().getContainer().getName(), 
                                module.getMainModule().getState().toString());
                        Msg.warn(diagnostic);
                        diagnostics.add(diagnostic);
                    } else {
                        //  Request the resume of operator
                        Optional<String> status;
                        // Statuses are handled as in suspendOperators: success is dropped, other
                        // text is returned, and an empty Optional becomes a "was not found"
                        // diagnostic.
                        if ((status = module.resumeOperator (operatorName, skipInvalidOperator)).isPresent ())
                        {
                            //  Save resume status
                            if (!status.get().equals("state change success"))
                                statusList.add (status.get());
                        }
                        else
                        {
                            String diagnostic = MessageFormat.format("Operator {0} was not found", operatorPath.toString());
                            Msg.warn(diagnostic);
                            diagnostics.add(diagnostic);
                        }
                    }
                }
                catch (StreamBaseException sbe) {
                    diagnostics.add (MessageFormat.format ("Operator {0} was not resumed: {1}", operatorPath.toString(), sbe.getMessage()));
                }
            }
        }
        
        return statusList;   
    }

    /**
     * Resolves the module that contains the named entity. The first path component selects the
     * container, and the main module's getContainingModule handles the rest. Example: for
     * "c1.sub.op" the container is "c1" and the module holding "op" is returned. A path with fewer
     * than two components, an unknown container, a null main module or an unresolved module each
     * throw StreamBaseException.
     */
    public Module getContainingModule(Path entityPath) throws StreamBaseException
    {
        // At least two components are required, because one names the container and the last names
        // the entity inside it.
        if (entityPath.getNumComponents() < 2) {
            String diagnostic = MessageFormat.format ("{0} is malformed, must include at least containerName.name", entityPath.toString());
            Msg.error(diagnostic);
            throw new StreamBaseException (diagnostic);
        }

        String containerName = entityPath.getFirstComponent();
        Container container = containers.get().get (containerName);
        if (container == null) 
        {
            String diagnostic = MessageFormat.format ("{0} was not found, container {1} does not exist", 
                    entityPath.toString(), containerName);
            Msg.error (diagnostic);
            throw new StreamBaseException (diagnostic);
        }
        
        // Containers that are not ready throw ContainerNotStartedException from getModule, which
        // propagates to the caller.
        Module module = container.getModule();
        if (module == null) 
        {
            String diagnostic = MessageFormat.format ("{0} was not found, main module was not found", entityPath.toString());
            Msg.error (diagnostic);
            throw new StreamBaseException (diagnostic);
        }                
        
        module = module.getContainingModule (entityPath);
        if (module == null)
        {
            String diagnostic = MessageFormat.format("{0} was not found, module does not exist", entityPath);
            throw new StreamBaseException (diagnostic);
        }
        
        return module;
    }

    /**
     * Unlike getContainingModule, it accepts a single component and returns the module named by
     * the whole path instead of the module containing its last component. Example: "c1" alone
     * yields whatever the main module's getModule returns for that path.
     */
    public Module getModule(Path entityPath) throws StreamBaseException
    {
        if(entityPath.getNumComponents() < 1) {
            String diagnostic = MessageFormat.format ("{0} is malformed, must include at least containerName", entityPath);
            throw new StreamBaseException (diagnostic);
        }

        String containerName = entityPath.getFirstComponent();
        Container container = containers.get().get (containerName);
        if (container == null) 
        {
            String diagnostic = MessageFormat.format ("{0} was not found, container {1} does not exist", entityPath, containerName);
            throw new StreamBaseException (diagnostic);
        }
        
        Module module = container.getModule();
        if(module == null) 
        {
            String diagnostic = MessageFormat.format ("{0} was not found, main module was not found", entityPath);
            throw new StreamBaseException (diagnostic);
        }
        
        module = module.getModule (entityPath);
        if(module == null){
            String diagnostic = MessageFormat.format("{0} was not found, module does not exist", entityPath);
            throw new StreamBaseException (diagnostic);
        }
        
        return module;
    }

    /**
     * Property access throws once shutdown has begun, while the operator-state methods above
     * return an empty status list instead. Any resolution error propagates to the caller; it is
     * not collected as a diagnostic.
     */
    public String [] getOperatorProperties (String operatorPathAsString, boolean skipInvalidOperator) throws StreamBaseException {
        String [] operatorProperties;
        synchronized (containers) {
            if (shutdown) {
                throw new StreamBaseException("ContainerManager is shut down.");
            }
            Path operatorPath = new Path(operatorPathAsString);
            Module module = getContainingModule(operatorPath);
            String operatorName = operatorPath.getLastComponent ();
            operatorProperties = module.getOperatorProperties (operatorName, skipInvalidOperator);
        }
        
      return operatorProperties;   
        
    }
    
    /**
     * Resolved like getOperatorProperties: the containing module comes from the path and the
     * operator from its last component, all under the containers lock.
     */
    public String getOperatorProperty (String operatorPathAsString, String propertyName, boolean skipInvalidOperator) throws StreamBaseException {
        String operatorProperty;
        synchronized (containers) {
            if (shutdown) {
                throw new StreamBaseException("ContainerManager is shut down.");
            }
            Path operatorPath = new Path(operatorPathAsString);
            Module module = getContainingModule(operatorPath);
            String operatorName = operatorPath.getLastComponent ();
            operatorProperty = module.getOperatorProperty (operatorName, propertyName, skipInvalidOperator);
        }
        
        return operatorProperty;   
    }
    
    /**
     * The write happens under the containers lock, so it cannot overlap with adding or removing
     * containers.
     */
    public void setOperatorProperty (String operatorPathAsString, String propertyName, String value, boolean skipInvalidOperator) 
        throws StreamBaseException    
    {
        synchronized (containers) {
            if (shutdown) {
                throw new StreamBaseException("ContainerManager is shut down.");
            }
            Path operatorPath = new Path(operatorPathAsString);
            Module module = getContainingModule(operatorPath);
            String operatorName = operatorPath.getLastComponent ();
            module.setOperatorProperty (operatorName, propertyName, value, skipInvalidOperator);
        }
    }
    
    /**
     * The container list is copied under the lock, and the drains then run without it, so other
     * lifecycle calls are not blocked while a drain waits. The volatile shutdown flag is checked
     * before each container, and the method returns as soon as it is set. Containers without a
     * started module are skipped. An interrupt stops every container and rethrows the
     * InterruptedException.
     */
    public void drainContainers() throws InterruptedException {
        Collection<Container> copiedContainers = null;
        
        synchronized (containers) {
            copiedContainers = new ArrayList<>(containers.get().values());
        }       
        
        for (Container c : copiedContainers) {
            try {
                if (shutdown) {
                    //shutdown in progress
                    return;
                }
                // Only started modules are drained; a container that is not ready throws
                // ContainerNotStartedException, which is ignored below.
                if (c.getModule().isStarted()) {
                    c.getModule().drain();
                }
            }           
            catch(ContainerNotStartedException e) {
               // do nothing if container is stopped
            }
            catch(InterruptedException e) {
                // Stopping errors are logged so that the InterruptedException is what the caller
                // sees.
                try {
                    stopContainers();
                } catch (StreamBaseException ie) {
                    // log stopping problems which pre-empted original exc.
                    Msg.error(ie);
                }
                throw e;
            }
        }
    }
    
    /**
     * Throws the last error met while stopping, if there was one.
     */
    public void stopContainers() throws StreamBaseException {
        stopContainers(true);
    }
    
    /**
     * The notification goes to every container, in map order, while the containers lock is held.
     */
    public void remoteNodeNotification(RemoteNodeState remoteNodeState, String remoteNodeName){
        synchronized (containers) {
            List<Container> containerList = new ArrayList<>(containers.get().values());
            for(Container c:containerList){
                c.remoteNodeNotification(remoteNodeState, remoteNodeName);
            }
        }
    }
    
    public void remoteQuorumLost(String availabilityZoneName, String reason){
        synchronized (containers) {
            // Forwarded to every container under the containers lock, so no container is added or
            // removed while the forwarding runs.
            containers.get ().forEach ((containerName, container) -> container.remoteQuorumLost (availabilityZoneName, reason));
        }
    }

    /**
     * Forwarded to every container under the containers lock.
     */
    public void partitionActive(String name){
        synchronized (containers) {
            containers.get ().forEach ((containerName, container) -> container.partitionActive (name));
        }
    }

    /**
     * Forwarded to every container under the containers lock.
     */
    public void partitionNotActive (String name){
        synchronized (containers) {
            containers.get ().forEach ((containerName, container) -> container.partitionNotActive (name));
        }
    }

    /**
     * Stops in two passes, both in reverse map order: first every container's sync thread, then
     * every container. A failure is logged and stopping continues; only the last exception is
     * kept. Example: with containers A, B, C, the order is C, B, A for sync threads and then C, B,
     * A for stop. If B's sync thread and A's stop both fail, A's exception is the one thrown when
     * throwOnError is true.
     */
    public void stopContainers(boolean throwOnError) throws StreamBaseException {
        StreamBaseException caughtException = null;
        synchronized (containers) {         
            // Shutdown in the reverse order which the containers were added
            List<Container> containerList = new ArrayList<>(containers.get().values());
            // ReverseListIterator is a raw iterator, so elements are cast back to Container.
            for(Iterator<?> i = new ReverseListIterator(containerList); i.hasNext();) {
                Container c = (Container) i.next();
                Msg.debug("stopping syncThreads {0}", c.getName());                
                try {
                    // All sync threads are stopped before any container is stopped.
                    c.stopSyncThread();
                } catch (StreamBaseException e) {
                    Msg.error(e);
                    caughtException = e;
                }    
            }
            for(Iterator<?> i = new ReverseListIterator(containerList); i.hasNext();) {
                Container c = (Container) i.next();
                Msg.debug("stopping container {0}", c.getName());
                try {
                    c.stop();
                } catch (StreamBaseException e) {
                    Msg.error(e);
                    caughtException = e;
                }            
            }
        }
        // if throwOnError, throw the last problem encountered while stopping containers:
        if (throwOnError && caughtException != null) {
            // Thrown only after both passes finish, so one failure never leaves later containers
            // running.
            throw caughtException;
        }
    }

    /**
     * Sets the flag first, so methods that check it under the lock do nothing once this call
     * releases the lock. The profile thread is stopped and joined, and then nulled so
     * setupProfileInfo does nothing during the removals. Then containers are stopped with errors
     * ignored and removed one by one in reverse map order, including the system container, and
     * finally the environment is shut down. Every step runs while the containers lock is held.
     */
    public void shutdown(boolean closeClassLoader) {
        synchronized (containers) {
            shutdown = true;
            // Nulling the field makes setupProfileInfo a no-op for the removeContainerSetup calls
            // that follow.
            if (profileThread != null) {
                profileThread.done();
                Util.join(profileThread);
                profileThread = null;
            }
            // Every container is stopped before any is removed, so connections between containers
            // are idle when they are torn down.
            try {
                // Stop and close containers, in the reverse order they were added.
                // First the stop, so that all are as near shutting down as we can manage
                // since there may be inter-container connections.
                stopContainers(false);
            } catch (StreamBaseException e) {
                Msg.debug("exception while stopping containers during shutdown: {0}", e);
                Msg.debug(e);
            }
            // Removing containers tears down their container connections too
            List<String> containerList = new ArrayList<>(containers.get().keySet());
            // The names are copied before removing, because each removal changes the map.
            for (Iterator<?> i = new ReverseListIterator(containerList); i.hasNext();) {
                String containerName = (String) i.next();
                try {
                    // Removing re-enters the containers monitor, which is allowed because Java
                    // monitors are reentrant. Passing true lets the system container be removed
                    // too.
                    removeContainer (containerName, null, true, closeClassLoader);
                } catch (StreamBaseException e) {
                    Msg.debug("exception while shutting down container: {0}", containerName);
                    Msg.debug(e);
                }
            }
            // Called last, after every container has been removed.
            env.shutdown();
        }
    }
    
    /** 
     * Run a task with exclusive access to the ContainerManager and necessary Modules.
     * Runs runner.run() in a deadlock-resistant manner with necessary locks. 
     * <p>
     * While the runner executes, the RuntimeEnv's stop-and-schedule-looping-boxes flag
     * is set to stopLoopingBoxes; it is reset to false afterwards.
     * @param runner The Runnable to execute with the desired locks
     * @param stopLoopingBoxes Value to set for the RuntimeEnv's stop-and-schedule-looping-boxes flag
     * @see LockingList
     */
    public final void runExclusiveTask(Runnable runner, boolean stopLoopingBoxes) {
        // Collects the lock objects under the containers monitor: the container map first, then
        // each available module's exclusive locks. The monitor is released before
        // LockingList.lockAndRun takes those locks and runs the task. Containers without a module
        // are skipped. The looping-box flag is set before locking and is reset to false in finally
        // even if the task throws.
        LockingList ll = new LockingList();
        Msg.debug("runExclusiveTask: {0}, stopLoopingBoxes {1}", runner.getClass().getName(), String.valueOf (stopLoopingBoxes));

        RuntimeEnv taskEnv = this.env;

        try {
            synchronized (containers) {
                // The map object itself is the first lock added.
                ll.add(containers.get());
                for (Iterator<?> i = containers.get().values().iterator(); i.hasNext();) {
                    Container c = (Container)i.next();
                    try {
                        // A container that is not ready throws ContainerNotStartedException and
                        // adds no locks.
                        ll.addAll(c.getModule().getExclusiveObjectLocks());
                    } catch (ContainerNotStartedException e) {
                        // don't worry about not started containers - nothing is going on in them
                    }
                }
            }
                
            // inform the ContainerRunner the containers are stopped
            if (taskEnv != null) {
                // The flag is set before the locks are taken, so it is already set when the runner
                // executes.
                taskEnv.setStopAndScheduleLoopingBoxes(stopLoopingBoxes);
            }
            ll.lockAndRun(runner);
        }
        finally {
            // Reset to false, not to any previous value.
            if (taskEnv != null)
                taskEnv.setStopAndScheduleLoopingBoxes(false);
        }
    }
    
    /**
     * The first component names the container and the last names the stream. Example: "c1.sub.s"
     * finds container c1, the module containing "s", and the stream "s" under the given strategy.
     * An unknown container throws NonExistentContainerException, and an unresolved module throws
     * EvalException.
     */
    public StreamInfo getStreamInfo(Path streamPath, CaptureTransformStrategy strategy) throws StreamBaseException {
        Container c = getContainer(streamPath.getFirstComponent());
        Module module = c.getModule();
        module = module.getContainingModule(streamPath);
        if(module == null) {
            throw new EvalException("Cannot find module " + streamPath.getAllButLastComponent());
        }
        return module.getMetaData().getStream(streamPath.getLastComponent(), strategy);
    }
    
    /**
     * The lookup by hash is done by the container map manager.
     */
    public StreamInfo getStreamInfoForHash(byte[] streamHash) throws NoSuchComponentException {
        return containers.getStreamInfoForHash(streamHash);  
    }

    /**
     * Only picks an unused name under jarsDir; the file itself is not created here.
     */
    public File createSBARFileName(String containerName) {
        return createJarFileName("sbapp", containerName);
    }
    
    /**
     * Takes counter values until no file with the resulting name exists in jarsDir. Example: for
     * container "foo" with the counter at 4, it first tries sbapp_M_5.jar, where M is the mangled
     * name, then _6 and so on. Because the counter is shared, the numbers need not be consecutive
     * for one container.
     */
    private File createJarFileName(String baseName, String containerName) {
        File jarFile;
        for (;;) {
            // count it up and check to see if a file with that
            // name already exists. If it does, just keep counting
            // until we find one that doesn't contain a file
            String jarFileName = Msg.format(JAR_FILE_TEMPLATE, baseName, AppGenUtil.mangle(containerName), String.valueOf(counter.incrementAndGet()));
            jarFile = new File(jarsDir, jarFileName);
            // Only existence on disk is checked; two names are never equal anyway, since each
            // attempt draws a fresh counter value.
            if (!jarFile.exists()) {
                break;
            }
        }
        Msg.debug("jarfilename: {0}", jarFile);
        return jarFile;
    }

    /**
     * mkdirs is called each time, so the directory exists even if it was deleted since.
     */
    private File getCMTmpDir() throws StreamBaseException {
        File cmDir = new File(parentDirectory, "cm");
        Util.mkdirs(cmDir);
        return cmDir;
    }
    
    File getJarParentDirectory() {
        return parentDirectory;
    }
    
    //Unique indices for jar files
    int nextIndex() {
        // Uses the same counter as the jar file names, so the two kinds of number interleave. If
        // createJarFileName just used 5, this returns 6.
        return counter.incrementAndGet();
    }
    
    /**
     * Gets all current downstream connections for a given container.
     * @param c The container whose downstream connections we want
     * @return A list of downstream connections
     */
    public List<ContainerConnection> getDownstreamConnections(Container c) {
        // Returns the list stored in the by-source map, creating an empty one if needed. Later
        // registrations and removals therefore show up in it, which is why
        // tearDownContainerConnections copies it before removing.
        return getConnectionsBySrc(c.getName());
    }
    
    /**
     * Gets all current upstream connections for a given container.
     * @param c The container whose upstream connections we want
     * @return A list of upstream connections
     */
    public List<ContainerConnection> getUpstreamConnections(Container c) {
        // Like getDownstreamConnections, this returns the stored list from the by-destination map
        // and may create an empty entry.
        return getConnectionsByDest(c.getName());
    }
    
    /**
     * Push data from the container manager into the system container.  
     * @param stream Path of incoming system stream
     * @param tuple Tuple of data
     * @throws StreamBaseException If the system container is missing or not started, or the enqueue fails.
     */
    public void systemEnqueue(String stream, Tuple tuple) throws StreamBaseException {
       // The stream is looked up with the FLATTEN strategy. A missing system container throws
       // NonExistentContainerException, and a module that is not ready throws
       // ContainerNotStartedException from getModule.
       getSystemContainer().getModule().getMetaData().getStream(stream, CaptureTransformStrategy.FLATTEN).getEnqueuer().enqueue(tuple);
    }
    
    /**
     * Checks to see if the passed in container connection would be legal to create.
     * <ol>
     * <li>the connection must not already exist</li>
     * <li>synchronous, local connections cannot create a cycle of synchronous container connections</li>
     * </ol>
     * @param newSC The new container connection to validate
     * @throws ContainerConnectionException If the connection is illegal.
     */
    private void validateContainerConnection (ContainerConnection newSC) throws ContainerConnectionException {
        //Check to see if this connection is already registered
        final Set<ContainerConnection> allPossibleConnections = new HashSet<ContainerConnection>();
        // Only endpoints local to this node have index lists, so only those are searched. The
        // duplicate test uses the connection's equals and hashCode through the HashSet.
        if(newSC.getSrcEndpoint().isLocal()) {
            allPossibleConnections.addAll(getConnectionsBySrc(newSC));
        }
        if(newSC.getDestEndpoint().isLocal()) {
            allPossibleConnections.addAll(getConnectionsByDest(newSC));
        }
        if(allPossibleConnections.contains(newSC)) {
            throw new ContainerConnectionException("Container connection already exists", newSC);
        }
        // Runs only after the duplicate check has passed.
        validateSyncConnection(newSC);
    }
    
    /**
     * Creates an empty list when the name has none, so a lookup of an unknown container leaves an
     * entry behind in the map.
     */
    private static List<ContainerConnection> getConnectionsBy (String containerName, Map<String, List<ContainerConnection>> whichOne) {
        if (!whichOne.containsKey(containerName)) {
            whichOne.put(containerName, new ArrayList<ContainerConnection>());
        }
        return whichOne.get(containerName);
    }
    
    /**
     * Indexed by the source container name.
     */
    private List<ContainerConnection> getConnectionsBySrc(String containerName) {
        return getConnectionsBy (containerName, containerConnectionsBySrc);
    }

    /**
     * Indexed by the destination container name.
     */
    private List<ContainerConnection> getConnectionsByDest(String containerName) {
        return getConnectionsBy (containerName, containerConnectionsByDest);
    }

    /**
     * Registers a single container connection.  The connection is started only if the
     *  containers of its local endpoints are started.
     * @param sc A container connection to register.
     * @throws ContainerException If there is some sort of error.
     */
    public void registerContainerConnection(ContainerConnection sc) throws ContainerException {
        // Starts true and is ANDed with the started state of each local endpoint's container.
        // Example: a started local source with a remote destination gives true; a local
        // destination whose container is missing or not started gives false, and the connection is
        // registered but left unstarted.
        boolean shouldStart = true;
        // Validation and insertion into both indexes happen under one lock, so two threads cannot
        // both pass the duplicate check for equal connections.
        synchronized(containerConnectionsBySrc) {
            // The container map is read without the containers lock.
            final Map<String, Container> containerMap = containers.get();
            validateContainerConnection(sc);
            if(sc.getSrcEndpoint().isLocal()) {
                //Record by source container to look up container connections quickly
                getConnectionsBySrc(sc).add(sc);
                // The container name comes from the local endpoint; isModuleStarted treats a name
                // that is not in the map as not started.
                Container c = containerMap.get(((Endpoint.LocalEndpoint) sc.getSrcEndpoint()).getContainerName());
                shouldStart &= isModuleStarted(c);
            }
            
            if(sc.getDestEndpoint().isLocal()) {
                getConnectionsByDest(sc).add(sc);
                Container c = containerMap.get(((Endpoint.LocalEndpoint) sc.getDestEndpoint()).getContainerName());
                // A connection whose endpoints are both local is in both lists and needs both
                // containers started.
                shouldStart &= isModuleStarted(c);
            }
        }
        
        // Starting happens outside the connection lock. If it fails, the connection is
        // unregistered again before the exception propagates.
        try {
            if(shouldStart) { //delay the starting of the container connection if required
                sc.start(this);
            }
        }
        catch(ContainerException e) {
            removeContainerConnection(sc);
            throw e;
        } 
    }

    /**
     * Callers must ensure the destination is local; the cast fails otherwise, and the assert only
     * catches this when assertions are on.
     */
    private List<ContainerConnection> getConnectionsByDest(ContainerConnection sc) {
        assert sc.getDestEndpoint().isLocal() : sc;
        return getConnectionsByDest(((Endpoint.LocalEndpoint) sc.getDestEndpoint()).getContainerName ());
    }

    /**
     * A null container, a container not ready, or a module that is not started all give false.
     */
    private static boolean isModuleStarted(Container c) {
        try {
            return c != null && c.getModule().isStarted();
        } catch (ContainerNotStartedException e) {
            return false;
        }
    }
    
    /**
     * Registers the passed in collection of ContainerConnections.  Each connection is started
     * only if the containers of its local endpoints are started.
     * @param connections A list of inter-container connections to be set up.  May be empty or null.
     * @throws ContainerException If there is some error in registering them.
     */
    void registerContainerConnections(Collection<ContainerConnection> connections) throws ContainerException {
        // Null or empty input does nothing. The first failure stops the loop, and connections
        // registered before it stay registered.
        if (!Util.isEmpty(connections)) {
            for(ContainerConnection conn : connections) {
                registerContainerConnection(conn);
            }
        }
    }
    
    /**
     * Builds a loader that delegates to the typecheck environment's loader plus the class loaders
     * of the source and destination containers. Code compiled against it can then resolve classes
     * from all three. Each container is named by the first component of its endpoint path; an
     * unknown one becomes a RuntimeException.
     */
    private ClassLoader getJointLoader(TypecheckEnv env, ContainerConnection cc) {
        //Create a Delegating ClassLoader
        DelegateClassLoader jointLoader = new DelegateClassLoader(env.getClassLoader());
        try {
            jointLoader.addLoader(getContainer(cc.getSrcEndpoint().getPath().getFirstComponent()).getClassLoader());
            jointLoader.addLoader(getContainer(cc.getDestEndpoint().getPath().getFirstComponent()).getClassLoader());
        }
        catch(NonExistentContainerException e) {
            throw new RuntimeException("Can only get a class loader for a valid container connection");
        }
        return jointLoader;
    }
        
    /**
     * The container itself creates and registers the connections declared by its application.
     */
    private void createInitialContainerConnections(Container c) throws ContainerException, ContainerConnectionException  {
        c.addAppContainerConnections();
    }

    /**
     * Only for connections whose endpoints are local; the stream target built by
     * newLocalContainerConnection is attached to the connection.
     */
    public void setupLocalContainerConnection(ContainerConnection sc) throws NonExistentContainerException, ContainerConnectionException {
        assert sc.isLocal();
        sc.setConnection((newLocalContainerConnection(sc)));
    }
            
    
    /**
     * The connection lock is held across registration, init and start. registerContainerConnection
     * takes the same monitor again, which the reentrant monitor allows. init and start are called
     * here whatever the started state of the containers. A failure in either unregisters the
     * connection and rethrows.
     */
    public void registerAndStartContainerConnection(ContainerConnection sc) throws ContainerException, ContainerConnectionException  {
        synchronized(containerConnectionsBySrc) {
            registerContainerConnection(sc);
            try {
                sc.init(this);
                sc.start(this);
            }
            catch (ContainerException e) {
                removeContainerConnection(sc);
                throw e;
            }
        } 
    }
    
    /**
     * Only synchronous connections between local endpoints are checked. A connection touching the
     * system container is allowed but warned about. A connection within one container skips the
     * loop search. For the rest, a breadth-first walk over existing local synchronous connections,
     * starting at the new one, fails if it ever reaches the local side's container again.
     */
    private void validateSyncConnection(ContainerConnection newSC) throws ContainerConnectionException {        
        if(newSC.getSynchronicity() == Synchronicity.SYNCHRONOUS && newSC.isLocal()) {
            final Container systemContainer;
            try {
                systemContainer = getSystemContainer();
            } catch (NonExistentContainerException e) {
                throw new ContainerConnectionException("Could not find system container", newSC, e);
            }
            // The container is named by the first path component of each endpoint.
            if (systemContainer.getName().equals(newSC.getSrcEndpoint().getPath().getFirstComponent()) ||
                systemContainer.getName().equals(newSC.getDestEndpoint().getPath().getFirstComponent())) {
                Msg.warn("{0}: SYNCHRONOUS connections to the system container are not recommended.  See the documentation for more information", newSC);
            }
            // Connections within one container are accepted here; newLocalContainerConnection
            // later rejects synchronous ones of that kind.
            if(newSC.sameContainerContainerConnection() ||
                newSC.getSynchronicity() == Synchronicity.ASYNCHRONOUS) {
                //This is always legal
            }
            else {             
                //Create the initial mapping
                Map<String, Set<String>> visitedContainerNames = new HashMap<String, Set<String>>();
                // The walk starts from the new connection's local-side container, and reaching
                // that name again signals a loop.
                String sourceContainerName = newSC.getLocalSide().getContainerName();
                // Maps each reached container name to the ordered set of names on the path that
                // led there, starting with the source alone.
                visitedContainerNames.put (sourceContainerName, new LinkedHashSet<String>(Arrays.asList(new String[] {sourceContainerName})));
                //The breadth-first queue, initialized with the forward search for the new sync connection.
                LinkedHashSet<ContainerConnection> activeConnections = new LinkedHashSet<ContainerConnection>();
                // The queue is a LinkedHashSet, so removing the first element gives first-in
                // first-out order while ignoring duplicates already queued.
                activeConnections.add(newSC);
                // Worked example, taking the local side as source C: existing A→B and B→C, new
                // C→A. Popping C→A gives path [C, A]; A→B is queued. Popping it gives [C, A, B];
                // B→C is queued. Popping that reaches C and throws. The message shows [C, A, B],
                // because adding C to the set again has no effect.
                while(!Util.isEmpty(activeConnections)) {
                    Iterator<ContainerConnection> it = activeConnections.iterator();
                    // Takes the oldest queued connection and removes it from the queue.
                    ContainerConnection current = it.next();
                    it.remove();
                    //Create the next connection path
                    Set<String> path = new LinkedHashSet<String>();
                    // Both endpoints are cast to LocalEndpoint; addIfLocalSync only queues local
                    // connections, so later casts hold.
                    String prevContainerName = ((Endpoint.LocalEndpoint) current.getSrcEndpoint()).getContainerName();
                    // The path to the previous container is copied, so each reached container
                    // keeps its own path set.
                    path.addAll(visitedContainerNames.get(prevContainerName));
                    final String currentContainerName = ((Endpoint.LocalEndpoint) current.getDestEndpoint()).getContainerName();
                    //End condition is here, a cycle between synchronous connections has been detected.
                    path.add(currentContainerName);
                    // Reaching the starting container again means the new synchronous connection
                    // would close a loop.
                    if (currentContainerName.equals (sourceContainerName)) {
                        throw new ContainerConnectionException (Msg.format ("Container Connection will create a synchronous loop between the " +
                                "containers: {0}, which is unsupported", path), newSC);
                    }
                    //Breadth first, place mapping based on our current connection
                    visitedContainerNames.put(currentContainerName, path);                
                    //Add connections onto the queue (no duplicates)
                    for (ContainerConnection conn : getConnectionsBySrc(currentContainerName)) {
                        // Only outgoing local synchronous connections of the reached container
                        // extend the walk.
                        addIfLocalSync(activeConnections, conn);
                    }
                }
            }
        }
    }

    /**
     * Asynchronous or non-local connections cannot be part of a synchronous loop, so they are not
     * queued. A connection already waiting in the set is not added twice.
     */
    private void addIfLocalSync(LinkedHashSet<ContainerConnection> activeConnections, ContainerConnection conn) {
        if (conn.isLocal() && conn.getSynchronicity () == Synchronicity.SYNCHRONOUS) {
            activeConnections.add(conn);
        }
    }

    /**
     * Returns null when the connection has no where expression. Otherwise the expression is parsed
     * against the source schema, whose fields can be referenced through the names "input" and
     * "input1", and must have boolean type. A class implementing ConnectionPredicate is then
     * generated, whose evaluate reads each schema field from the data-class argument and returns
     * the expression's value. It is compiled with the joint loader, loaded and instantiated.
     */
    private ConnectionPredicate createPredicate(Schema scm, ContainerConnection cc, TypecheckEnv env) throws StreamBaseException {
        if (Util.isEmpty(cc.getWhereExpression())) {
            return null;
        }
        String expr = cc.getWhereExpression();
        ExprContext ctxt = new ExprContext(env);
        TupleHandle th = new TupleHandle("containerConnectionData");
        // Registers the schema's fields under one tuple handle that can be referenced by both
        // names.
        ctxt.addFieldReferences(th, scm, new String[] { "input", "input1" });
        
        CExpr cExpr = ctxt.parse(expr);
        // Example: an expression such as an integer field plus 1 has a non-boolean type and throws
        // ExprException here, before any code is generated.
        if(cExpr.getType().getDataType() != DataType.BOOL) {
            throw new ExprException(cExpr, MessageFormat.format("Predicate expression {0} returns the wrong type.  Expected boolean, got {1}", 
                                        cExpr.getStringRep(),
                                        cExpr.getType().getDataType()));
        }
        // The class is placed in the package of the local-side container's module class, with
        // "predicate" appended.
        final TopClassDecl predClassDecl = 
                new MainClassDecl(Type.unique(RuntimeUtil.getPackageName(
                        cc.getLocalSide().getContainer(this).getModuleClass()) + ".predicate"), 1);
        predClassDecl.addImplements (ConnectionPredicate.class);
        // The data class for the source schema comes from the shared cache and is used to read
        // field values inside evaluate.
        DataClassGen dcg = DataClassCache.createSharedDataClass (scm);
        MethodDecl evalMethod = MethodDecl.override (ConnectionPredicate.class, "evaluate");
        predClassDecl.add (evalMethod);
        GenerationContext genCtxt = new GenerationContext (evalMethod, predClassDecl);
        // Declares a local variable holding evaluate's first argument cast to that data class.
        VarDecl castDC = dcg.cast (genCtxt, "dcCast", evalMethod.getArg(0));
        // Each field name is bound to its value read by field index, so the parsed expression can
        // refer to fields by name.
        for(Schema.Field f : scm.fields()) {
            genCtxt.defineField(th, f.getName(), dcg.getValue(castDC, f.getIndex()));
        }
        // The expression's generated code becomes the return value as a primitive boolean.
        genCtxt.add (new Return (cExpr.calculate (genCtxt).asPrimitiveBool()));
              
        //Create a Delegating ClassLoader
        ClassLoader jointLoader = getJointLoader(env, cc);
        // The joint loader lets the compiled class see classes from both containers as well as the
        // typecheck environment.
        CGCompilationResults results;
        try {
            CompilationUnit cu = new CompilationUnit(predClassDecl);
            // A compile failure is logged at debug level and rethrown as a
            // ContainerConnectionException for this connection.
            results = cu.compile(jointLoader, CompilationUnit.WhatToCompile.EVERYTHING);
        }
        catch(CompilationException e) {
            Msg.debug(e);
            throw new ContainerConnectionException(Msg.format(
                    "Unable to compile target handler class for container connections: {0}", e), cc, e);
        }
        // The loader holding the freshly compiled class, with the joint loader as its base.
        ClassLoader predicateLoader = results.getClassLoader(jointLoader);
        try {
            @SuppressWarnings("unchecked")
            Class<ConnectionPredicate> predClass = (Class<ConnectionPredicate>)predicateLoader.loadClass(predClassDecl.getName());
            // The predicate is a fresh instance of the generated class; a missing class becomes an
            // unchecked RuntimeException.
            return (ConnectionPredicate)Util.newInstanceForClass(predClass);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);            
        }
    }
    
    /**
     * Tries the FLATTEN strategy first and, on any Throwable, NEST.
     * DtmUtils.checkForTransactionException is applied to the first error before retrying and to
     * the second after it fails. If NEST also fails, that failure is logged and the FLATTEN error
     * is rethrown. The rethrow of a Throwable compiles because Java's precise rethrow limits it to
     * the checked exceptions the try body can throw.
     */
    private StreamTarget newLocalContainerConnection(ContainerConnection sc) throws ContainerConnectionException, NonExistentContainerException  {
        //Try the FLATTEN strategy first, then NEST.
        try {
            // Ends the method on success; the NEST attempt runs only after a FLATTEN failure.
            return newLocalContainerConnection(sc, CaptureTransformStrategy.FLATTEN);
        }
        catch(Throwable e) { 
            // first, see if the error is due to a transactional DDL issue
            DtmUtils.checkForTransactionException(e);
            // since it isn't, try NEST strategy
            try { 
                // The second attempt uses the NEST strategy.
                return newLocalContainerConnection(sc, CaptureTransformStrategy.NEST);
            } catch(Throwable t) {
                // if the retry was also a transaction exception, wrap that instead of the original
                Throwable cause = DtmUtils.checkForTransactionException(t);
                // Only the NEST failure is logged; the exception thrown is the one from the
                // FLATTEN attempt.
                Msg.debug("Retried with NEST also failed, ", cause);
                // otherwise, throw the original exception
                throw e;
            }
            
        }
    }

    /**
     * Builds the stream target for a local connection. It resolves the destination container and
     * module and both streams under the given strategy, then the downstream target. It adds a
     * field transformer if the schemas differ and the where-clause predicate if there is one, and
     * then wraps everything in a synchronous or asynchronous connection object.
     * ContainerConnectionExceptions pass through unchanged, and other StreamBaseExceptions are
     * wrapped with the connection attached.
     */
    private StreamTarget newLocalContainerConnection(ContainerConnection sc, CaptureTransformStrategy cts)
            throws ContainerConnectionException, NonExistentContainerException {
        // The destination path's first component names the container, and its last component names
        // the stream.
        Path connectionPath = sc.getDestPath();
        Container destContainer = getContainer(connectionPath.getFirstComponent());
        try {
            // A container that is not ready throws ContainerNotStartedException from getModule,
            // which the catch below reports the same way as a null module.
            if(destContainer.getModule() == null) {
                throw new ContainerConnectionException(Msg.format("Unable to instantiate container connector for connection: " +
                                                                  " destination module has not been initialized: {0}", 
                                                                  destContainer.getName()),
                                                       sc); 
            }
        }
        catch(ContainerNotStartedException e) {
            throw new ContainerConnectionException(Msg.format("Unable to instantiate container connector for connection: {0}:" +
                                                              " destination module has not been initialized: {1}", 
                                                              sc,
                                                              destContainer.getName()),
                                                   sc, e); 
        }
        try {
            Module destModule = getContainingModule(connectionPath);
            
            //Setup the transform if necessary            
            FieldTransformer ft = null;
            // Both ends are looked up under the same strategy, so a FLATTEN attempt and a NEST
            // retry are each consistent on both sides.
            StreamConnections destConnections = getStreamConnections (connectionPath, destModule, "destination", cts);
            StreamConnections srcConnections = getStreamConnections (sc.getSourcePath(), getContainingModule(sc.getSourcePath()), "source", cts);
            // The target that tuples arriving through this connection are delivered to.
            StreamTarget downstream = destConnections.newCCStreamTarget();
            
            //Check field mappings
            Schema destScm = destConnections.getSchema();
            Schema srcScm = srcConnections.getSchema();
            // When the schemas have the same fields, ft stays null and no transform is applied.
            if(!srcScm.sameFieldsAs(destScm)) {
                //Field mapping test, this will error if the two schemas are incompatible.
                FieldMapUtil.map(Location.NOWHERE, 
                                 srcScm, sc.getSourcePath ().toString (),
                                 destScm, downstream.getPath ().toString (),
                                 EnumSet.noneOf(CoercionOptions.class), null);
                // FieldMapUtil.map above only confirms the schemas can be mapped; the transformer
                // built here does the conversion, with no coercion options in either call.
                ft = DataClassFactories.getFieldTransformer(srcScm, destScm, EnumSet.noneOf(CoercionOptions.class), null);
            }
            
            //Get the predicate if necessary            
            ConnectionPredicate predicate = createPredicate(srcScm, sc, env.getTypecheckEnv());
                        
            // Filled in only by the asynchronous case; the synchronous case returns directly.
            AsynchronousContainerConnection connection;
            switch(sc.getSynchronicity ()) {
            case SYNCHRONOUS:
                // disallow synchronous connection within a container
                if (sc.getSourcePath().getFirstComponent().equals(sc.getDestPath().getFirstComponent())) {
                    // Both paths naming the same first component means the connection stays inside
                    // one container, which must be asynchronous.
                    throw new ContainerConnectionException("connections within the same container must be ASYNCHRONOUS", sc);
                }
                // A synchronous connection gets no queue name.
                return new SynchronousContainerConnection(destModule, downstream, predicate, connectionPath, ft);
            case ASYNCHRONOUS:
                //Create a queue name
                Path queueName = new Path
                        (connectionPath.toString() + "=" + sc.getSourcePath().toString());
                // The queue name joins the two paths with "=": destination "B.in" and source
                // "A.out" give "B.in=A.out".
                connection = new AsynchronousContainerConnection(queueName,
                        destModule, downstream, predicate, connectionPath, ft);
                break;
            default:
                throw new RuntimeException("unknown synchronicity");
            }
            return connection;
        }
        catch(ContainerConnectionException e)  {
            // Caught before the broader StreamBaseException handler so it is rethrown as is rather
            // than wrapped a second time.
            throw e;
        }
        catch(StreamBaseException e)  {
            // Wraps other failures, such as an unresolved module or a field-mapping error, with
            // the connection attached.
            throw new ContainerConnectionException("Could not form container connection", sc, e);
        }
    }

    private StreamConnections getStreamConnections (Path path, Module module, String what, CaptureTransformStrategy strategy) throws ContainerConnectionException {
        // The last path component names the stream within the resolved module.
        StreamConnections connections = module.getStreamConnections(path.getLastComponent(), strategy);
        // The message uses the given label, "destination" or "source", and the container taken
        // from the path.
        if (connections == null) {
            throw new ContainerConnectionException(Msg.format("Cannot find {0}: {1} in container: {2}", what, path, path.getFirstComponent()));
        }
        return connections;
    }
    
    /**
     * Returns the registered connection that equals the argument. It searches the source list when
     * the source endpoint is local and the destination list otherwise; no registered match throws.
     * In the second case the destination must be local, or the cast in getConnectionsByDest fails.
     */
    private ContainerConnection cannonicalizeConnection(ContainerConnection sc) throws ContainerConnectionException {
        if(sc.getSrcEndpoint().isLocal()) {
            List<ContainerConnection> srcConnections = getConnectionsBySrc(sc);
            if(srcConnections.contains(sc)) {
                // indexOf uses equals, so the stored instance is returned even if the argument is
                // a different object.
                return srcConnections.get(srcConnections.indexOf(sc));
            }
        }
        else {
            // Reached only when the source endpoint is remote.
            List<ContainerConnection> destConnections = getConnectionsByDest(sc);
            if(destConnections.contains(sc)) {
                return destConnections.get(destConnections.indexOf(sc));
            }
        }
        throw new ContainerConnectionException("Can not find container connection", sc);
    }
    
    public void removeContainerConnection(ContainerConnection sc) throws ContainerConnectionException {
        // Held for the whole removal, the same lock registration uses, so a connection cannot be
        // registered and removed at once.
        synchronized(containerConnectionsBySrc) {
            //Several different ContainerConnection objects may describe the same connection;
            //this normalizes them back to the registered one.
            sc = cannonicalizeConnection(sc);
            Msg.debug("tear down container connection: {0}", sc);
            try {
                // Only a started connection is stopped; one registered while its containers were
                // not started skips this.
                if(sc.isStarted()) {
                    sc.stop(this);
                }
            }
            catch(ContainerConnectionException e) {
                throw e;
            }
            catch(NonExistentContainerException e) {
                // NonExistentContainerException during stop is wrapped with the connection
                // attached.
                throw new ContainerConnectionException("Exception caught while trying to tear down", sc, e);
            }
            finally 
            {
                //This must be always called to ensure a connection can be removed successfully.
                if(sc.getSrcEndpoint ().isLocal ())
                {
                    // Removal from the lists happens in finally, so even a failing stop leaves the
                    // connection unregistered before the exception propagates.
                    getConnectionsBySrc(sc).remove(sc);
                }
                if(sc.getDestEndpoint ().isLocal ())
                {
                    // A connection local at both ends is removed from both lists.
                    getConnectionsByDest(sc).remove(sc);
                }
            }
        }
    }
    
    /**
     * The source endpoint must be local; otherwise the cast throws ClassCastException.
     */
    private List<ContainerConnection> getConnectionsBySrc(ContainerConnection sc)  {
        return getConnectionsBySrc(((Endpoint.LocalEndpoint) sc.getSrcEndpoint()).getContainerName());
    }
    
    ClassLoader getClassLoader() {
        // Parent loader for the JarClassLoader of containers built from extracted archives.
        return getEnv().getTypecheckEnv().getClassLoader();
    }
        
    public Container newContainer(String name, File appJar, IsTemp isTemp, Set<ContainerConnection> streamConnections,
            StreamStatus enqueueStatus, StreamStatus dequeueStatus, EnumSet<ContainerType> containerType, String dataDir,
            TraceOptions traceOptions, OperatorResourceResolver resolver) throws ContainerException {
        // The jar is passed to BinDirManager before the Container is constructed.
        BinDirManager.getManager().loadJarOrDirectoryForContainer(appJar);
        return new Container(this, name, appJar, isTemp, streamConnections, enqueueStatus, dequeueStatus, containerType, dataDir, traceOptions, resolver);
    }

    /**
     * Builds a container from classes held in memory; unlike the jar-based form, nothing is passed
     * to BinDirManager.
     */
    public Container newContainer(String name, InMemoryClassDefs classDefs, Set<ContainerConnection> streamConnections,
            StreamStatus enqueueStatus, StreamStatus dequeueStatus, EnumSet<ContainerType> containerType, String dataDir,
            TraceOptions traceOptions, OperatorResourceResolver resolver) throws ContainerException {
        return new Container(this, name, classDefs, streamConnections, enqueueStatus, dequeueStatus, containerType, dataDir, traceOptions, resolver);
    }
    
    /**
     * Builds a container from an extracted archive directory. Its class loader sees
     * container-jars/NAME.jar if that file exists, otherwise the root directory itself. Example:
     * for container "c1" it first checks ROOT/container-jars/c1.jar. Compilation info comes from
     * the SBAR, and the remaining settings come from the descriptor.
     */
    public Container newContainer(ContainerDescriptor descriptor, File rootDirectory, SBAR sbar, OperatorResourceResolver resolver) throws ContainerException {
        assert rootDirectory.isDirectory();
        // The loader's parent is the typecheck environment's class loader, from getClassLoader.
        final JarClassLoader jcl = new JarClassLoader(getClassLoader(), "Create container " + descriptor.getAppName());
        //Try to use extracted containers
        File containerJarDir = new File(rootDirectory, "container-jars");
        // The jar name is the descriptor's container name with ".jar" added.
        File containerJar = new File(containerJarDir, descriptor.getContainerName() + ".jar");
        try {
            //add (extracted) container jars.
            if(containerJar.exists()) {
                // Both paths are added as NOT_TEMPORARY.
                jcl.addToClassPath(containerJar, IsTemp.NOT_TEMPORARY);
            }
            //Otherwise use the root directory itself.
            else {
                // Used when no per-container jar was extracted.
                jcl.addToClassPath(rootDirectory, IsTemp.NOT_TEMPORARY);
            }
        }
        catch(IOException e) {
            throw new ContainerException( Msg.format("Unable to use extracted bundle directory {0} for StreamBase Application Archive", rootDirectory.getAbsolutePath()), e);
        }
        
        // The root directory is passed to BinDirManager whichever classpath entry was chosen.
        BinDirManager.getManager().loadJarOrDirectoryForContainer(rootDirectory);

        try {
            return new Container(this, descriptor.getContainerName(), jcl, sbar.getCompilationInfo(),
                    descriptor.getContainerConnections(), descriptor.getEnqueueStatus(), descriptor.getDequeueStatus(),
                    descriptor.getContainerType(), descriptor.getDatadir(), descriptor.getTraceOptions(), resolver);
        }
        catch (StreamBaseException e) {
            // Any StreamBaseException from constructing the container is rewrapped as a
            // ContainerException.
            throw new ContainerException(e);
        }
    }
    
    /**
     * Sets the application-level time service, used as the default time service for new containers.
     * Sets the time services for existing non-system containers.
     * @param timeService New replacement time service to set.  If null, the default time service used at
     *  runtime will be set.
     */
    public void setTimeService(TimeServiceInternal timeService) {
        // Passing the same instance again does nothing and sends no notifications.
        if(this.timeService == timeService) {
            return; 
        }
        final TimeServiceInternal newTimeService;
        // Null selects the wall-clock default. Example: if the current service is already the
        // default and null is passed, the identity test above fails, so each non-system container
        // is notified with the default as both old and new service.
        if (timeService == null) {
            newTimeService = getDefaultTimeService();
        } else {
            newTimeService = timeService;
        }
        // Non-system containers are notified in map order with the old and the new service. If one
        // notification throws, later containers are not notified, but the field is still updated
        // in finally.
        try {
            for(Container c : containers()) {
                // System containers are never notified; getTimeServiceForContainer always gives
                // them the wall clock.
                if(!c.isSystemContainer()) {
                    c.notifyTimeServiceChange(this.timeService, newTimeService);
                }
            }
        } finally {
            // Updated after the loop, so each container is told the previous service as the old
            // one.
            this.timeService = newTimeService;
        }
    }
    
    /**
     * Gets the current default time service used for new and existing containers.
     * @return the current default time service.
     */
    public TimeServiceInternal getTimeService() {
        // May differ from a system container's service, which is always the wall clock.
        return timeService;
    }

    /**
     * @return the default (wall clock) time service.
     */
    private static TimeServiceInternal getDefaultTimeService() {
        // The single wall-clock instance used for system containers and as the default.
        return WallClockTimeService.SERVICE;
    }
    
    /**
     * Return  the appropriate time service for the given container.
     * @param container The container whose time service is being requested.
     *  May not be null.
     * @return The time service to use for the given container.
     */
    TimeServiceInternal getTimeServiceForContainer(Container container) {
        // Containers must not be null; the assert checks this only when assertions are enabled.
        assert container != null;
        //System containers get a wall clock time service.
        if(container.isSystemContainer()) {
            // System containers ignore setTimeService and always use the wall clock.
            return WallClockTimeService.SERVICE;
        }
        // Every other container gets whatever service was last set, which is the wall clock unless
        // changed.
        return timeService;
    }
}
