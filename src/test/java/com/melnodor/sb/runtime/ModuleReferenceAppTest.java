/*
 * Compiles small module apps into archives with SBARGenerator, serves each from sbd inside the
 * test's JVM through InProcessSbd, and reads the outputs back with an admin client; the last test
 * drives an operator's thread directly instead. Every served test follows the same order: write
 * the .sbapp files into the temporary directory, build the archive and expect exit code 0, start
 * sbd on a free port, subscribe, enqueue, dequeue until the expected count, then shut down and
 * join. The apps record which thread ran a box by calling back into the static thread method from
 * their expressions.
 */
package com.melnodor.sb.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbeto.platform.NativeRuntime;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.highavailability.PartitionManager;
import com.lanbeto.platform.typedescriptor.TypeDescriptor;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.sbd.InProcessSbd;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.StreamBaseAdminClient;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.util.Util;
import com.tibco.ep.dtm.ha.StaticDataDistributionPolicy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A module referenced in its own parallel region, once alone and once with two instances fed round robin, is
 * compiled with a module-scope and a container-scope parameter and served by sbd: the module's operators run on
 * their region's thread, its input keeps its order and its output reaches the caller's streams. A Java operator in
 * a parallel region sends asynchronously.
 */
public class ModuleReferenceAppTest {
    /**
     * Expression text pasted into the apps. It calls back into thread below, so the field it fills
     * holds the name of whichever thread evaluated it. The n argument only gives the call an int
     * and does not change the result.
     */
    private static final String THREAD = "calljava(\"" + ModuleReferenceAppTest.class.getName() + "\", \"thread\", n)";

    /** Called by the apps: the name of the thread running the operator. */
    public static String thread(int n) {
        // Depends only on the calling thread, so two tuples get the same value exactly when the
        // same thread ran the box for both.
        return Thread.currentThread().getName();
    }

    /**
     * The referenced module: m is n * MULT + CS, t1 is the thread that ran M, and p is a P tuple
     * built from n. MULT and CS default to 1 and 0 when nothing binds them. The quotes inside
     * THREAD are written as &quot; so the expression passes through the XML intact.
     */
    private static final String SUB = """
        <application version="11.0.0">
            <parameters><parameter name="MULT" default="1"/><parameter name="CS" default="0"/></parameters>
            <named-schemas><schema name="P"><field name="v" type="int"/></schema></named-schemas>
            <stream name="SubIn"><schema><field name="n" type="int"/><field name="t0" type="string"/></schema></stream>
            <box name="M" type="map">
                <input port="1" stream="SubIn"/>
                <output port="1" stream="SubOut"/>
                <param name="parallel" value="true"/>
                <target-list>
                    <item name="input" selection="all"/>
                    <expressions>
                        <include field="m">n * ${MULT} + ${CS}</include>
                        <include field="t1">THREAD</include>
                        <include field="p">P(n)</include>
                    </expressions>
                </target-list>
            </box>
            <output-stream name="SubOut"/>
        </application>
        """.replace("THREAD", THREAD.replace("\"", "&quot;"));

    /**
     * Tag runs outside any parallel region and stamps t0 with its own thread before the tuple
     * enters a module. One binds MULT=10 as a single parallel instance. Two leaves MULT at 1 and
     * has two concrete instances, and round-robin dispatch deals tuples to them in turn. J reads
     * In directly, so each input tuple reaches three output streams.
     */
    private static final String MAIN = """
        <application version="11.0.0">
            <stream name="In"><schema><field name="n" type="int"/></schema></stream>
            <box name="Tag" type="map">
                <input port="1" stream="In"/>
                <output port="1" stream="Tagged"/>
                <target-list>
                    <item name="input" selection="all"/>
                    <expressions><include field="t0">THREAD</include></expressions>
                </target-list>
            </box>
            <module-reference name="One" file="Sub">
                <input name="SubIn" port="1" stream="Tagged"/>
                <output name="SubOut" port="1" stream="Out"/>
                <param name="parallel" value="true"/>
                <parameter-bindings><binding name="MULT" value="10"/></parameter-bindings>
            </module-reference>
            <module-reference name="Two" file="Sub">
                <input dispatch="round-robin" name="SubIn" port="1" stream="Tagged"/>
                <output name="SubOut" port="1" stream="Out2"/>
                <param name="parallel" value="true"/>
                <multiplicity number="2" type="concrete"/>
            </module-reference>
            <box name="J" type="java">
                <input port="1" stream="In"/>
                <output port="1" stream="Out3"/>
                <param name="java-class" value="ASYNC"/>
                <param name="parallel" value="true"/>
            </box>
            <output-stream name="Out"/>
            <output-stream name="Out2"/>
            <output-stream name="Out3"/>
        </application>
        """.replace("THREAD", THREAD.replace("\"", "&quot;")).replace("ASYNC", AsyncSend.class.getName());

