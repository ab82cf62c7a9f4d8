/*
 * Drives the artifact service on engine A with replication turned off. Operators register
 * notifiers and artifact descriptors in transactions, artifacts are loaded and removed through the
 * "artifact" administration target, and the tests check what each operator is told and each
 * registration's state. engine() runs before any test: it sets node, engine, cache directory and
 * discovery port, publishes the node's discovery record, then runs the component notifier's
 * pre-configuration step. Operator can refuse an activation by the file's contents or refuse a
 * deactivation, so both refusal paths can be observed.
 */
package com.tibco.ep.sb.ads.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.management.Target;
import com.tibco.ep.dtm.discovery.Publish;
import com.tibco.ep.sb.ads.Artifact;
import com.tibco.ep.sb.ads.ArtifactDescriptor;
import com.tibco.ep.sb.ads.ArtifactException;
import com.tibco.ep.sb.ads.ArtifactNotifier;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An operator registers for an artifact required at startup; the engine waits for it, and the
 * artifact loaded through the "artifact" administration target is delivered to the operator.
 */
public class ArtifactServiceTest
{
    @TempDir
    static Path s_dir;

    /** Keeps what it is told; refuses artifacts whose data is "bad", and deactivation when keep is set. */
    static class Operator implements ArtifactNotifier
    {
        final List<String> activated = new CopyOnWriteArrayList<>();
        final List<String> deactivated = new CopyOnWriteArrayList<>();
        /**
         * When set, validateDeactivation refuses every removal.
         */
        boolean keep;

        @Override
        public void validateActivation(Artifact oldArtifact, Artifact newArtifact) throws ArtifactException
        {
            // Validation reads the whole file, so only an artifact whose entire content is "bad"
            // is refused.
            if (read(newArtifact).equals("bad"))
            {
                throw new ArtifactException("bad artifact");
            }
        }

        @Override
        public void activated(Artifact oldArtifact, Artifact newArtifact)
        {
            // Entries look like "scoring/1.0=weights-v1": name, version and the file's content.
            activated.add(newArtifact.getName() + "/" + newArtifact.getVersion() + "=" + read(newArtifact));
        }

        @Override
        public void validateDeactivation(Artifact artifact) throws ArtifactException
        {
            if (keep)
            {
                throw new ArtifactException("artifact in use");
            }
        }

        @Override
        public void deactivated(Artifact artifact)
        {
            deactivated.add(artifact.getName() + "/" + artifact.getVersion());
        }

        private static String read(Artifact a)
        {
            try
            {
                // Reads the file at the artifact's own path, so the content seen is what load
                // wrote.
                return new String(Files.readAllBytes(Path.of(a.getFilePath())), StandardCharsets.UTF_8);
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
        }
    }

    private interface Body
    {
        void run() throws Exception;
    }

    private static void inTransaction(Body body)
    {
        new Transaction("test")
        {
            @Override
            protected void run()
            {
                try
                {
                    body.run();
                }
                catch (Exception e)
                {
                    throw new Rollback(e.getMessage(), e);
                }
            }
        }.execute();
    }

    /**
     * Writes data to a file named by name and version joined (e.g. "scoring1.0") and dispatches
     * the target's "load" action for type model, returning whatever the target answers.
     */
    private static Object load(String name, String version, String data) throws Exception
    {
        Path file = Files.writeString(s_dir.resolve(name + version), data);
        return Target.dispatch("artifact", "load",
            Map.of("type", "model", "name", name, "version", version, "file", file.toString()));
    }

    @BeforeAll
    static void engine()
    {
        System.setProperty("com.lanbeto.platform.node.name", "A");
        System.setProperty("com.lanbeto.platform.engine.name", "engine1");
        System.setProperty("com.tibco.ep.sb.ads.cacheDirectory", s_dir.resolve("cache").toString());
        System.setProperty("com.tibco.ep.dtm.discovery.port", "0");
        // Replication is turned off before any notifier is registered or any artifact is loaded.
        ArtifactService.getArtifactService().useReplication(false);
        // the node's own discovery record, which the node runtime publishes when it starts
        inTransaction(() -> new Publish().add("A", "node",
            Optional.of("dtm://" + InetAddress.getLocalHost().getHostName() + ":2000"), Optional.empty()));
        // Runs in its own transaction, after the node's discovery record has been published.
        inTransaction(() -> new ComponentNotifier().preConfigurationInitialize());
    }

