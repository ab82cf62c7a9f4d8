/*
 * Runs sbd inside the test JVM, or in a child JVM for the command-line test, and drives it through
 * the client library on a port chosen just before start. Each test starts the server, connects an
 * admin client to localhost on that port, and exercises enqueue, subscribe, dequeue and admin
 * commands. A finally block then sends shutdown, closes the client and joins the server thread for
 * up to 30 seconds, so a later test never meets a still-running server. The first two tests serve
 * the example app, while the others write their own StreamSQL into a JUnit temp directory. The run
 * helper starts a main class in a separate JVM on this test's class path and sends its output to
 * out.txt and err.txt.
 */
package com.melnodor.sb.sbd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.StreamBaseAdminClient;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * sbd started in the test's JVM as SBD.mainImpl starts it, serving the README's example app
 * (In -> map Twice adds qty2 = qty*2 -> filter Big keeps qty > 100 -> Out), driven through the
 * client library.
 */
public class SbdIntegrationTest {

    /**
     * Relative to the working directory; it is made absolute before being handed to the server,
     * and the type-error case reads its text and edits one expression.
     */
    private static final String APP = "examples/mapfilter.sbapp";

    @Test
    void servesTheExampleAppAndRefusesWrongInput() throws Exception {
        // The same port is passed to the server and to every client below, so it must be chosen
        // before the server starts.
        int port = Util.freePort();
        // start returns the server's thread; the finally block joins it after SHUTDOWN, and the
        // last assertion checks that it has ended.
        Thread sbd = InProcessSbd.start(SBDConf.EMPTY_CONF, new File(APP).getAbsolutePath(), port);

        StreamBaseAdminClient client = new StreamBaseAdminClient(new StreamBaseURI("localhost", port));
        try {
            // (a) STATUS and LIST_ENTITIES
            assertTrue(client.status().length > 0);
            // The example app must list both its input In and its output Out among the returned
            // names.
            List<String> streams = Arrays.asList(client.listEntities("stream", 0));
            assertTrue(streams.contains("In") && streams.contains("Out"), streams.toString());

            // (b) mapped tuples that pass the filter come out on Out, the others don't; binary X-SB
            // enqueue, then XML-RPC ENQUEUE
            client.subscribe("Out");
            // a filtered subscription: only Out's tuples with qty > 140, under the name BigOut
            StreamBaseClient big = new StreamBaseClient(new StreamBaseURI("localhost", port));
            // Tuples for this subscription come back under the name BigOut, and only those with
            // qty > 140 are delivered: of 150 and 101, only 150 gets through.
            big.subscribe("Out", "BigOut", "qty > 140");
            // Tuples are built from In's schema as the server reports it, so the field names and
            // types match what the app declares.
            Schema in = client.getStreamProperties("In").getSchema();
            // Binary enqueue: 50 fails Big (50 <= 100) and is dropped, while 150 reaches Out with
            // qty2 = 300.
            for (int q : new int[] { 50, 150 }) {
                Tuple t = in.createTuple();
                t.setString("symbol", "S" + q);
                t.setInt("qty", q);
                client.enqueue("In", t);
            }
            // CSV enqueue over XML-RPC: 101 passes with qty2 = 202, and 100 fails because qty >
            // 100 is strict.
            client.enqueueCSV("In", "S101,101", "S100,100");
            List<String> got = new ArrayList<String>();
            // One dequeue can return one tuple or several, so it loops until two are collected;
            // each wait lasts up to 20 seconds and returns null when nothing came.
            while (got.size() < 2) {
                StreamBaseClient.DequeueResult r = client.dequeue(20000);
                assertTrue(r != null, "no tuples on Out; got " + got);
                // The delivered name may carry a container prefix such as default., so everything
                // through the last dot is removed before comparing.
                assertEquals("Out", r.getStreamName().replaceFirst("^.*\\.", ""));
                for (Tuple t : r.getTuples()) {
                    got.add(t.getString("symbol") + "=" + t.getInt("qty2"));
                }
            }
            // the binary and the XML-RPC enqueues travel apart, so their order may differ
            got.sort(null);
            // After sorting, S101=202 comes before S150=300 as strings, whichever enqueue arrived
            // first.
            assertEquals(Arrays.asList("S101=202", "S150=300"), got);
            // A null after a short 500 ms wait shows that neither S50 nor S100 reached Out.
            assertEquals(null, client.dequeue(500), "a tuple with qty <= 100 passed the filter");
            StreamBaseClient.DequeueResult filtered = big.dequeue(20000);
            assertEquals("default.BigOut", filtered.getStreamName());
            // A tuple's toString joins its fields with commas in schema order: symbol, qty, qty2.
            assertEquals("S150,150,300", filtered.getTuples().get(0).toString());
            assertEquals(1, filtered.getTupleCount());
            assertEquals(null, big.dequeue(500), "the predicate let S101 through");
            big.close();

            // (c) an enqueue to a stream that doesn't exist is refused
            Tuple t = in.createTuple();
            t.setString("symbol", "X");
            t.setInt("qty", 1);
            // An unknown stream is refused on the binary path.
            assertThrows(StreamBaseException.class, () -> client.enqueue("NoSuchStream", t));
            // It is refused on the CSV path as well.
            assertThrows(StreamBaseException.class, () -> client.enqueueCSV("NoSuchStream", "X,1"));

            // (d) an app with a type error is refused with its message and location
            String bad = new String(Files.readAllBytes(new File(APP).toPath()), StandardCharsets.UTF_8)
                .replace("qty * 2", "qty * 'two'");
            // ADD_CONTAINER with the edited app must fail typecheck, and its message must carry
            // both the line and the quoted operator.
            StreamBaseException e = assertThrows(StreamBaseException.class,
                () -> client.invoke(XmlRpcCommands.ADD_CONTAINER.getDescription(), "bad",
                    bad.getBytes(StandardCharsets.UTF_8)));
            // the include of qty2 is on line 18 of the app
            assertTrue(e.getMessage().contains("line 18") && e.getMessage().contains("\"*\""), e.getMessage());
        } finally {
            // shutdown asks the server to stop and close releases this client; the 30-second join
            // bounds the wait, so a server that hangs fails the test instead of blocking it.
            client.shutdown();
            client.close();
            sbd.join(30000);
        }
        // Checked after the finally block, once the join has had its chance to see the thread end.
        assertTrue(!sbd.isAlive(), "SHUTDOWN did not stop sbd");
    }