    /** A Java operator that passes its input on with sendOutputAsync (through its module's queue). */
    public static class AsyncSend extends Operator {
        private static final long serialVersionUID = 1L;

        public AsyncSend() {
            setPortHints(1, 1);
        }

        @Override
        public void typecheck() throws TypecheckException {
            requireInputPortCount(1);
            // The output schema is exactly the input's, so tuples pass on unchanged.
            setOutputSchema(0, getInputSchema(0));
        }

        @Override
        public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
            // Queues the tuple instead of emitting it on the calling thread. Out3 must still show
            // every input in order, which the test checks.
            sendOutputAsync(0, tuple);
        }
    }

    @Test
    void parallelRegionsRunInSbd(@TempDir Path dir) throws Exception {
        // Written as Sub.sbapp so that the file="Sub" references in MAIN find it through the -m
        // module directory.
        Files.writeString(dir.resolve("Sub.sbapp"), SUB);
        Path app = dir.resolve("main.sbapp");
        Files.writeString(app, MAIN);
        Path sbar = dir.resolve("main.sbar");
        // -C CS=7 sets the container-scope parameter for every instance of the module, so CS is 7
        // in One and in both instances of Two. Exit code 0 means the archive was written.
        assertEquals(0, SBARGenerator.mainImpl(new String[] { "-m", dir.toString(), "-C", "CS=7", app.toString(),
            sbar.toString() }));
        int port = Util.freePort();
        // Returns only once sbd listens, so the client can connect at once.
        Thread sbd = InProcessSbd.start(SBDConf.EMPTY_CONF, sbar.toString(), port);
        StreamBaseAdminClient client = new StreamBaseAdminClient(new StreamBaseURI("localhost", port));
        try {
            // All three subscriptions are made before the enqueue, so every output of the four
            // inputs reaches this client.
            client.subscribe("Out");
            client.subscribe("Out2");
            client.subscribe("Out3");
            client.enqueueCSV("In", "1", "2", "3", "4");
            List<Tuple> one = new ArrayList<Tuple>();
            Map<Integer, Tuple> two = new TreeMap<Integer, Tuple>();
            List<String> three = new ArrayList<String>();
            // 4 inputs × 3 output streams = 12 tuples. One dequeue result may carry several tuples
            // of one stream, and a null result after 20 s fails the test.
            while (one.size() + two.size() + three.size() < 12) {
                StreamBaseClient.DequeueResult r = client.dequeue(20000);
                assertNotNull(r, "missing output; got " + one + " " + two);
                for (Tuple t : r.getTuples()) {
                    // Stream names can come back qualified with their container, hence the suffix
                    // tests. Anything that is neither Out3 nor Out2 is Out.
                    if (r.getStreamName().endsWith("Out3")) {
                        three.add(t.toString());
                    } else if (r.getStreamName().endsWith("Out2")) {
                        // Keyed by n in a TreeMap, because the two instances of Two can finish out
                        // of order; the map sorts them back by n.
                        two.put(t.getInt("n"), t);
                    } else {
                        // One is a single instance, so this list keeps arrival order, and that
                        // order must equal the input order.
                        one.add(t);
                    }
                }
            }
            // module parameter MULT=10 and container parameter CS=7 in One; default MULT=1 in Two
            List<String> m = new ArrayList<String>();
            for (Tuple t : one) {
                m.add(t.getInt("n") + ":" + t.getInt("m"));
                // t0 was stamped by Tag and t1 by M, so different names show that M ran on its
                // region's own thread.
                assertNotEquals(t.getString("t0"), t.getString("t1"), "One ran on the caller's thread");
            }
            // Each entry is n:m with m = n * 10 + 7; for n = 1, 1 * 10 + 7 = 17. The list order
            // also shows One kept its input order.
            assertEquals(List.of("1:17", "2:27", "3:37", "4:47"), m);
            assertEquals(List.of(1, 2, 3, 4), new ArrayList<Integer>(two.keySet()));
            assertEquals(List.of("1", "2", "3", "4"), three);
            // Two uses the default MULT=1 with CS=7: 2 * 1 + 7 = 9.
            assertEquals(9, two.get(2).getInt("m"));
            assertEquals(2, two.get(2).getTuple("p").getInt("v"), "named-schema constructor in a parallel box");
            // round robin: 1 and 3 to the first instance, 2 and 4 to the second, each on its own thread
            assertEquals(two.get(1).getString("t1"), two.get(3).getString("t1"));
            assertEquals(two.get(2).getString("t1"), two.get(4).getString("t1"));
            assertNotEquals(two.get(1).getString("t1"), two.get(2).getString("t1"));
            // One's region has its own thread, distinct from those of Two's instances.
            assertNotEquals(one.get(0).getString("t1"), two.get(1).getString("t1"));
            // Two's instances also run off Tag's thread.
            assertNotEquals(two.get(1).getString("t0"), two.get(1).getString("t1"));
            // Stops sbd so the join below returns. If anything failed earlier, the finally still
            // closes the client and bounds the wait to 30 s.
            client.shutdown();
        } finally {
            client.close();
            sbd.join(30000);
        }
    }

    /**
     * On the node stand-in, a module reference whose parallel-region queue keeps its tuples in
     * transactional memory is fed through a high-availability queue: each tuple is stored in a
     * managed object of the queue's type until the region takes it, and the tuples keep their order.
     */
    @Test
    void transactionalMemoryRegionQueue(@TempDir Path dir) throws Exception {
        // Names this node A, the node the partition below is placed on.
        System.setProperty("com.lanbeto.platform.node.name", "A");
        // Switches to the transactional runtime for this test. The finally resets it so later
        // tests in the JVM run without it.
        AbstractTransaction.forceTransactionalRuntime();
        // The policy MRP and its partition MRP1 on node A must exist before the archive is served,
        // because the app's region queue names MRP as its data distribution policy.
        new Transaction("policy") {
            @Override
            protected void run() {
                StaticDataDistributionPolicy.getOrCreate("MRP").getOrCreatePartition("MRP1");
                PartitionManager.definePartition("MRP1", null, "A", null);
            }
        }.execute();
        Files.writeString(dir.resolve("Sub.sbapp"), SUB);
        Path app = dir.resolve("tm.sbapp");
        // Here In carries t0 itself, since no Tag box fills it. Nothing binds MULT or CS, so m = n
        // * 1 + 0 = n.
        Files.writeString(app, """
            <application version="11.0.0">
                <stream name="In"><schema><field name="n" type="int"/><field name="t0" type="string"/></schema></stream>
                <module-reference name="TM" file="Sub">
                    <input name="SubIn" port="1" stream="In"/>
                    <output name="SubOut" port="1" stream="Out"/>
                    <param name="parallel" value="true"/>
                    <param name="parallel-region-queue-storage-method" value="transactional_memory"/>
                    <param name="parallel-region-queue-data-distribution-policy" value="MRP"/>
                </module-reference>
                <output-stream name="Out"/>
            </application>
            """);
        Path sbar = dir.resolve("tm.sbar");
        // No -C here, so CS keeps its default of 0.
        assertEquals(0, SBARGenerator.mainImpl(new String[] { "-m", dir.toString(), app.toString(), sbar.toString() }));
        int port = Util.freePort();
        Thread sbd = InProcessSbd.start(SBDConf.EMPTY_CONF, sbar.toString(), port);
        StreamBaseAdminClient client = new StreamBaseAdminClient(new StreamBaseURI("localhost", port));
        try {
            // The name joins the container default, the reference TM, its input SubIn and the
            // feeding stream In of default. The type must already exist when start returns.
            String type = "queue_type_default.TM.SubIn.from_default_In";
            assertNotNull(TypeDescriptor.getType(type), "no high-availability queue");
            client.subscribe("Out");
            client.enqueueCSV("In", "1,a", "2,b", "3,c", "4,d", "5,e");
            List<String> out = new ArrayList<String>();
            while (out.size() < 5) {
                StreamBaseClient.DequeueResult r = client.dequeue(20000);
                assertNotNull(r, "missing output; got " + out);
                for (Tuple t : r.getTuples()) {
                    // Each entry is n, t0 and m; for example, the row 3,c gives "3c:3".
                    out.add(t.getInt("n") + t.getString("t0") + ":" + t.getInt("m"));
                }
            }
            assertEquals(List.of("1a:1", "2b:2", "3c:3", "4d:4", "5e:5"), out);
            // each stored tuple is deleted when the region takes it
            assertEquals(0, NativeRuntime.cardinality(type));
            // a restart builds the queue again on the type that is still defined
            // (and closes the container's subscriptions: another client subscribes)
            client.invoke("sbd.restart_container", "default");
            try (StreamBaseClient again = new StreamBaseClient(new StreamBaseURI("localhost", port))) {
                again.subscribe("Out");
                client.enqueueCSV("In", "6,f");
                StreamBaseClient.DequeueResult r = again.dequeue(20000);
                assertNotNull(r, "no output after the restart");
                // 6 * 1 + 0 = 6, so the rebuilt queue delivered the new tuple through the module.
                assertEquals(6, r.getTuples().get(0).getInt("m"));
            }
            client.shutdown();
        } finally {
            client.close();
            sbd.join(30000);
            AbstractTransaction.resetTransactionalRuntime();
        }
    }

    /** A lock box and an unlock box, each in its own parallel region, share their module's lock set. */
    @Test
    void lockSetSharedByParallelRegions(@TempDir Path dir) throws Exception {
        // Template filled by String.format with box name, box type, input stream and output
        // stream. Both boxes name the same lockset data ls, lock on the key field a, and each runs
        // in its own parallel region.
        String box = "<box name=\"%s\" type=\"%s\"><input port=\"1\" stream=\"%s\"/><output port=\"1\" stream=\"%s\"/>"
            + "<dataref id=\"lockset\" name=\"ls\"/><param name=\"key.0\" value=\"a\"/><param name=\"parallel\" value=\"true\"/></box>";
        String in = "<schema><field name=\"a\" type=\"int\"/></schema>";
        Path app = dir.resolve("locks.sbapp");
        // The lockset's key-schema K has the single int field a, matching key.0 = a in both boxes.
        Files.writeString(app, "<application version=\"11.0.0\"><named-schemas><schema name=\"K\"><field name=\"a\" type=\"int\"/>"
            + "</schema></named-schemas><stream name=\"in1\">" + in + "</stream><stream name=\"in2\">" + in + "</stream>"
            + "<data name=\"ls\" type=\"lockset\"><param name=\"key-schema\" value=\"K\"/></data>"
            + String.format(box, "L", "lock", "in1", "locked") + String.format(box, "U", "unlock", "in2", "unlocked")
            + "<output-stream name=\"locked\"/><output-stream name=\"unlocked\"/></application>");
        Path sbar = dir.resolve("locks.sbar");
        assertEquals(0, SBARGenerator.mainImpl(new String[] { app.toString(), sbar.toString() }));
        int port = Util.freePort();
        Thread sbd = InProcessSbd.start(SBDConf.EMPTY_CONF, sbar.toString(), port);
        StreamBaseAdminClient client = new StreamBaseAdminClient(new StreamBaseURI("localhost", port));
        try {
            client.subscribe("locked");
            client.subscribe("unlocked");
            // Two LOCKs of key 1: the first passes to locked at once, and the second must wait
            // because key 1 is held.
            client.enqueueCSV("in1", "1", "1");
            assertTrue(client.dequeue(20000).getStreamName().endsWith("locked"));
            // No output within one second shows the second LOCK is still blocked.
            assertNull(client.dequeue(1000), "the second LOCK of key 1 does not wait");
            // UNLOCK of key 1 from the other region frees the key: unlocked 1 comes out, and the
            // waiting LOCK then passes to locked.
            client.enqueueCSV("in2", "1");
            List<String> got = new ArrayList<String>();
            while (got.size() < 2) {
                StreamBaseClient.DequeueResult r = client.dequeue(20000);
                assertNotNull(r, "missing output; got " + got);
                // Strips everything up to the last dot of the qualified stream name. Only each
                // result's first tuple is read; its text for a = 1 is "1".
                got.add(r.getStreamName().replaceAll(".*\\.", "") + " " + r.getTuples().get(0));
            }
            // The two regions run apart, so either tuple may arrive first, and containsAll ignores
            // the order.
            assertTrue(got.containsAll(List.of("locked 1", "unlocked 1")), got.toString());
            client.shutdown();
        } finally {
            client.close();
            sbd.join(30000);
        }
    }

    /** A Java operator's thread waits in shouldRun while the operator is suspended, and goes on when it is resumed. */
    @Test
    void operatorThreadGoesOnAfterResume() throws Exception {
        // Counts loop turns made on the operator's thread. It is atomic because the test thread
        // reads it.
        AtomicInteger ticks = new AtomicInteger();
        Operator op = new AsyncSend();
        // The loop keeps going while shouldRun says so. shouldRun is where the thread waits while
        // the operator is suspended, and an interrupt ends the runnable.
        op.registerRunnable(() -> {
            while (((Operator.OperatorThread) Thread.currentThread()).shouldRun()) {
                ticks.incrementAndGet();
                try {
                    // About 5 ms per turn, so some 20 turns in each 100 ms running window.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        op.resumeImpl(true);
        Thread.sleep(100);
        op.suspendImpl(true);
        // Gives a turn already past shouldRun time to finish its sleep and wait before the count
        // is taken.
        Thread.sleep(50);
        int suspended = ticks.get();
        Thread.sleep(100);
        // 100 ms more with no change shows the thread stayed waiting.
        assertEquals(suspended, ticks.get(), "ran while suspended");
        op.resumeImpl(true);
        Thread.sleep(100);
        // Stops the thread before the last check; turns counted after the resume stay counted.
        op.shutdownImpl();
        assertTrue(ticks.get() > suspended, "did not run after resume");
    }
}
