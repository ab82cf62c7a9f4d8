// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform.component;

import com.lanbeto.platform.Shutdown;
import com.lanbeto.platform.StandIn;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.internal.ManagedClassLoader;
import com.lanbeto.platform.management.Target;
import com.lanbeto.platform.swbuiltin.EngineServices;
import com.lanbeto.platform.switchconfig.ConfigurationException;
import com.lanbeto.platform.switchconfig.SwitchConfig;

import com.tibco.ep.dtm.discovery.DiscoveryException;
import com.tibco.ep.dtm.discovery.Publish;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;

/**
 * Boots one node in this JVM: creates the component notifiers of the project, runs their start
 * hooks, loads the HOCON configuration files named on the command line, and on stop (end of
 * input with -exit, or JVM shutdown) runs their stop hooks in reverse order.
 * <p>
 * Usage: {@code NodeMain [-node NAME] [-engine NAME] [-exit] file.conf... [-main CLASS ARGS...]}; the engine
 * defaults to the node's administration engine "System::administration", which creates the node-wide objects;
 * -main runs CLASS.main(ARGS) in this node (as the node runs an engine) instead of the administration console.
 */
public final class NodeMain {
    /** Component notifiers, in start order; those not on the class path are skipped. */
    static final String[] COMPONENTS = {
        "com.tibco.ep.dtm.configuration.hocon.parser.HOCONNotifier",
        "com.tibco.ep.dtm.configuration.security.ComponentNotifier",
        "com.tibco.ep.dtm.configuration.javaengine.JavaEngineComponentNotifier",
        "com.tibco.ep.streambase.configuration.sbengine.SBEngineComponentNotifier",
        "com.tibco.ep.streambase.configuration.jdbcdatasource.ComponentNotifier",
        "com.tibco.ep.streambase.configuration.adapter.ComponentNotifier",
        "com.tibco.ep.dtm.ha.ComponentNotifier",
        "com.tibco.ep.security.dtm.trustedhosts.ComponentNotifier",
        "com.tibco.ep.security.dtm.admin.ComponentNotifier",
        "com.tibco.ep.sb.ads.internal.ComponentNotifier",
    };

    private final List<Notifier> m_started = new ArrayList<>();

    private NodeMain() {
    }

