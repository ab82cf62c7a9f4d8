/*
 * Runs a server in-process that hosts one application built from an EventFlowApplicationBuilder,
 * for the length of a caller's callback. startServerWithModule builds an instance, which applies
 * engine system properties and creates the runtime environment and server. It then starts the
 * server on the executor and waits for its socket. Next it parses the builder's main module,
 * generates code, packages it into a container named by CONTAINER_NAME, inits and starts the
 * containers and passes the instance to the callback, then always stops the containers and shuts
 * the server down. State goes NOT_STARTED, STARTED, SHUTDOWN, and container-manager access asserts
 * STARTED.
 */
package com.melnodor.sb.ir.builder;

import com.melnodor.sb.Constants;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.AppGenResults;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.ContainerDescriptor;
import com.melnodor.sb.containers.ContainerManager;
import com.melnodor.sb.containers.SBARContainerDescriptor;
import com.melnodor.sb.containers.TraceOptions;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.functions.Now;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.ModuleParseContext;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.runtime.Params;
import com.melnodor.sb.runtime.RunnableText;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.NetServer;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;

public class SimpleServer {

  /**
   * Used both for the generated class name and as the container's name in its descriptor.
   */
  private static final String CONTAINER_NAME = "default";

  /**
   * Shared by every instance; it only ever caches a system SBAR that is in memory, and
   * resetSystemSBAR clears it so the next instance builds a fresh one.
   */
  private static final AtomicReference<SBARGenerator.SBAR> SYSTEM_SBAR =
      new AtomicReference<>();

  private final EventFlowApplicationBuilder eventFlowApplicationBuilder;

  private final RuntimeEnv runtimeEnv;
  private final StreamBaseServer server;
  /**
   * Released either by socketIsSetUp or by the finally of the server task, so startServer cannot
   * wait forever when runServer fails before the socket exists.
   */
  private final CountDownLatch startupLatch = new CountDownLatch(1);
  /**
   * Released by serverIsClosed; shutdownServer waits on it so it returns only after the network
   * server has closed.
   */
  private final CountDownLatch shutdownLatch = new CountDownLatch(1);
  private final ExecutorService executor;
  private final AtomicReference<State> state = new AtomicReference<>(State.NOT_STARTED);
  /**
   * Created lazily on first use and then reused, so code generation and SBAR creation share one
   * generator.
   */
  private SBARGenerator sbarGen;

  public static void resetSystemSBAR() {
    SYSTEM_SBAR.set(null);
  }

