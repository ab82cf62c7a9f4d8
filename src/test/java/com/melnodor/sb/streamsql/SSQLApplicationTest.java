/*
 * Parses StreamSQL text into an App and checks the result statement family by statement family,
 * then serves the same kinds of text in an in-process sbd to check the tuples produced. Every text
 * is prefixed with INPUTS, which declares in1 and in2 with fields a, b and t, so each test can use
 * them, and error locations are shifted down by those two lines. The parse helpers build an
 * AppParseContext from a test typecheck environment, optionally with a module locator or JDBC data
 * sources. serve writes INPUTS plus the text to app.ssql, starts sbd on a free port, subscribes,
 * enqueues "stream:csv" lines in order and collects results through InProcessSbd.dequeue before
 * shutting down. The assertions compare either field counts of output schemas or the CSV form of
 * each stream's tuples.
 */
package com.melnodor.sb.streamsql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.sbd.InProcessSbd;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.StreamBaseAdminClient;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.expr.HOCONConfigInfo;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.FileModuleLocator;
import com.melnodor.sb.runtime.ModuleParseContext;
import com.melnodor.sb.runtime.RunnableText;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.typecheck.LockTypecheckInfo;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.TextLocation;

/** StreamSQL text through SSQLApplication.parse into an App, one statement family at a time. */
public class SSQLApplicationTest {

    private static final String INPUTS =
        "CREATE INPUT STREAM in1 (a int, b string, t timestamp);\n"
      + "CREATE INPUT STREAM in2 (a int, b string, t timestamp);\n";

    /**
     * Passes no module locator; tests that import or apply modules, or need data sources, build
     * their own context.
     */
    private static App parse(String text) throws StreamBaseException {
        return parse(text, new AppParseContext(null, TypecheckEnv.createTestTypecheckEnv()));
    }

    private static App parse(String text, AppParseContext ctxt) throws StreamBaseException {
        // Parses INPUTS plus text under the name test.ssql; any parse or typecheck failure
        // surfaces as StreamBaseException, which the error tests inspect.
        return SSQLApplication.parse(new RunnableText(INPUTS + text, "test.ssql"), ctxt,
                new ModuleParseContext(14), null);
    }

    /** The operator that APPLY JAVA names: one input, its schema passed on to one output. */
    public static class PassThrough extends Operator {
        private static final long serialVersionUID = 1L;
        private int factor;

        public int getFactor() { return factor; }

        public void setFactor(int factor) { this.factor = factor; }

        public PassThrough() {
            // Declares one input port and one output port.
            setPortHints(1, 1);
        }

        @Override
        public void typecheck() throws TypecheckException {
            // Fails typecheck unless exactly one input is connected.
            requireInputPortCount(1);
            // Output 0 takes the input's schema unchanged, so fromJava ends up with in2's three
            // fields.
            setOutputSchema(0, getInputSchema(0));
        }

