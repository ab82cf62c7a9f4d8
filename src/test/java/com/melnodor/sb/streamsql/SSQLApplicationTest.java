package com.melnodor.sb.streamsql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.expr.HOCONConfigInfo;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.FileModuleLocator;
import com.melnodor.sb.runtime.ModuleParseContext;
import com.melnodor.sb.runtime.RunnableText;
import com.melnodor.sb.util.TextLocation;

/** StreamSQL text through SSQLApplication.parse into an App, one statement family at a time. */
public class SSQLApplicationTest {

    private static final String INPUTS =
        "CREATE INPUT STREAM in1 (a int, b string, t timestamp);\n"
      + "CREATE INPUT STREAM in2 (a int, b string, t timestamp);\n";

    private static App parse(String text) throws StreamBaseException {
        return parse(text, new AppParseContext(null, TypecheckEnv.createTestTypecheckEnv()));
    }

    private static App parse(String text, AppParseContext ctxt) throws StreamBaseException {
        return SSQLApplication.parse(new RunnableText(INPUTS + text, "test.ssql"), ctxt,
                new ModuleParseContext(14), null);
    }

    /** The operator that APPLY JAVA names: one input, its schema passed on to one output. */
    public static class PassThrough extends Operator {
        private static final long serialVersionUID = 1L;

        public PassThrough() {
            setPortHints(1, 1);
        }

        @Override
        public void typecheck() throws TypecheckException {
            requireInputPortCount(1);
            setOutputSchema(0, getInputSchema(0));
        }

        @Override
        public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
            sendOutput(0, tuple);
        }
    }

    private static int fields(App app, String stream) {
        assertNotNull(app.getStream(stream), stream);
        return app.getStream(stream).getSchema().getFieldCount();
    }

    @Test
    public void streamsAndSelect() throws Exception {
        App app = parse("CREATE OUTPUT STREAM out1;\n"
                      + "CREATE OUTPUT STREAM out2;\n"
                      + "SELECT a, b AS c FROM in1 WHERE a > 0 INTO out1 WHERE a < 0 INTO out2;\n"
                      + "SELECT * FROM in2 => CREATE OUTPUT STREAM out3;\n");
        assertEquals(2, fields(app, "out1"));
        assertEquals(2, fields(app, "out2"));
        assertEquals(3, fields(app, "out3"));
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
        assertEquals(2, fields(app, "joined"));
        assertEquals(3, fields(app, "both"));
        assertEquals(3, fields(app, "sorted"));
        assertNotNull(app.getStream("beat"));
        assertEquals(2, fields(app, "piped"));
        assertEquals(1, fields(app, "each"));
    }

    @Test
    public void aggregatesAndMerge() throws Exception {
        App app = parse("CREATE STREAM agg AS SELECT b, count() AS n, max(a) AS m FROM in1 [SIZE 10 ADVANCE 10 TUPLES] GROUP BY b;\n"
                      + "CREATE STREAM merged AS MERGE in1, in2 USING a;\n");
        assertEquals(3, fields(app, "agg"));
        assertEquals(3, fields(app, "merged"));
    }

    @Test
    public void pattern() throws Exception {
        App app = parse("CREATE STREAM matched AS SELECT x.a, y.b FROM PATTERN in1 AS x -> in2 AS y WITHIN 10 TIME;\n");
        assertEquals(2, fields(app, "matched"));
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
        assertEquals(1, fields(app, "removed"));
        assertEquals(2, fields(app, "joined"));
        // a qualified key equality plans as a primary-key write, HASH and BTREE alike
        for (String idx : new String[] {"HASH", "BTREE"}) {
            App upd = parse("CREATE MEMORY TABLE t2 (k int, v string, PRIMARY KEY(k) USING " + idx + ");\n"
                          + "UPDATE t2 USING in2 SET v = in2.b WHERE t2.k == in2.a;\n"
                          + "UPDATE t2 USING in1 SET v = 'x' WHERE t2.k = in1.a;\n");
            assertNotNull(upd.getTable("t2"), idx);
        }
    }

    @Test
    public void variablesAndDeclarations() throws Exception {
        App app = parse("DECLARE last int DEFAULT 0 UPDATE FROM (SELECT a FROM in1);\n"
                      + "CREATE CONSTANT c1 = 5;\n"
                      + "CREATE STREAM shifted AS SELECT a + c1 AS z FROM in1;\n"
                      + "CREATE PARAMETERS (p1 DEFAULT 5, p2);\n");
        assertNotNull(app.getModuleDynamicVariable("last"));
        assertEquals(1, fields(app, "shifted"));
        assertTrue(app.hasParameterDefinitions());
    }

    @Test
    public void metronomeIntervalMustBePositive() throws Exception {
        App app = parse("CREATE METRONOME tick (ts, 1);\n");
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
    }

    @Test
    public void applyAndImport(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("inner.ssql"),
                "CREATE SCHEMA pair (a int, b string);\n"
              + "CREATE INPUT STREAM min (a int, b string, t timestamp);\n"
              + "CREATE OUTPUT STREAM mout AS SELECT a, b FROM min;\n");
        AppParseContext ctxt = new AppParseContext(new FileModuleLocator(dir.toFile()), TypecheckEnv.createTestTypecheckEnv());
        App app = parse("IMPORT pair FROM inner;\n"
                      + "CREATE OUTPUT STREAM fromModule pair;\n"
                      + "APPLY MODULE inner FROM min = in1 INTO mout = fromModule;\n"
                      + "CREATE OUTPUT STREAM fromJava;\n"
                      + "APPLY JAVA \"" + PassThrough.class.getName() + "\" FROM in2 INTO fromJava;\n", ctxt);
        assertEquals(2, fields(app, "fromModule"));
        assertEquals(1, app.moduleReferences().size());
        assertEquals(3, fields(app, "fromJava"));
        assertThrows(StreamBaseException.class, () -> parse("APPLY MODULE missing FROM min = in1;\n", ctxt));

        // APPLY JDBC only against the database CI starts
        String url = System.getenv("SB_TEST_JDBC_URL");
        if (url == null || url.isEmpty()) {
            return;
        }
        Map<String, Object> ds = new HashMap<>();
        ds.put("serverURL", url);
        ds.put("driverClassName", "org.postgresql.Driver");
        ds.put("userName", String.valueOf(System.getenv("SB_TEST_JDBC_USER")));
        ds.put("password", String.valueOf(System.getenv("SB_TEST_JDBC_PASSWORD")));
        Config conf = ConfigFactory.parseMap(Map.of("configuration",
                Map.of("JDBCDataSourceGroup", Map.of("jdbcDataSources", Map.of("pg", ds)))));
        TypecheckEnv env = TypecheckEnv.createTestTypecheckEnv();
        env.addDataSources(new HOCONConfigInfo(null, null, null, List.of(conf), null));
        App jdbc = parse("CREATE OUTPUT STREAM fromDb;\n"
                       + "APPLY JDBC pg \"SELECT CAST({a} AS INTEGER) AS n, 'x' AS s\" FROM in1 INTO fromDb;\n",
                new AppParseContext(null, env));
        // without a SELECT list: the input's three fields, then the result set's two
        assertEquals(5, fields(jdbc, "fromDb"));
        assertNotNull(jdbc.getStream("fromDb").getSchema().getField("n"));
    }
}