  private SimpleServer(
      EventFlowApplicationBuilder eventFlowApplicationBuilder) throws StreamBaseException, IOException {
    // Runs first so the engine properties are in place before the runtime environment is built;
    // Collectors.toMap throws IllegalStateException if two entries share a key.
    initEngineSystemProperties(Util.getArtificialEnvs()
        .stream()
        .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue())));

    this.eventFlowApplicationBuilder = eventFlowApplicationBuilder;

    // The runtime starts from a serialized copy of the empty configuration and a test typecheck
    // environment.
    runtimeEnv = new RuntimeEnv(new SBDConf(SBDConf.EMPTY_CONF.serialize()), TypecheckEnv.createTestTypecheckEnv());
    runtimeEnv.getTypecheckEnv().setNowImpl(Now.IMPL_DEFAULT);
    runtimeEnv.setIntermediateStreamDequeueEnabled(false);
    runtimeEnv.setLeadershipStatus(Constants.LeadershipStatus.LEADER);
    final SBARGenerator.SBAR sbar = getSystemSBAR();

    this.executor = runtimeEnv.createExecutor("SimpleTestServer", -1);

    final int port = runtimeEnv.getConfFile().getIntParameter(Util.freePort(), "server", "tcp-port");
    // The listener ties the network server's lifecycle to the two latches.
    this.server = new StreamBaseServer(runtimeEnv, "", "", port, false, new NetServer.StateChangeListener() {

      @Override
      public void socketIsSetUp(NetServer server) {
        startupLatch.countDown();
      }

      @Override
      public void serverIsClosed(NetServer server) {
        shutdownLatch.countDown();
      }
    }, sbar, true);
  }

  /**
   * Containers are all initialized before any is started. Construction or start failures become
   * IllegalStateException before the finally block is entered, so no stop or shutdown is attempted
   * for them. Once the server is up, containers are stopped and the server shut down even when
   * loading or the callback throws.
   */
  static void startServerWithModule(
      EventFlowApplicationBuilder moduleBuilder,
      Consumer<SimpleServer> uponStarted) {
    final SimpleServer simpleServer;
    try {
      simpleServer = new SimpleServer(moduleBuilder);
      simpleServer.startServer();
    } catch (StreamBaseException | IOException | InterruptedException e) {
      throw new IllegalStateException("Cannot start simple server", e);
    }
    try {
      try {
        simpleServer.loadModuleInContainer();
        for (final Container container : simpleServer.getContainerManager().containers()) {
          container.init();
        }
        for (final Container container : simpleServer.getContainerManager().containers()) {
          container.start();
        }

        uponStarted.accept(simpleServer);
      } catch (StreamBaseException e) {
        e.printStackTrace();
        throw new IllegalStateException("Could not load / init container", e);
      }

    } finally {

      // A failing stop is logged and the loop goes on, so one bad container does not keep the
      // others running.
      for (final Container container : simpleServer.getContainerManager().containers()) {
        try {
          container.stop();
        } catch (StreamBaseException e) {
          System.err.println("Could not stop container:");
          e.printStackTrace();
        }
      }

      try {
        // An exception thrown here replaces any exception already leaving the try block.
        simpleServer.shutdownServer();
      } catch (InterruptedException | StreamBaseException e) {
        System.err.println("Could not stop server.");
        throw new IllegalStateException("Could not stop server.", e);
      }
    }
  }

  /**
   * Returns the cached SBAR if present, or else creates one and caches it only if it is in memory.
   * If another instance cached first, compareAndSet fails and this instance still uses the SBAR it
   * created.
   */
  private SBARGenerator.SBAR getSystemSBAR() throws StreamBaseException {
    SBARGenerator.SBAR sbar = SYSTEM_SBAR.get();
    if(sbar == null) {
      sbar = ContainerManager.createSystemSBAR(runtimeEnv);
      if(sbar.inMemory()) {
        SYSTEM_SBAR.compareAndSet(null, sbar);
      }
    }
    return sbar;
  }

  /**
   * With assertions disabled the state check is skipped and the manager is returned regardless.
   */
  private ContainerManager getContainerManager() {
    assert state.get() == State.STARTED : state.get();

    return server.getNode().getContainerManager();
  }

  /**
   * Properties are applied again, in case they changed after construction. The compareAndSet means
   * only the first call starts the server. Any Throwable from runServer is logged rather than
   * rethrown, and the wait ends once the socket is set up or the task finishes.
   */
  private void startServer() throws InterruptedException {
    setEngineSystemProperties();
    if (this.state.compareAndSet(State.NOT_STARTED, State.STARTED)) {
      executor.submit(() -> {
        try {
          this.server.runServer();
        } catch (Throwable t) {
          Msg.error(t);
        } finally {
          this.startupLatch.countDown();
        }
      });

      final ContainerManager cm = getContainerManager();
      cm.getEnv().addErrorListener(Msg::debug);

      this.startupLatch.await();
    }
  }

  private void shutdownServer() throws InterruptedException, StreamBaseException {
    // shutdown only refuses new tasks; the running server task keeps going until the server is
    // closed below.
    this.executor.shutdown();

    assert state.get() == State.STARTED;
    // getAndSet makes a repeated call skip the stop sequence but still restore properties.
    final State oldState = state.getAndSet(State.SHUTDOWN);
    if (oldState == State.STARTED) {
      // Waiting for startup first ensures the server is stopped only after it has set up its
      // socket or given up.
      startupLatch.await();
      this.server.shutdownServer(null, 0);
      this.shutdownLatch.await();
    }
    restoreEngineSystemProperties();
  }

  /**
   * Resolves the builder's main module, parses it with debugging off and intermediate-stream
   * dequeue matching the runtime (disabled in the constructor), and generates code for it. It then
   * registers the packaged result with the container manager as a new container.
   */
  private void loadModuleInContainer() throws StreamBaseException {
    State s = state.get();
    assert s == State.STARTED : s;

    final ModuleResolver resolver = eventFlowApplicationBuilder.getModuleResolver();
    final RunnableText unparsedApp = resolver.findModule(eventFlowApplicationBuilder.getMainModuleName());
    final AppParseContext parsectxt = new AppParseContext(resolver, runtimeEnv.getTypecheckEnv(), runtimeEnv
        .getConfFile());
    parsectxt.setIntermediateStreamDequeueEnabled(runtimeEnv.intermediateStreamDequeueEnabled());
    parsectxt.setAppDebuggingEnabled(false);

    final App app = App
        .create(unparsedApp, parsectxt, new ModuleParseContext(new Params(), new Params(), 6),
        new NullProgressMonitor());

    // Each output stream must have a schema once parsing is done.
    for (Stream stream : app.getOutputStreams()) {
      assert stream.getSchema() != null : stream.getName();
    }

    final AppGenResults genResults = getSBARGenerator()
        .generate(app, SBARGenerator.createClassName(CONTAINER_NAME, app), 16);

    final ContainerDescriptor cd = createContainerDescription(genResults, CONTAINER_NAME);
    getContainerManager().addContainer(cd, null, null, ProgressMonitorWithWarnings.nullMonitor());
  }

  private SBARGenerator getSBARGenerator()
      throws StreamBaseException {
    assert state.get() == State.STARTED : state;

    if (sbarGen == null) {
      ContainerManager cm = getContainerManager();
      sbarGen = new SBARGenerator(
          cm.getEnv(),
          eventFlowApplicationBuilder.getModuleResolver(),
          new Params(),
          new Params(),
          1);
    }
    return sbarGen;
  }

  /**
   * Uses the shared generator, so it also requires STARTED. It packages the generated results into
   * an SBAR and wraps it in a descriptor with no source location. Trace options follow the
   * TRACE_TUPLES setting of the compiler properties.
   */
  public ContainerDescriptor createContainerDescription(AppGenResults genResults, String containerName)
      throws StreamBaseException {
    final SBARGenerator sbarGen = getSBARGenerator();
    final SBARGenerator.SBAR sbar = sbarGen.create(containerName, genResults, null,
        ProgressMonitorWithWarnings.nullMonitor());
    final ContainerDescriptor appDescriptor =
        new SBARContainerDescriptor(containerName, sbar, Location.NOWHERE, "<test application>");
    appDescriptor.setTraceOptions(new TraceOptions(CompilerProperties.getInstance().APPGEN.TRACE_TUPLES));
    return appDescriptor;
  }

  /**
   * Moves only forward: startServer sets STARTED, shutdownServer sets SHUTDOWN.
   */
  private enum State {
    NOT_STARTED,
    STARTED,
    SHUTDOWN;
  }

  // System properties applied for the engine; the previous values are restored on shutdown.
  private Map<String,String> engineSystemProperties;
  /**
   * Holds null for properties that were unset, so restoring clears them instead of leaving the
   * engine values.
   */
  private final Map<String, String> previousEngineSystemProperties = new HashMap<>();

  /**
   * Records each property's current value before overwriting it; it must run only once per
   * instance, since a second run would record the engine values as the previous ones.
   */
  private void initEngineSystemProperties(Map<String,String> engineSystemProperties) {
    this.engineSystemProperties = engineSystemProperties;
    for (Map.Entry<String,String> ent : engineSystemProperties.entrySet()) {
      String currVal = System.getProperty(ent.getKey());
      previousEngineSystemProperties.put(ent.getKey(), currVal);
      System.setProperty(ent.getKey(), ent.getValue());
    }
  }

  private void setEngineSystemProperties() {
    for (Map.Entry<String,String> ent : engineSystemProperties.entrySet()) {
      System.setProperty(ent.getKey(), ent.getValue());
    }
  }

  /**
   * Walks the recorded previous values, which have the same keys as the engine properties.
   */
  private void restoreEngineSystemProperties() {
    for (Map.Entry<String,String> ent : previousEngineSystemProperties.entrySet()) {
      // Restore previous value, or if it didn't exist previously clear it
      if(ent.getValue() == null) {
        System.clearProperty(ent.getKey());
      } else {
        System.setProperty(ent.getKey(), ent.getValue());
      }
    }
  }
}