    /**
     * With tracing generated (streambase.codegen.trace-tuples), MODIFY_CONTAINER trace writes each
     * tuple written to a stream to the trace file: ms since epoch, tuple id, stream, tuple.
     */
    @Test
    void traceWritesTheTuplesOfEachStream(@TempDir Path dir) throws Exception {
        // Set before the server starts, because tracing must be generated into the app's code; it
        // is cleared in the finally block so that later tests in this JVM start without it.
        System.setProperty("streambase.codegen.trace-tuples", "TRUE");
        int port = Util.freePort();
        Thread sbd = InProcessSbd.start(SBDConf.EMPTY_CONF, new File(APP).getAbsolutePath(), port);
        StreamBaseAdminClient client = new StreamBaseAdminClient(new StreamBaseURI("localhost", port));
        try {
            // Turns tracing on for container default, writing to dir/t followed by the container
            // name and .sbtrace (tdefault.sbtrace), unbuffered so lines can be read while the
            // server runs.
            client.invoke(XmlRpcCommands.MODIFY_CONTAINER.getDescription(), "default", "trace",
                "--traceFileBase=" + dir.resolve("t"), "--traceBuffered=false", "true");
            // container b's input stream In2 is fed by default.Out through a container connection
            client.invoke(XmlRpcCommands.ADD_CONTAINER.getDescription(), "b", ("<application version=\"11.0.0\"><stream "
                + "name=\"In2\"><schema><field name=\"symbol\" type=\"string\"/><field name=\"qty\" type=\"int\"/><field "
                + "name=\"qty2\" type=\"int\"/></schema></stream></application>").getBytes(StandardCharsets.UTF_8),
                "b.In2=default.Out");
            // The same for container b, whose trace file becomes tb.sbtrace.
            client.invoke(XmlRpcCommands.MODIFY_CONTAINER.getDescription(), "b", "trace",
                "--traceFileBase=" + dir.resolve("t"), "--traceBuffered=false", "true");
            Path trace = dir.resolve("tdefault.sbtrace");
            Path traceB = dir.resolve("tb.sbtrace");
            // the region turns tracing on on its own thread
            for (long end = System.currentTimeMillis() + 20000; !Files.exists(trace) || !Files.exists(traceB);
                    Thread.sleep(50)) {
                // Polls every 50 ms for both files and fails after 20 seconds.
                assertTrue(System.currentTimeMillis() < end, "no trace file");
            }
            client.subscribe("Out");
            client.enqueueCSV("In", "A,150");
            // Waiting for the tuple on Out gives the default container time to write its trace
            // lines before the file is read.
            assertTrue(client.dequeue(20000) != null, "no tuple on Out");
            List<String> lines = Files.readAllLines(trace);
            // The first line is not checked; the other three follow tuple id 1 from In through
            // Doubled to Out, each with a leading millisecond timestamp.
            assertEquals(4, lines.size(), lines.toString());
            assertTrue(lines.get(1).matches("\\d+,1,In,A,150"), lines.get(1));
            assertTrue(lines.get(2).matches("\\d+,1,Doubled,A,150,300"), lines.get(2));
            assertTrue(lines.get(3).matches("\\d+,1,Out,A,150,300"), lines.get(3));
            // b's copy arrives over the container connection and is written to its own file, so
            // that file is polled until it has two lines.
            for (long end = System.currentTimeMillis() + 20000; Files.readAllLines(traceB).size() < 2; Thread.sleep(50)) {
                assertTrue(System.currentTimeMillis() < end, "the tuple from the connection is not in b's trace");
            }
            lines = Files.readAllLines(traceB);
            assertEquals(2, lines.size(), lines.toString());
            // The connection carries all three of Out's fields into In2.
            assertTrue(lines.get(1).matches("\\d+,1,In2,A,150,300"), lines.get(1));
        } finally {
            System.clearProperty("streambase.codegen.trace-tuples");
            client.shutdown();
            client.close();
            sbd.join(30000);
        }
    }