        @Override
        public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
            // Each tuple is forwarded unchanged on output 0.
            sendOutput(0, tuple);
        }
    }

    private static int fields(App app, String stream) {
        // Checked first, so a missing stream fails with its name instead of a NullPointerException
        // on the next line.
        assertNotNull(app.getStream(stream), stream);
        return app.getStream(stream).getSchema().getFieldCount();
    }

    @Test
    public void streamsAndSelect() throws Exception {
        App app = parse("CREATE OUTPUT STREAM out1;\n"
                      + "CREATE OUTPUT STREAM out2;\n"
                      + "SELECT a, b AS c FROM in1 WHERE a > 0 INTO out1 WHERE a < 0 INTO out2;\n"
                      + "SELECT * FROM in2 => CREATE OUTPUT STREAM out3;\n");
        // out1 and out2 both get a plus b renamed c; out3 takes all three of in2's fields through
        // SELECT *.
        assertEquals(2, fields(app, "out1"));
        assertEquals(2, fields(app, "out2"));
        assertEquals(3, fields(app, "out3"));
        // in1 comes from INPUTS, which declares it as an explicit input stream.
        assertTrue(app.getStream("in1").isExplicitInputStream());
    }

    @Test
    public void windowsAndCombiningExpressions() throws Exception {
        App app = parse("CREATE STREAM joined AS SELECT l.a, r.b FROM in1 [SIZE 5 ADVANCE 1 TUPLES] AS l,"
                      + " in2 [SIZE 5 ADVANCE 1 TUPLES] AS r WHERE l.a = r.a;\n"
                      + "CREATE STREAM both AS UNION in1, in2;\n"
                      + "CREATE STREAM sorted AS BSORT in1 ON a 5 TUPLES;\n"
                      + "CREATE STREAM beat AS HEARTBEAT (SELECT * FROM in1) ON t EVERY 1;\n"
                      + "CREATE STREAM piped AS SELECT * FROM in1 => SELECT a, b WHERE a > 1;\n"
                      + "CREATE STREAM each AS SELECT a FROM in1 FOREACH [1, 2] AS e;\n");
        // Only l.a and r.b are selected from the two windowed sides.
        assertEquals(2, fields(app, "joined"));
        // The union keeps the shared three-field schema.
        assertEquals(3, fields(app, "both"));
        assertEquals(3, fields(app, "sorted"));
        assertNotNull(app.getStream("beat"));
        // The second stage of the pipe selects a and b only.
        assertEquals(2, fields(app, "piped"));
        // e is only iterated, not selected, so a is the single field.
        assertEquals(1, fields(app, "each"));
        // A join with a window on the left side only is refused with this exact message.
        assertEquals("Missing right window for join", assertThrows(StreamBaseException.class, () -> parse("CREATE STREAM j AS "
                + "SELECT l.a FROM in1 [SIZE 5 ADVANCE 1 TUPLES] AS l, in2 AS r WHERE l.a = r.a;\n")).getMessage());
    }

    @Test
    public void aggregatesAndMerge() throws Exception {
        App app = parse("CREATE STREAM agg AS SELECT b, count() AS n, max(a) AS m FROM in1 [SIZE 10 ADVANCE 10 TUPLES] GROUP BY b;\n"
                      + "CREATE STREAM merged AS MERGE in1, in2 USING a;\n");
        // b, n and m.
        assertEquals(3, fields(app, "agg"));
        // MERGE passes on the shared schema of its inputs.
        assertEquals(3, fields(app, "merged"));
    }

    @Test
    public void tablesAndTableStatements() throws Exception {
        App app = parse("CREATE MEMORY TABLE t1 (k int PRIMARY KEY, v string);\n"
                      + "INSERT INTO t1 SELECT a AS k, b AS v FROM in1 ON DUPLICATE KEY UPDATE v = _SB_intermediate.v;\n"
                      + "UPDATE t1 USING in2 SET v = in2.b WHERE k = a;\n"
                      + "TRUNCATE t1 USING in2;\n"
                      + "CREATE STREAM removed AS DELETE FROM t1 USING in1 WHERE t1.k = in1.a RETURNING t1.v;\n"
                      + "CREATE STREAM joined AS SELECT in2.a, t1.v FROM in2, t1 WHERE t1.k = in2.a;\n");
        assertNotNull(app.getTable("t1"));
        // RETURNING t1.v gives a single field.
        assertEquals(1, fields(app, "removed"));
        assertEquals(2, fields(app, "joined"));
        // a qualified key equality plans as a primary-key write, HASH and BTREE alike
        for (String idx : new String[] {"HASH", "BTREE"}) {
            // Each index kind is parsed with both the == and = forms of a qualified key equality.
            App upd = parse("CREATE MEMORY TABLE t2 (k int, v string, PRIMARY KEY(k) USING " + idx + ");\n"
                          + "UPDATE t2 USING in2 SET v = in2.b WHERE t2.k == in2.a;\n"
                          + "UPDATE t2 USING in1 SET v = 'x' WHERE t2.k = in1.a;\n");
            assertNotNull(upd.getTable("t2"), idx);
        }
    }

    @Test
    public void metronomeIntervalMustBePositive() throws Exception {
        // An interval of 1 is accepted, while 0 is refused below.
        App app = parse("CREATE METRONOME tick (ts, 1);\n");
        // A metronome's stream carries only the named timestamp field, ts.
        assertEquals(1, fields(app, "tick"));
        assertThrows(StreamBaseException.class, () -> parse("CREATE METRONOME zero (ts, 0);\n"));
    }

    @Test
    public void syntaxErrorHasItsLine() {
        StreamBaseException e = assertThrows(StreamBaseException.class,
                () -> parse("CREATE OUTPUT STREAM out1;\nSELECT FROM in1 INTO out1;\n"));
        // two lines of inputs come first, so the faulty SELECT is on line 4
        assertTrue(e.getLocation() instanceof TextLocation, String.valueOf(e.getLocation()));
        assertEquals(4, ((TextLocation) e.getLocation()).getLine());
        // a last statement without its ';' ends at the end of the file
        StreamBaseException eof = assertThrows(StreamBaseException.class, () -> parse("CREATE OUTPUT STREAM out1\n"));
        assertEquals(4, ((TextLocation) eof.getLocation()).getLine());
        assertEquals("unexpected end of file", eof.getMessage());
        // BSORT reaches the ';' where a count is expected; the accepted form earlier reads ON a 5
        // TUPLES.
        assertEquals("unexpected token: ;", assertThrows(StreamBaseException.class,
                () -> parse("CREATE OUTPUT STREAM out1 AS BSORT in1 ON a;\n")).getMessage());
        // A stray null literal after the WHERE expression is reported as the token it is.
        assertEquals("unexpected token: null", assertThrows(StreamBaseException.class,
                () -> parse("CREATE OUTPUT STREAM out1 AS SELECT a FROM in1 WHERE a > 1 null;\n")).getMessage());
        // a clause that a stream select has no place for is refused, not dropped
        StreamBaseException order = assertThrows(StreamBaseException.class,
                () -> parse("CREATE OUTPUT STREAM out1 AS SELECT * FROM in1 ORDER BY a LIMIT 1;\n"));
        // The first token that no stream select can take is reported, here ORDER.
        assertEquals("unexpected token: ORDER", order.getMessage());
        // HAVING is refused in a stream-table join, although variablesAndTableWritesRun accepts it
        // over a windowed aggregate.
        assertEquals("unexpected token: HAVING", assertThrows(StreamBaseException.class,
                () -> parse("CREATE MEMORY TABLE t1 (k int PRIMARY KEY, v string);\nCREATE OUTPUT STREAM out1 AS SELECT t1.v, "
                          + "count() AS n FROM in1, t1 WHERE t1.k = in1.a GROUP BY t1.v HAVING n > 1;\n")).getMessage());
        // OUTER JOIN between two windowed streams is refused, while the stream-table OUTER JOIN in
        // variablesAndTableWritesRun is accepted.
        assertEquals("unexpected token: OUTER", assertThrows(StreamBaseException.class,
                () -> parse("CREATE OUTPUT STREAM out1 AS SELECT l.a FROM in1 [SIZE 2 ADVANCE 1 TUPLES] AS l "
                          + "OUTER JOIN in2 [SIZE 2 ADVANCE 1 TUPLES] AS r WHERE l.a = r.a;\n")).getMessage());
    }

    @Test
    public void applyAndImport(@TempDir Path dir) throws Exception {
        // The module declares the schema pair and its own input min and output mout, which the
        // main text imports from and binds to.
        Files.writeString(dir.resolve("inner.ssql"),
                "CREATE SCHEMA pair (a int, b string);\n"
              + "CREATE INPUT STREAM min (a int, b string, t timestamp);\n"
              + "CREATE OUTPUT STREAM mout AS SELECT a, b FROM min;\n");
        // The locator searches dir, so the name inner in IMPORT and APPLY MODULE finds inner.ssql
        // there.
        AppParseContext ctxt = new AppParseContext(new FileModuleLocator(dir.toFile()), TypecheckEnv.createTestTypecheckEnv());
        App app = parse("IMPORT pair FROM inner;\n"
                      + "CREATE OUTPUT STREAM fromModule pair;\n"
                      + "APPLY MODULE inner FROM min = in1 INTO mout = fromModule;\n"
                      + "CREATE OUTPUT STREAM fromJava;\n"
                      + "APPLY JAVA \"" + PassThrough.class.getName() + "\" FROM in2 INTO fromJava;\n", ctxt);
        // fromModule is declared with the imported two-field schema pair.
        assertEquals(2, fields(app, "fromModule"));
        // The single APPLY MODULE yields one module reference.
        assertEquals(1, app.moduleReferences().size());
        // PassThrough copies in2's three fields.
        assertEquals(3, fields(app, "fromJava"));
        // A module that the locator cannot find is refused.
        assertThrows(StreamBaseException.class, () -> parse("APPLY MODULE missing FROM min = in1;\n", ctxt));

        // APPLY JDBC only against the database CI starts
        String url = System.getenv("SB_TEST_JDBC_URL");
        // Without a database URL the JDBC half is skipped, and the test passes on the module and
        // Java checks alone.
        if (url == null || url.isEmpty()) {
            return;
        }
        // The data source's settings, stored below under the name pg.
        Map<String, Object> ds = new HashMap<>();
        ds.put("serverURL", url);
        ds.put("driverClassName", "org.postgresql.Driver");
        // String.valueOf turns an unset variable into the text "null", so the map never holds a
        // null value.
        ds.put("userName", String.valueOf(System.getenv("SB_TEST_JDBC_USER")));
        ds.put("password", String.valueOf(System.getenv("SB_TEST_JDBC_PASSWORD")));
        // Nests the source as configuration.JDBCDataSourceGroup.jdbcDataSources.pg.
        Config conf = ConfigFactory.parseMap(Map.of("configuration",
                Map.of("JDBCDataSourceGroup", Map.of("jdbcDataSources", Map.of("pg", ds)))));
        TypecheckEnv env = TypecheckEnv.createTestTypecheckEnv();
        // Registers the sources in this environment, so parse can resolve pg by name.
        env.addDataSources(new HOCONConfigInfo(null, null, null, List.of(conf), null));
        // {a} in the query takes the input tuple's field a.
        App jdbc = parse("CREATE OUTPUT STREAM fromDb;\n"
                       + "APPLY JDBC pg \"SELECT CAST({a} AS INTEGER) AS n, 'x' AS s\" FROM in1 INTO fromDb;\n",
                new AppParseContext(null, env));
        // without a SELECT list: the result set's two fields and the input's three
        assertEquals(5, fields(jdbc, "fromDb"));
        // The result set's column n is among the output fields.
        assertNotNull(jdbc.getStream("fromDb").getSchema().getField("n"));
    }

    /**
     * Serves INPUTS + text as app.ssql in sbd in process, subscribes to the streams of want,
     * enqueues each "stream:csv" line in order, and returns the tuples each stream got once it
     * has at least as many as want asks for.
     */
    private static Map<String, List<String>> serve(Path dir, String text, Map<String, Integer> want,
            String... enqueues) throws Exception {
        // Serves with the empty server configuration.
        return serve(SBDConf.EMPTY_CONF, dir, text, want, enqueues);
    }

    private static Map<String, List<String>> serve(SBDConf conf, Path dir, String text, Map<String, Integer> want,
            String... enqueues) throws Exception {
        // Written as app.ssql in the temp directory, with INPUTS prefixed like the parse helpers.
        File app = dir.resolve("app.ssql").toFile();
        Files.writeString(app.toPath(), INPUTS + text);
        int port = Util.freePort();
        Thread sbd = InProcessSbd.start(conf, app.getAbsolutePath(), port);
        StreamBaseAdminClient client = new StreamBaseAdminClient(new StreamBaseURI("localhost", port));
        try {
            // Every stream in want is subscribed before the first enqueue, so no output produced
            // by an enqueue can be missed.
            for (String stream : want.keySet()) {
                client.subscribe(stream);
            }
            for (String e : enqueues) {
                // Splits at the first colon only, so "in1:1,x,2100-01-01 00:00:00.000" goes to in1
                // with the timestamp's colons kept in the CSV.
                int colon = e.indexOf(':');
                client.enqueueCSV(e.substring(0, colon), e.substring(colon + 1));
            }
            // Waits until each stream has at least its count from want, then returns each stream's
            // tuples as CSV strings.
            Map<String, List<String>> got = InProcessSbd.dequeue(client, want);
            // Shut down only after the results are in; the finally block closes the client and
            // joins the server either way.
            client.shutdown();
            return got;
        } finally {
            client.close();
            sbd.join(30000);
        }
    }

    /** GATHER, MERGE, LOCK/UNLOCK, HEARTBEAT and a METRONOME running in sbd. */
    @Test
    public void combiningStatementsRun(@TempDir Path dir) throws Exception {
        // In enqueue order, GATHER's key 1 completes on the third line (in2:1,z) and key 2 on the
        // fourth (in1:2,w); MERGE receives 1, 3, 2, 4, 5 across in3 and in4; the timestamps
        // 00:00:00.000 and 00:00:02.500 drive the heartbeat.
        Map<String, List<String>> got = serve(dir,
                "CREATE INPUT STREAM in3 (a int);\n"
              + "CREATE INPUT STREAM in4 (a int);\n"
              + "CREATE OUTPUT STREAM gathered AS GATHER in1.a AS k, in1.b AS b1, in2.b AS b2 FROM in1, in2 USING a;\n"
              + "CREATE OUTPUT STREAM merged AS MERGE in3, in4 USING a;\n"
              + "CREATE LOCKSET ls (k int);\n"
              + "CREATE OUTPUT STREAM locked AS LOCK ls FROM in1 ON a;\n"
              + "CREATE OUTPUT STREAM unlocked AS UNLOCK ls FROM in2 ON a;\n"
              + "CREATE OUTPUT STREAM beat AS HEARTBEAT (SELECT a, t FROM in1) ON t EVERY 1;\n"
              + "CREATE METRONOME tick (ts, 1);\n"
              + "CREATE OUTPUT STREAM ticks AS SELECT ts FROM tick;\n",
                Map.of("gathered", 2, "merged", 4, "locked", 2, "unlocked", 2, "beat", 5, "ticks", 1),
                "in1:1,x,2100-01-01 00:00:00.000", "in2:2,y,", "in2:1,z,", "in1:2,w,2100-01-01 00:00:02.500",
                "in3:1", "in3:3", "in4:2", "in4:4", "in3:5");
        // a key's tuple goes out once every input has sent one
        assertEquals(List.of("1,x,z", "2,w,y"), got.get("gathered"));
        // in key order; 5 waits for in4 to pass it
        assertEquals(List.of("1", "2", "3", "4"), got.get("merged"));
        // Only the count is checked for locked.
        assertEquals(2, got.get("locked").size());
        // UNLOCK passes on in2's tuples in arrival order; their empty t fields read as null.
        assertEquals(List.of("2,y,null", "1,z,null"), got.get("unlocked"));
        // heartbeats (nulls but the time) on the seconds of the data's clock, between the tuples
        assertEquals(List.of("null,2100-01-01 00:00:00.000+0000", "1,2100-01-01 00:00:00.000+0000",
                "null,2100-01-01 00:00:01.000+0000", "null,2100-01-01 00:00:02.000+0000",
                "2,2100-01-01 00:00:02.500+0000"), got.get("beat"));
    }

    /** A key's lock belongs to the key: an UNLOCK on another connection's thread frees it for the next LOCK. */
    @Test
    public void unlockOnAnotherThreadFreesTheKey() throws Exception {
        // The lock table shared by both threads, keyed by the lock key.
        ConcurrentMap<Object, Object> locks = new ConcurrentHashMap<Object, Object>();
        // Thread a acquires key 1 and ends without releasing it.
        Thread a = new Thread(() -> LockTypecheckInfo.acquire(locks, List.of(1)));
        a.start();
        a.join();
        // The main thread releases the key that a took.
        LockTypecheckInfo.release(locks, List.of(1));
        // If the key were still held, acquire would wait and the five-second preemptive timeout
        // would fail the test.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> LockTypecheckInfo.acquire(locks, List.of(1)));
    }

    /** Pattern with a WHERE, a tuple join over windows, FOREACH, a time window and CREATE WINDOW running in sbd. */
    @Test
    public void selectsRun(@TempDir Path dir) throws Exception {
        // in1 gets 1 and 3, in2 gets 2, 1 and 3 in that order, interleaved as listed; each
        // expected list below follows from that order.
        Map<String, List<String>> got = serve(dir,
                "CREATE OUTPUT STREAM matched AS SELECT x.a AS xa, y.b AS yb FROM PATTERN in1 AS x THEN in2 AS y"
              + " WITHIN 10 TIME WHERE x.a = y.a;\n"
              + "CREATE OUTPUT STREAM joined AS SELECT l.a, l.b AS lb, r.b AS rb FROM in1 [SIZE 5 ADVANCE 1 TUPLES] AS l,"
              + " in2 [SIZE 5 ADVANCE 1 TUPLES] AS r WHERE l.a = r.a;\n"
              + "CREATE OUTPUT STREAM each AS SELECT a, e FROM in1 FOREACH [a, a * 10] AS e;\n"
              + "CREATE OUTPUT STREAM perSecond AS SELECT count() AS n FROM in1 [SIZE 1 ADVANCE 1 TIME];\n"
              + "CREATE WINDOW two (SIZE 2 ADVANCE 1 TUPLES);\n"
              + "CREATE WINDOW sec (SIZE 1 ADVANCE 1 TIME);\n"
              + "CREATE OUTPUT STREAM pairs AS SELECT sum(a) AS s FROM in2 [two];\n"
              + "CREATE OUTPUT STREAM pairs1 AS SELECT sum(a) AS s FROM in1 [two];\n"
              + "CREATE OUTPUT STREAM perSec2 AS SELECT count() AS n, max(a) AS m FROM in2 [sec];\n",
                Map.of("matched", 2, "joined", 2, "each", 4, "perSecond", 1, "pairs", 2, "pairs1", 1, "perSec2", 1),
                "in1:1,a,", "in2:2,b,", "in2:1,c,", "in1:3,d,", "in2:3,e,");
        // x=1 pairs with the later in2 1 (c), skipping 2; x=3 pairs with in2 3 (e).
        assertEquals(List.of("1,c", "3,e"), got.get("matched"));
        // Each in1 tuple joins the in2 tuple with the same a inside the five-tuple windows.
        assertEquals(List.of("1,a,c", "3,d,e"), got.get("joined"));
        // Each in1 tuple is repeated for a and a * 10: 1 gives 1 and 10, 3 gives 3 and 30.
        assertEquals(List.of("1,1", "1,10", "3,3", "3,30"), got.get("each"));
        // a time window closes on the clock; its second may have held one or both in1 tuples
        assertTrue(List.of("1", "2").contains(got.get("perSecond").get(0)), got.toString());
        // named windows: each SELECT keeps its own state of the shared CREATE WINDOW
        assertEquals(List.of("3", "4"), got.get("pairs"));
        // in1 is 1, 3, so its own use of two completes once: 1+3 = 4.
        assertEquals(List.of("4"), got.get("pairs1"));
        // in2's 2, 1, 3 may fall in one second or be split: count,max is 1,2 for the first only,
        // 2,2 for the first two, 3,3 for all three.
        assertTrue(List.of("1,2", "2,2", "3,3").contains(got.get("perSec2").get(0)), got.toString());
    }

    /** Parameters, constants, DECLARE ... UPDATE FROM, an index, REPLACE, TRUNCATE, HAVING and a materialized window running in sbd. */
    @Test
    public void variablesAndTableWritesRun(@TempDir Path dir) throws Exception {
        // Enqueues run in order: in1 1,x; in2 5,y; in1 1,z (replacing row 1); reads 1; in1 2,w;
        // clear 0 (emptying t); reads 1.
        Map<String, List<String>> got = serve(dir,
                "CREATE PARAMETERS (p1 DEFAULT 10);\n"
              + "CREATE CONSTANT c1 = 100;\n"
              + "DECLARE last int DEFAULT 7 UPDATE FROM (SELECT a FROM in2);\n"
              + "DECLARE total long DEFAULT 0 UPDATE FROM (SELECT total + a FROM in2);\n"
              + "CREATE OUTPUT STREAM vals AS SELECT a + c1 + ${p1} AS z, last AS l, total / 2.0 AS h FROM in1;\n"
              + "CREATE INPUT STREAM reads (k int);\n"
              + "CREATE INPUT STREAM clear (x int);\n"
              + "CREATE MEMORY TABLE t (k int PRIMARY KEY, v string);\n"
              + "CREATE INDEX tv ON t (v);\n"
              + "REPLACE INTO t SELECT a AS k, b AS v FROM in1;\n"
              + "CREATE OUTPUT STREAM hav AS SELECT a, count() AS n FROM in1 [SIZE 1 ADVANCE 1 TUPLES] GROUP BY a HAVING a > 1;\n"
              + "TRUNCATE t USING clear;\n"
              + "CREATE OUTPUT STREAM got AS SELECT reads.k, t.v FROM reads OUTER JOIN t WHERE t.k = reads.k;\n"
              + "CREATE MATERIALIZED WINDOW mw AS in1 [SIZE 2 ADVANCE 1 TUPLES];\n"
              + "CREATE OUTPUT STREAM recent AS SELECT clear.x, mw.b FROM clear, mw;\n",
                Map.of("vals", 3, "got", 2, "recent", 2, "hav", 1),
                "in1:1,x,", "in2:5,y,", "in1:1,z,", "reads:1", "in1:2,w,", "clear:0", "reads:1");
        // a variable has its declared type, its default coerced to it
        assertEquals(List.of("111,7,0.0", "111,5,2.5", "112,5,2.5"), got.get("vals"));
        // The first read finds row 1 replaced by z; after TRUNCATE the outer join still emits
        // reads.k, with v null.
        assertEquals(List.of("1,z", "1,null"), got.get("got"));
        // the materialized window holds the last two in1 tuples
        assertEquals(List.of("0,z", "0,w"), got.get("recent"));
        // the groups of a = 1 fail the HAVING
        assertEquals(List.of("2,1"), got.get("hav"));
        // UPDATE FROM on a variable that was never declared is refused with its name.
        assertEquals("Unknown variable nosuch", assertThrows(StreamBaseException.class,
                () -> parse("UPDATE nosuch FROM (SELECT a FROM in1);\n")).getMessage());
    }

    /**
     * UPDATE's SET reads the table's row as it was and RETURNING the row written (t); a keyed UPDATE
     * changes the row only where the rest of its WHERE holds too (u).
     */
    @Test
    public void updateReadsTheOldRowAndKeepsTheRestOfItsCondition(@TempDir Path dir) throws Exception {
        // t and u both start with rows 1:x and 2:y, then in2 delivers 1,y, 1,z and 2,z in order.
        Map<String, List<String>> got = serve(dir,
                "CREATE MEMORY TABLE t (k int PRIMARY KEY, v string);\n"
              + "INSERT INTO t SELECT a AS k, b AS v FROM in1;\n"
              + "CREATE OUTPUT STREAM upd AS UPDATE t USING in2 SET v = t.v + in2.b WHERE t.k == in2.a RETURNING t.v;\n"
              + "CREATE MEMORY TABLE u (k int PRIMARY KEY, v string);\n"
              + "INSERT INTO u SELECT a AS k, b AS v FROM in1;\n"
              + "CREATE OUTPUT STREAM kept AS UPDATE u USING in2 SET v = in2.b WHERE u.k == in2.a AND u.v != 'x' RETURNING u.k, u.v;\n",
                Map.of("upd", 3, "kept", 1), "in1:1,x,", "in1:2,y,", "in2:1,y,", "in2:1,z,", "in2:2,z,");
        // Row 1 becomes x+y = xy, then xy+z = xyz; row 2 becomes y+z = yz, and each RETURNING
        // gives the value written.
        assertEquals(List.of("xy", "xyz", "yz"), got.get("upd"));
        // Row 1 holds 'x', so both in2 tuples with a = 1 fail u.v != 'x'; row 2 holds y and is set
        // to z.
        assertEquals(List.of("2,z"), got.get("kept"));
    }

    /** APPLY JDBC running in sbd against the database CI starts, named in the server's configuration. */
    @Test
    public void applyJdbcRuns(@TempDir Path dir) throws Exception {
        // Skipped without a database URL, as in applyAndImport.
        String url = System.getenv("SB_TEST_JDBC_URL");
        if (url == null || url.isEmpty()) {
            return;
        }
        // Here the source is named pg in the server's XML configuration instead of a typecheck
        // environment.
        SBDConf conf = new SBDConf("<streambase-configuration><data-sources><data-source name=\"pg\" type=\"jdbc\">"
                + "<uri value=\"" + url + "\"/><driver value=\"org.postgresql.Driver\"/>"
                + "<param name=\"user\" value=\"" + System.getenv("SB_TEST_JDBC_USER") + "\"/>"
                + "<param name=\"password\" value=\"" + String.valueOf(System.getenv("SB_TEST_JDBC_PASSWORD")) + "\"/>"
                + "</data-source></data-sources></streambase-configuration>");
        // Inputs 1 and 4 give n = 2 and 8, followed by a, b and t, with the empty t as null.
        Map<String, List<String>> got = serve(conf, dir,
                "CREATE OUTPUT STREAM fromDb;\n"
              + "APPLY JDBC pg \"SELECT CAST({a} AS INTEGER) * 2 AS n\" FROM in1 INTO fromDb;\n",
                Map.of("fromDb", 2), "in1:1,x,", "in1:4,y,");
        // without a SELECT list: the result set's field, then the input's
        assertEquals(List.of("2,1,x,null", "8,4,y,null"), got.get("fromDb"));
    }
}