    @Test
    void requiredArtifactIsWaitedForAndDelivered() throws Exception
    {
        Operator operator = new Operator();
        ArtifactService service = ArtifactService.getArtifactService();
        inTransaction(() -> {
            // The notifier is registered before the artifact;
            // registrationWithoutNotifierIsRejected shows that registering an artifact with no
            // notifier throws.
            service.registerArtifactNotifier("module.op1", "model", operator);
            service.registerForArtifact("module.op1", new ArtifactDescriptor("model", "scoring", "1.0", true));
        });

        AtomicReference<Throwable> waitResult = new AtomicReference<>();
        // artifactWait blocks, so it runs on its own thread; anything it throws, including running
        // past its 20-second limit, is kept for the assertions on the test thread.
        Thread waiter = new Thread(() -> {
            try
            {
                service.artifactWait(20, TimeUnit.SECONDS);
            }
            catch (Throwable t)
            {
                waitResult.set(t);
            }
        });
        waiter.start();
        // After a 300 ms pause nothing has been loaded, so the waiter must still be blocked.
        Thread.sleep(300);
        assertTrue(waiter.isAlive(), "the engine waits while the artifact is missing: " + waitResult.get());

        // Loading scoring 1.0 on the test thread must release the waiter; join gives it at most 10
        // seconds.
        load("scoring", "1.0", "weights-v1");
        waiter.join(10000);

        // A null result means artifactWait returned normally rather than throwing.
        assertEquals(null, waitResult.get());
        assertEquals(List.of("scoring/1.0=weights-v1"), operator.activated);
        ArtifactRegistration reg = service.getArtifactRegistration("module.op1",
            new ArtifactDescriptor("model", "scoring", "1.0", true));
        assertEquals(ArtifactRegistration.State.ACTIVE, reg.getState());
    }

    @Test
    void refusedArtifactLeavesRegistrationPending() throws Exception
    {
        Operator operator = new Operator();
        ArtifactService service = ArtifactService.getArtifactService();
        // This descriptor is matched by both version 1 and version 2 of rules below.
        ArtifactDescriptor latest = new ArtifactDescriptor("model", "rules", "", false);
        inTransaction(() -> {
            service.registerArtifactNotifier("module.op2", "model", operator);
            service.registerForArtifact("module.op2", latest);
        });

        // Version 1 holds "bad", so the operator refuses it: the registration stays PENDING and
        // nothing is activated.
        load("rules", "1", "bad");
        assertEquals(ArtifactRegistration.State.PENDING, service.getArtifactRegistration("module.op2", latest).getState());
        assertTrue(operator.activated.isEmpty());

        // Version 2 is accepted, becomes the registration's active version and is the only
        // activation recorded.
        load("rules", "2", "good");
        assertEquals(List.of("rules/2=good"), operator.activated);
        assertEquals("2", service.getArtifactRegistration("module.op2", latest).getActiveVersion());
    }

    @Test
    void removalRefusedByOneOperatorKeepsTheArtifactForAll() throws Exception
    {
        Operator letsGo = new Operator();
        Operator keeps = new Operator();
        keeps.keep = true;
        ArtifactService service = ArtifactService.getArtifactService();
        ArtifactDescriptor table = new ArtifactDescriptor("model", "table", "1", false);
        inTransaction(() -> {
            service.registerArtifactNotifier("module.op4", "model", letsGo);
            service.registerArtifactNotifier("module.op5", "model", keeps);
            service.registerForArtifact("module.op4", table);
            service.registerForArtifact("module.op5", table);
        });
        // Both operators registered for table 1, so one load must activate it; letsGo's list shows
        // the delivery.
        load("table", "1", "t1");
        assertEquals(List.of("table/1=t1"), letsGo.activated);

        // keeps refuses the removal, so letsGo is never deactivated, both registrations still show
        // version 1, and the managed record stays.
        Target.dispatch("artifact", "remove", Map.of("type", "model", "name", "table", "version", "1"));
        assertTrue(letsGo.deactivated.isEmpty());
        assertEquals("1", service.getArtifactRegistration("module.op4", table).getActiveVersion());
        assertEquals("1", service.getArtifactRegistration("module.op5", table).getActiveVersion());
        // The lookup of the managed record runs inside a transaction.
        inTransaction(() -> assertTrue(ArtifactManaged.find("model", "table", "1") != null));
    }

    @Test
    void registrationWithoutNotifierIsRejected()
    {
        // No notifier was registered for module.op3, so registering an artifact for it throws
        // ArtifactException.
        assertThrows(ArtifactException.class, () -> ArtifactService.getArtifactService()
            .registerForArtifact("module.op3", new ArtifactDescriptor("model", "x", "1", true)));
    }
}