    /**
     * A metronome of a server started on the wall clock follows the controlled clock that
     * FAST_FORWARD_TIME switches the server to: two periods forward give two ticks at once, and
     * the frozen clock no more.
     */
    @Test
    void metronomeFollowsTheClockFastForwardTimeSwitchesTo(@TempDir Path dir) throws Exception {
        // Tick emits a ts tuple every 60 seconds, and Ticks passes it to a subscribable output.
        Files.writeString(dir.resolve("m.ssql"), "CREATE METRONOME Tick (ts, 60);\n"
            + "CREATE OUTPUT STREAM Ticks AS SELECT ts FROM Tick;\n");
        int port = Util.freePort();
        Thread sbd = InProcessSbd.start(SBDConf.EMPTY_CONF, dir.resolve("m.ssql").toString(), port);
        StreamBaseAdminClient client = new StreamBaseAdminClient(new StreamBaseURI("localhost", port));
        try {
            client.subscribe("Ticks");
            // 120000 ms is exactly two 60-second periods, so two ticks are due at once.
            client.invoke(XmlRpcCommands.FAST_FORWARD_TIME.getDescription(), "120000");
            int ticks = 0;
            // Adds up tuples across dequeues until two are counted or a 10-second wait returns
            // null.
            for (StreamBaseClient.DequeueResult r; ticks < 2 && (r = client.dequeue(10000)) != null; ) {
                ticks += r.getTupleCount();
            }
            assertEquals(2, ticks, "ticks after two periods of controlled time");
            // After the jump the controlled clock does not move, so a further second of waiting
            // must bring nothing.
            assertEquals(null, client.dequeue(1000), "a tick came while the controlled clock stood still");
        } finally {
            client.shutdown();
            client.close();
            sbd.join(30000);
        }
    }

