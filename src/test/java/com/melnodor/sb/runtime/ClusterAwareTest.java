/*
 * Runs an application in an in-process sbd with the transactional runtime forced on, and drives
 * cluster changes through the platform's partition, availability-zone, distribution-policy and
 * node-notifier APIs. The application has two Probe operators, each cluster-aware on one
 * partition. The test checks that each operator runs only while its partition is active on node A,
 * that quorum, node and partition changes appear as tuples on system.control, and that both
 * operators receive each callback, which are recorded in the shared EVENTS list. The steps must
 * run in order because each expected control tuple depends on the cluster state left by the step
 * before. A second test checks that removing one engine's notifiers keeps a quorum notifier
 * registered under another engine name.
 */
package com.melnodor.sb.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.Shutdown;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.highavailability.NodeNotifier;
import com.lanbeto.platform.highavailability.PartitionManager;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.sbd.InProcessSbd;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.StreamBaseAdminClient;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.dtm.notifiers.NotifierManager;
import com.melnodor.sb.runtime.dtm.notifiers.QuorumNotifier;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.util.Util;
import com.tibco.ep.dtm.ha.AvailabilityZone;
import com.tibco.ep.dtm.ha.StaticDataDistributionPolicy;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * sbd on the node stand-in: partition, quorum and node changes reach the application's Java
 * operator and the system control stream, and a cluster-aware operator runs only while its
 * partition is active on this node.
 */