    public static void main(String[] args) throws Exception {
        if (!NodeMain.class.getClassLoader().getClass().getName().equals(ManagedClassLoader.class.getName())) {
            // run again with the classes loaded so that managed objects register when constructed
            ManagedClassLoader loader = ManagedClassLoader.forClassPath();
            Thread.currentThread().setContextClassLoader(loader);
            try {
                loader.loadClass(NodeMain.class.getName()).getMethod("main", String[].class).invoke(null, (Object) args);
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
            return;
        }
        List<String> files = new ArrayList<>();
        boolean exit = false;
        String mainClass = null;
        String[] mainArgs = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
            case "-node":
                System.setProperty("com.lanbeto.platform.node.name", args[++i]);
                break;
            case "-engine":
                System.setProperty("com.lanbeto.platform.engine.name", args[++i]);
                break;
            case "-exit":
                exit = true;
                break;
            case "-main":
                mainClass = args[++i];
                mainArgs = java.util.Arrays.copyOfRange(args, i + 1, args.length);
                i = args.length;
                break;
            default:
                files.add(args[i]);
            }
        }
        if (System.getProperty("com.lanbeto.platform.node.name") == null) {
            System.setProperty("com.lanbeto.platform.node.name", StandIn.nodeName());
        }
        if (System.getProperty("com.lanbeto.platform.engine.name") == null) {
            System.setProperty("com.lanbeto.platform.engine.name", "System::administration");
        }
        if (System.getProperty("com.tibco.ep.dtm.nodeInstallDirectory") == null) {
            // the node's directory (temporary password, master secret, engine data areas)
            System.setProperty("com.tibco.ep.dtm.nodeInstallDirectory", Files.createDirectories(
                Paths.get(System.getProperty("java.io.tmpdir"), StandIn.nodeName())).toString());
        }
        NodeMain node = new NodeMain();
        try {
            node.start(files);
        } catch (Exception e) {
            node.stop();
            throw e;
        }
        System.out.println("node " + StandIn.nodeName() + " started");
        if (!exit) {
            CountDownLatch stopped = new CountDownLatch(1);
            Thread hook = new Thread(() -> {
                node.stop();
                stopped.countDown();
            });
            Runtime.getRuntime().addShutdownHook(hook);
            if (mainClass != null) {
                Thread.currentThread().getContextClassLoader().loadClass(mainClass)
                    .getMethod("main", String[].class).invoke(null, (Object) mainArgs);
                return;
            }
            administer(new java.io.BufferedReader(new java.io.InputStreamReader(System.in, StandardCharsets.UTF_8)));
            Runtime.getRuntime().removeShutdownHook(hook);
            node.stop();
        } else {
            node.stop();
        }
    }

    /**
     * The node's administration console: each line {@code TARGET COMMAND [name=value ...]} runs a
     * command of a registered administration target and prints its result; "quit" (or the end of
     * input) stops the node.
     */
    static void administer(java.io.BufferedReader in) throws IOException {
        for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
            String[] words = line.trim().split("\\s+");
            if (words.length < 2) {
                if (!line.trim().isEmpty()) {
                    System.out.println("usage: TARGET COMMAND [name=value ...]; targets: "
                        + String.join(", ", Target.getNames()));
                }
                continue;
            }
            java.util.Map<String, String> parameters = new java.util.LinkedHashMap<>();
            for (int i = 2; i < words.length; i++) {
                String[] nv = words[i].split("=", 2);
                parameters.put(nv[0], nv.length > 1 ? nv[1] : "");
            }
            try {
                System.out.println(Target.dispatch(words[0], words[1], parameters));
            } catch (Exception e) {
                System.out.println("failed: " + e.getMessage());
            }
        }
    }

    /** Starts the components and loads the configuration files. */
    void start(List<String> files) throws ComponentException, ConfigurationException, IOException {
        publishNodeService();
        List<Notifier> created = new ArrayList<>();
        for (String name : COMPONENTS) {
            Notifier n = create(name);
            if (n != null) {
                created.add(n);
            }
        }
        String engine = System.getProperty("com.lanbeto.platform.engine.name");
        if (!"System::administration".equals(engine)) {
            if (System.getProperty("com.tibco.ep.dtm.engine.data.area") == null) {
                // the engine's data area in the node directory (its engine.kds, default configuration affinity)
                System.setProperty("com.tibco.ep.dtm.engine.data.area", Files.createDirectories(
                    Paths.get(System.getProperty("com.tibco.ep.dtm.nodeInstallDirectory"), "application", "engines",
                        engine.replaceAll("[^A-Za-z0-9._-]", "_"))).toString());
            }
            // the node's record of this engine (a Java fragment: no EventFlow fragment runs here to
            // report its start-up), and the helper its administration engine (started first) made
            inTransaction(() -> {
                new com.lanbeto.platform.ktvmadmin.engine.EngineRecord(engine).fragmentType = "ep-java-fragment";
                com.tibco.ep.dtm.ha.routing.StartingEngineHelper.createSingleton();
            });
        }
        for (Notifier n : created) {
            inTransaction(n::preConfigurationInitialize);
            m_started.add(n);
        }
        for (Notifier n : m_started) {
            inTransaction(n::postConfigurationInitialize);
            inTransaction(n::preApplicationConfigurationInitialize);
        }
        // the application configuration, audited by the notifiers the components made above
        for (String f : files) {
            String text = new String(Files.readAllBytes(Paths.get(f)), StandardCharsets.UTF_8);
            System.out.println("loaded " + f + ": " + SwitchConfig.load(text, ""));
        }
        for (Notifier n : m_started) {
            inTransaction(n::postApplicationConfigurationInitialize);
        }
    }

    /** Stops the started components, last first. */
    void stop() {
        EngineServices.setStopping(true);
        for (int i = m_started.size() - 1; i >= 0; i--) {
            Notifier n = m_started.get(i);
            try {
                inTransaction(() -> {
                    n.preApplicationConfigurationTerminate();
                    n.postApplicationConfigurationTerminate();
                    n.preConfigurationTerminate();
                    n.postConfigurationTerminate();
                });
            } catch (ComponentException | RuntimeException e) {
                System.err.println("stopping " + n.getClass().getName() + ": " + e);
            }
        }
        m_started.clear();
        Publish.stopBridge();
        Shutdown.deleteAll();
    }

    /**
     * Publishes this node's discovery record (type "node"), which the node's services add their
     * properties to; the address names this host and the administration port (system property
     * com.lanbeto.platform.adminPort, default 0).
     */
    private static void publishNodeService() throws IOException {
        String address = "dtm-adm://" + InetAddress.getLocalHost().getHostName() + ":"
            + Integer.getInteger("com.lanbeto.platform.adminPort", 0);
        try {
            new Publish().add(StandIn.nodeName(), "node", Optional.of(address), Optional.empty());
        } catch (DiscoveryException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private static Notifier create(String className) {
        try {
            java.lang.reflect.Constructor<?> c = Class.forName(className).getDeclaredConstructor();
            c.setAccessible(true);
            return (Notifier) c.newInstance();
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create component " + className + ": " + e, e);
        }
    }

    private interface Hook {
        void run() throws ComponentException;
    }

    private static void inTransaction(Hook hook) throws ComponentException {
        final ComponentException[] failure = new ComponentException[1];
        new Transaction("component lifecycle") {
            @Override
            protected void run() {
                try {
                    hook.run();
                } catch (ComponentException e) {
                    failure[0] = e;
                }
            }
        }.execute();
        if (failure[0] != null) {
            throw failure[0];
        }
    }
}