    /** Runs a program's main in a JVM of its own (it ends with System.exit), with its output in dir. */
    public static Process run(Class<?> main, Path dir, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        // Starts from this JVM's class path.
        String cp = System.getProperty("java.class.path");
        // When SBD's loader is a URLClassLoader, its URLs are appended as well, since
        // java.class.path may not list them.
        if (SBD.class.getClassLoader() instanceof URLClassLoader) {
            for (URL u : ((URLClassLoader) SBD.class.getClassLoader()).getURLs()) {
                cp += File.pathSeparator + new File(u.toURI()).getPath();
            }
        }
        // Uses the java binary under java.home, so the child runs on the same JDK as the test.
        cmd.addAll(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", cp,
            main.getName()));
        cmd.addAll(Arrays.asList(args));
        // The working directory is dir, so relative file arguments resolve there; out.txt and
        // err.txt are overwritten on each run.
        return new ProcessBuilder(cmd).directory(dir.toFile()).redirectOutput(dir.resolve("out.txt").toFile())
            .redirectError(dir.resolve("err.txt").toFile()).start();
    }

    /**
     * sbd's command line: -e prints one result per expression, -s the skeleton configuration; then an app is
     * served with -p, -f (an operator parameter the app reads), -D, --pidfile and --suspend.
     */
    @Test
    void commandLineEvaluatesPrintsTheSkeletonAndServesWithItsOptions(@TempDir Path dir) throws Exception {
        // Each -e prints one line with the result's type in parentheses; the strftime result is
        // compared with the year that the test itself computes.
        Process p = run(SBD.class, dir, "-e", "1+2", "-e", "strftime('%Y', now())");
        assertEquals(0, p.waitFor());
        assertEquals(Arrays.asList("(int) 3", "(string) " + java.time.Year.now()),
            Files.readAllLines(dir.resolve("out.txt")));
        // -s overwrites out.txt with the skeleton, which must contain the configuration root
        // element.
        assertEquals(0, run(SBD.class, dir, "-s").waitFor());
        assertTrue(Files.readString(dir.resolve("out.txt")).contains("<streambase-configuration"));

        // ${MULT} takes the value 3 from app.sbconf's operator parameter, so an input of 5 yields
        // q = 15.
        Files.writeString(dir.resolve("app.ssql"),
            "CREATE INPUT STREAM In (qty int);\nCREATE OUTPUT STREAM Out AS SELECT qty * ${MULT} AS q FROM In;\n");
        Files.writeString(dir.resolve("app.sbconf"), "<streambase-configuration><operator-parameters>"
            + "<operator-parameter name='MULT' value='3'/></operator-parameters></streambase-configuration>");
        Files.createDirectory(dir.resolve("data"));
        int port = Util.freePort();
        // app.sbconf, data, sbd.pid and app.ssql are all relative and resolve in dir because run
        // sets the working directory there.
        p = run(SBD.class, dir, "-p", String.valueOf(port), "-f", "app.sbconf", "-D", "data", "--pidfile", "sbd.pid", "--suspend",
            "app.ssql");
        StreamBaseAdminClient client = null;
        try {
            // Retries every 200 ms for up to 60 seconds; until the server listens, status throws
            // StreamBaseException and the client is reset to null, and the loop fails at once if
            // the process has already exited.
            for (long end = System.currentTimeMillis() + 60000; client == null; Thread.sleep(200)) {
                assertTrue(p.isAlive() && System.currentTimeMillis() < end, "sbd did not listen");
                try {
                    client = new StreamBaseAdminClient(new StreamBaseURI("localhost", port));
                    client.status();
                } catch (StreamBaseException e) {
                    client = null;
                }
            }
            // The pid file must hold exactly the child's pid.
            assertEquals(String.valueOf(p.pid()), Files.readString(dir.resolve("sbd.pid")).trim());
            // Canonical paths are compared, so a relative data argument and the absolute path that
            // the server reports still match.
            assertEquals(dir.resolve("data").toFile().getCanonicalPath(),
                new File(client.internalCommand("getDataDir")[0]).getCanonicalPath());
            // --suspend adds the app without starting it
            assertTrue(client.describe("default").contains("state=\"INITIALIZED\""), client.describe("default"));
            // The container added under --suspend starts only here.
            client.resume("default");
            client.subscribe("Out");
            client.enqueueCSV("In", "5");
            assertEquals("15", client.dequeue(20000).getTuples().get(0).toString());
            client.shutdown();
            // SHUTDOWN must make the child exit with status 0.
            assertEquals(0, p.waitFor());
        } finally {
            // Kills the child if a failure left it running; it makes no difference once the child
            // has exited.
            p.destroy();
        }
    }
}