public class ClusterAwareTest {
    /**
     * Shared by every Probe instance and read by the test thread, hence the synchronized list; it
     * is never cleared, so the exact-list assertion expects only this class's Probes to have added
     * to it.
     */
    static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<>());

    /** Passes its input through and records the cluster changes it is told of. */
    public static class Probe extends Operator {
        public Probe() {
            // One input port and one output port, matching the single input and output each box
            // declares.
            setPortHints(1, 1);
        }

        @Override
        public void typecheck() throws TypecheckException {
            requireInputPortCount(1);
            // The output schema is the input schema, so tuples pass through unchanged.
            setOutputSchema(0, getInputSchema(0));
        }

        @Override
        public void processTuple(int port, Tuple t) throws StreamBaseException {
            sendOutput(0, t);
        }

        /**
         * Each callback records a short text; the test asserts their order, and each entry appears
         * twice because two Probes are deployed.
         */
        @Override
        public void partitionActive(String name) {
            EVENTS.add("active " + name);
        }

        @Override
        public void partitionNotActive(String name) {
            EVENTS.add("not active " + name);
        }

        @Override
        public void remoteNodeUnavailable(String node) {
            EVENTS.add("down " + node);
        }

        @Override
        public void remoteQuorumLost(String zone, String reason) {
            EVENTS.add("quorum lost " + zone);
        }
    }

    /**
     * Lets the lambdas passed to inTransaction throw checked exceptions.
     */
    private interface Body {
        void run() throws Exception;
    }

    /**
     * Runs the body in a platform transaction; any exception is rethrown as Rollback with the same
     * message and cause, so the transaction is rolled back instead of committed.
     */
    private static void inTransaction(Body body) {
        new Transaction("test") {
            @Override
            protected void run() {
                try {
                    body.run();
                } catch (Exception e) {
                    throw new Rollback(e.getMessage(), e);
                }
            }
        }.execute();
    }

    /** @return the next tuple of a stream as text, or null when none comes in time */
    private static String next(StreamBaseClient client, int millis) throws StreamBaseException {
        // A timeout or empty result gives null; otherwise the stream name is cut after its first
        // dot, so system.control becomes "control", and only the first tuple is shown, as in
        // "control:CLUSTER,…".
        StreamBaseClient.DequeueResult r = client.dequeue(millis);
        return r == null || r.getTuples().isEmpty() ? null
            : r.getStreamName().substring(r.getStreamName().indexOf('.') + 1) + ":" + r.getTuples().get(0);
    }

    @Test
    void clusterChangesReachTheApplication(@TempDir Path dir) throws Exception {
        // The node name A must be set before the partitions and zone below refer to node A and
        // before sbd starts.
        System.setProperty("com.lanbeto.platform.node.name", "A");
        System.setProperty("com.lanbeto.platform.engine.name", "engine1");
        // Undone in the finally block, so later tests do not inherit the transactional runtime.
        AbstractTransaction.forceTransactionalRuntime();
        inTransaction(() -> {
            // CA1 is active on A before the application starts.
            PartitionManager.definePartition("CA1", null, "A", null);
            PartitionManager.getPartition("CA1").enable(PartitionManager.EnableAction.JOIN_CLUSTER);
            AvailabilityZone zone = AvailabilityZone.getOrCreate("CAZ");
            // Two nodes with one vote each and a minimum of two votes: quorum holds only while
            // both A and B count.
            zone.addNode("A", 1);
            zone.addNode("B", 1);
            zone.setMinimumNumberOfVotes(2);
            // CAL1 is given an active node, but the CAL policy is not yet registered with any
            // zone, so the Late operator does not start at first.
            StaticDataDistributionPolicy.getOrCreate("CAL").getOrCreatePartition("CAL1").setActiveNode("A");
        });
        File app = dir.resolve("ha.sbapp").toFile();
        Files.write(app.toPath(), ("<application version=\"11.0.0\">"
            + "<stream name=\"In\"><schema><field name=\"s\" type=\"string\"/></schema></stream>"
            + "<box name=\"Probe\" type=\"java\"><input port=\"1\" stream=\"In\"/><output port=\"1\" stream=\"Out\"/>"
            + "<param name=\"java-class\" value=\"" + Probe.class.getName() + "\"/>"
            + "<param name=\"cluster-aware\" value=\"ACTIVE_PARTITIONS\"/>"
            + "<param name=\"cluster-aware-active-partitions.0\" value=\"CA1\"/></box>"
            + "<stream name=\"In2\"><schema><field name=\"s\" type=\"string\"/></schema></stream>"
            + "<box name=\"Late\" type=\"java\"><input port=\"1\" stream=\"In2\"/><output port=\"1\" stream=\"Out2\"/>"
            + "<param name=\"java-class\" value=\"" + Probe.class.getName() + "\"/>"
            + "<param name=\"cluster-aware\" value=\"ACTIVE_PARTITIONS\"/>"
            + "<param name=\"cluster-aware-active-partitions.0\" value=\"CAL1\"/></box>"
            + "<output-stream name=\"Out2\"/>"
            + "<output-stream name=\"Out\"/></application>").getBytes(StandardCharsets.UTF_8));
        int port = Util.freePort();
        Thread sbd = InProcessSbd.start(SBDConf.EMPTY_CONF, app.getAbsolutePath(), port);
        StreamBaseAdminClient client = null;
        try {
            client = new StreamBaseAdminClient(new StreamBaseURI("localhost", port));
            client.subscribe("Out");
            client.subscribe("system.control");

            // the partition was active before the application started: the operator starts with it
            String out = null;
            // Operator start-up is asynchronous, so input is sent up to 20 times with a 250 ms
            // wait each, about 5 seconds in all, until a tuple comes out.
            for (int i = 0; i < 20 && out == null; i++) {
                client.enqueueCSV("In", "x");
                out = next(client, 250);
            }
            assertEquals("Out:x", out);

            // the zone's policy is registered with one of its two voting nodes up: quorum is lost
            // (outside a transaction: the stand-in runs the notifiers' asynchronous methods in place,
            // and the one holding the transaction lock would wait for the engine's)
            StaticDataDistributionPolicy policy = StaticDataDistributionPolicy.getOrCreate("CAP");
            policy.getOrCreatePartition("CAP1").setActiveNode("A");
            // Registering a policy with CAZ checks quorum; with B not counted, one vote is below
            // the minimum of two, so a lost-quorum control tuple is sent.
            AvailabilityZone.get("CAZ").registerDataDistributionPolicy(policy);
            String lost = next(client, 5000);
            assertNotNull(lost);
            assertTrue(lost.startsWith("control:CLUSTER,0,CAZ,Lost quorum,"), lost);
            // CAL1, named by a policy when the application started but defined by it only now,
            // starts the operator that waits for it
            inTransaction(() -> AvailabilityZone.getOrCreate("CALZ")
                .registerDataDistributionPolicy(StaticDataDistributionPolicy.getOrCreate("CAL")));
            // Out2 is subscribed only now, after Late can start.
            client.subscribe("Out2");
            out = null;
            for (int i = 0; i < 20 && out == null; i++) {
                client.enqueueCSV("In2", "y");
                out = next(client, 250);
            }
            assertEquals("Out2:y", out);

            NodeNotifier.nodeDown("B");
            // The control tuple names node B and the unavailable state, and each Probe is told
            // "down B".
            assertEquals("control:CLUSTER,1,B,NODE_UNAVAILABLE,null", next(client, 5000));

            // the partition moves to node B: the operator stops and drops its input
            inTransaction(() -> {
                PartitionManager.definePartition("CA1", null, "B", null);
                PartitionManager.getPartition("CA1").disable(PartitionManager.DisableAction.LEAVE_CLUSTER);
            });
            // The control tuple gives CA1 with its new state, UNAVAILABLE, and its previous one,
            // ACTIVE; the reverse follows when it moves back.
            assertEquals("control:CLUSTER,2,CA1,UNAVAILABLE,ACTIVE", next(client, 5000));
            client.enqueueCSV("In", "late");
            // No output within 300 ms shows that the stopped operator dropped "late" rather than
            // queueing it.
            assertEquals(null, next(client, 300));

            // and back: the operator starts again
            inTransaction(() -> {
                PartitionManager.definePartition("CA1", null, "A", null);
                PartitionManager.getPartition("CA1").enable(PartitionManager.EnableAction.JOIN_CLUSTER);
            });
            assertEquals("control:CLUSTER,2,CA1,ACTIVE,UNAVAILABLE", next(client, 5000));
            client.enqueueCSV("In", "again");
            assertEquals("Out:again", next(client, 5000));

            // (both operators are told)
            assertEquals(List.of("quorum lost CAZ", "quorum lost CAZ", "down B", "down B", "not active CA1",
                "not active CA1", "active CA1", "active CA1"), EVENTS);
            // The server is shut down through the client before closing it; the finally block
            // still closes the client and waits up to 30 seconds for the server thread.
            client.shutdown();
        } finally {
            if (client != null) {
                client.close();
            }
            sbd.join(30000);
            AbstractTransaction.resetTransactionalRuntime();
        }
    }

    /** An engine removing its notifiers leaves the quorum notifier another engine installed for the zone. */
    @Test
    void removingNotifiersLeavesOtherEnginesQuorumNotifiers() {
        // A one-element array so the lambda inside the transaction can hand the notifier back out.
        QuorumNotifier[] other = new QuorumNotifier[1];
        inTransaction(() -> {
            AvailabilityZone.getOrCreate("NMZ");
            // Installs this engine's notifiers; the anonymous subclass then adds a quorum notifier
            // for NMZ under a different engine name.
            NotifierManager.installNotifiers(null);
            other[0] = new QuorumNotifier("NMZ", "another engine", null) { };
            Shutdown.deleteOnExit(other[0]);
        });
        // After this engine removes its notifiers, the extent of all QuorumNotifier objects must
        // hold only the other engine's one.
        inTransaction(NotifierManager::removeNotifiers);
        List<QuorumNotifier> left = new ArrayList<>();
        ManagedObject.extent(QuorumNotifier.class).forEach(n -> left.add(n));
        assertEquals(List.of(other[0]), left);
        // Deleted in a transaction so the managed object does not stay behind for later tests.
        inTransaction(() -> ManagedObject.delete(other[0]));
    }
}
