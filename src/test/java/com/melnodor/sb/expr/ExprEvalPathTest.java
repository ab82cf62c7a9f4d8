package com.melnodor.sb.expr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.sb.Function;
import com.melnodor.sb.sbd.InProcessSbd;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.client.StreamBaseAdminClient;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.runtime.Evaluator;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.TM;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Expressions evaluated the way `sbd -e EXPR` evaluates them: parsed, typechecked, compiled to
 * Java and run, printed as "(type) value".
 */
class ExprEvalPathTest {

    private static String[] eval(String... exprs) throws Exception {
        RuntimeEnv env = RuntimeEnv.createEnv(SBDConf.EMPTY_CONF, false, null);
        return Evaluator.evalAsStrings(exprs, env);
    }

    @Test
    void evaluatesLikeSbdDashE() throws Exception {
        assertArrayEquals(new String[] { "(int) 3", "(string) ab", "(double) 1.5", "(long) 6", "(bool) true",
                "(string) x", "(list(long)) [1, 2]", "(int) 2", "(int) -6", "(int) 1300" },
                eval("1+2", "'a' + 'b'", "if 3 > 2 then 1.5 else 2", "strlen('abc') * 2L", "isnull(null)",
                        "tuple(1 as a, 'x' as b).b", "list(1, 2L)", "max(1, null, 2)",
                        // not folded (now()), so simplified by copying: still a bit-not, not a logical not
                        "bitnot(strlen(string(now())) * 0 + 5)", "round(1250, -2)"));
    }

    @Test
    void strftimeAndParseTimeFormatAndReadTimes() throws Exception {
        String[] out = eval("strftime('%I %l %p|', timestamp('2024-03-05 12:00:00')) + strftime('%I %p', timestamp('2024-03-05 00:30:00'))",
                "strftime('%V %G %g %U %W', timestamp('2021-01-01 10:00:00'))", "strftime('%V %G %U %W', timestamp('2024-12-30 10:00:00'))",
                "strftime('%c', timestamp('2024-03-05 14:07:09'))", "parse_time('05/03/2024', 'dd/MM/yyyy') == timestamp('2024-03-05')",
                "parse_time('05 mars 2024', 'dd MMMM yyyy', 'fr', 'FR', '') == timestamp('2024-03-05')");
        // the 12-hour clock runs 12, 1 .. 11; ISO weeks belong to the year of their Thursday
        assertArrayEquals(new String[] { "(string) 12 12 PM|12 AM", "(string) 53 2020 20 00 00", "(string) 01 2025 52 53" },
                java.util.Arrays.copyOf(out, 3));
        assertTrue(out[3].startsWith("(string) Tue 05 Mar 2024 02:07:09 PM"), out[3]);
        assertEquals("(bool) true", out[4]);
        assertEquals("(bool) true", out[5]);
    }

    /** The strptime-like parser behind TM, and TM.date (reached by calljava), in a zone with daylight saving. */
    @Test
    void timeParserTakesWholeFormatsAndDayStartsAtMidnight() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            TM tm = TM.strptime("03/05/24 10:30", "%D %H:%M");
            assertEquals("TM{year=2024,month=2,date=5,hour=10,min=30,sec=0,ms=0}", tm.toString());
            assertEquals(2, TM.strptime("5 March 2024", "%d %B %Y").month);
            // 23:30 at -06:00 is 00:30 of the next day and month here
            assertEquals(Instant.parse("2024-02-01T05:30:00Z").toEpochMilli(),
                    TM.strptime("2024-01-31 11:30 PM -0600", "%Y-%m-%d %H:%M %p %z").getTimeInMillis());
            // input ending in the optional section still gets the PM shift and the day check
            assertEquals(22, TM.strptime("2024-03-05 10:30 PM", "%Y-%m-%d %H:%M %p!:%S").hour);
            assertThrows(EvalException.class, () -> TM.strptime("2024-02-30", "%Y-%m-%d!%H"));
            // 2024-03-10 has 23 hours
            assertEquals(Instant.parse("2024-03-10T05:00:00Z").toEpochMilli(), TM.date(Timestamp.msecs(Timestamp.ABSOLUTE,
                    Instant.parse("2024-03-10T19:00:00Z").toEpochMilli())).toMsecs());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void functionLiteralsRecurseDefineAndTakeFunctionsWhenFolded() throws Exception {
        assertArrayEquals(new String[] { "(int) 120", "(int) 7", "(list(int)) [6, 24]", "(int) 14", "(long) 5000050000" },
                eval("function f(x int) -> int { if x <= 1 then 1 else x * f(x-1) }(5)",
                        "function(x int) { @define(x*2 as d); d + 1 }(3)",
                        "maplist(function f(x int) -> int { if x <= 1 then 1 else x * f(x-1) }, list(3,4))",
                        "function g(f (x int) -> int, v int) { f(v) }(function(x int) { x * 7 }, 2)",
                        // a call in tail position loops, so it goes deeper than the stack
                        "function s(n long, acc long) -> long { if n == 0 then acc else s(n - 1, acc + n) }(100000L, 0L)"));
    }

    @Test
    void listsWidenCompareAndConvertToStrings() throws Exception {
        assertArrayEquals(new String[] { "(list(double)) [1.0]", "(list(list(double))) [[1.0], [2.0]]", "(double) 3.0",
                "(list(long)) [1]", "(bool) true", "(bool) true", "(bool) true", "(string) [1, 2]", "(string) 1,x", "(string) null",
                "(long) 1", "(long) 2" },
                eval("if true then list(1) else list(2.0)", "list(list(1), list(2.0))", "function(l list(double)) { sum(l) }(list(1,2))",
                        "coalesce(list(1), list(2L))", "list(1) == list(1.0)", "list('a') < list('b')", "list(1, 2) < list(1, 2, 0)",
                        "string(list(1, 2))", "string(tuple(1 as a, 'x' as b))", "string(null)",
                        // folded values take the result type too
                        "sum(coalesce(list(1), list(2L)))", "firstnonexception(1, 2L) + 1L"));
        // a value of the null type prints as any other; an error is one of its own expression, not of the whole run
        String[] out = eval("null", "throw('boom')", "@c()", "1", "string(throw('boom'))");
        assertEquals("(null) null", out[0]);
        assertEquals("error: boom", out[1]);
        assertTrue(out[2].startsWith("error:"), out[2]);
        assertEquals("(int) 1", out[3]);
        assertEquals("error: boom", out[4]);
    }

    @Test
    void statisticsOverListsRankInOrderAndSkipNulls() throws Exception {
        assertArrayEquals(new String[] { "(double) -1.0", "(double) 0.9819805060619657", "(double) null" },
                eval("spearmans_rank(list(1.0, 2.0, 3.0), list(3.0, 2.0, 1.0))",
                        // positions holding a null take no part
                        "pearson(list(double(), 2.0, 3.0, 4.0), list(1.0, 2.0, 4.0, 5.0))",
                        "stdev(list(double() + strlen(string(now())) * 0, 1.0))"));
    }

    /** The planner function names, for each term of the predicate, the index it can use and what is left. */
    @Test
    void findEqualityIndexesPlansEachTerm() throws Exception {
        assertArrayEquals(new String[] { "(list((index list(string), compare list(string), remaining string))) [[a],[1],b == 2]" },
                eval("_find_equality_indexes('a == 1 && b == 2', tuple(1 as a, 2 as b), [['a']])"));
    }

    /** An option whose exercise date is the day before the deal date is refused, not priced as expiring today. */
    @Test
    void anOptionPastItsExerciseDateIsRefused() throws Exception {
        assertEquals("error: exercise date earlier than current date", eval("black_scholes('Call', 100.0, 100.0, 0.0, 0.05,"
                + " 0.2, timestamp('2024-03-04 10:00:00'), timestamp('2024-03-05 09:00:00'))")[0]);
    }

    /** A percentile takes the value at the rounded-up rank, so the 50th of three values is the middle one. */
    @Test
    void percentileRoundsTheRankUp(@TempDir Path dir) throws Exception {
        File app = aggregateApp(dir, 3, "percentile(x, 50)");
        serve(app, SBDConf.EMPTY_CONF, client -> {
            client.subscribe("Out");
            client.enqueueCSV("In", "5", "1", "3");
            StreamBaseClient.DequeueResult r = client.dequeue(20000);
            assertNotNull(r, "no output");
            assertEquals("3", r.getTuples().get(0).toString());
        });
    }

    /** A value seen again once the unique state is full is still counted. */
    @Test
    void uniqueWithCountCountsAKnownValueWhenFull(@TempDir Path dir) throws Exception {
        File app = aggregateApp(dir, 66, "unique_with_count(x, 1)");
        serve(app, SBDConf.EMPTY_CONF, client -> {
            client.subscribe("Out");
            // 1 + 64 distinct values fill the state; then 0 comes again
            String[] rows = new String[66];
            for (int i = 0; i < 66; i++)
                rows[i] = String.valueOf(i % 65);
            client.enqueueCSV("In", rows);
            assertEquals(List.of("\"[0],[2]\""), InProcessSbd.dequeue(client, 1));
        });
    }

    /** With now() from the time service and no target time set, a served app takes the current time. */
    @Test
    void nowFromTheTimeServiceWithoutATargetTime(@TempDir Path dir) throws Exception {
        File app = dir.resolve("now.sbapp").toFile();
        Files.writeString(app.toPath(), "<application version='11.0.0'><stream name='In'><schema><field name='x' type='int'/>"
                + "</schema></stream><box name='M' type='map'><input port='1' stream='In'/><output port='1' stream='Out'/>"
                + "<target-list><item name='input' selection='none'/><expressions>"
                + "<include field='late'>now() &gt; timestamp('2020-01-01')</include></expressions></target-list></box>"
                + "<output-stream name='Out'/></application>");
        SBDConf conf = new SBDConf("<streambase-configuration><runtime><param name='now-implementation' value='thread'/>"
                + "</runtime></streambase-configuration>");
        serve(app, conf, client -> {
            client.subscribe("Out");
            client.enqueueCSV("In", "1");
            assertEquals(List.of("true"), InProcessSbd.dequeue(client, 1));
        });
    }

    private static final String FNS = "package cf; import java.util.List;"
            + "public class Fns { public static int twice(int x) { return 2 * x; } public static double twice(double x) { return 2 * x; }"
            + " public static List<String> words(String s) { return java.util.Arrays.asList(s.split(\" \")); }"
            + " public static int orMinus(Integer x) { return x == null ? -1 : x; } }";
    private static final String SUMSQ = "package cf; public class SumSq extends com.melnodor.sb.operator.AggregateWindow {"
            + " private double s; public void init() { s = 0; } public void accumulate(double v) { s += v * v; }"
            + " public double calculate() { return s; } }";

    /**
     * Classes in a conf's java-vm dir, declared as custom functions (overloads by args="auto", a list result by a
     * declared signature, an aggregate) and called by alias and by calljava, from sbd -e and in a served app,
     * beside built-in aggregates whose values are lists or made of Java calls.
     */
    @Test
    void customJavaFunctionsFromAConf(@TempDir Path dir) throws Exception {
        Path src = dir.resolve("src/cf");
        Files.createDirectories(src);
        Files.writeString(src.resolve("Fns.java"), FNS);
        Files.writeString(src.resolve("SumSq.java"), SUMSQ);
        Path classes = Files.createDirectories(dir.resolve("classes"));
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp",
                Path.of(com.melnodor.sb.operator.AggregateWindow.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
                "-d", classes.toString(), src.resolve("Fns.java").toString(), src.resolve("SumSq.java").toString()));
        SBDConf conf = new SBDConf("<streambase-configuration><java-vm><dir path='" + classes + "'/></java-vm><custom-functions>"
                + "<custom-function language='java' class='cf.Fns' name='twice' alias='dbl' args='auto'/>"
                + "<custom-function language='java' class='cf.Fns' name='words' alias='words'><args><arg type='string'/></args>"
                + "<return type='list'><element-type type='string'/></return></custom-function>"
                + "<custom-function language='java' type='aggregate' class='cf.SumSq' alias='sumsq' args='auto'/>"
                + "<custom-function language='java' class='java.lang.System' name='getProperty' alias='propOf' args='auto'/>"
                + "</custom-functions></streambase-configuration>");
        RuntimeEnv env = RuntimeEnv.createEnv(conf, false, null);
        assertArrayEquals(new String[] { "(int) 6", "(double) 3.0", "(list(string)) [a, b]", "(int) 8", "(int) -1", "(string) null",
                "error: key can't be null" },
                Evaluator.evalAsStrings(new String[] { "dbl(3)", "dbl(1.5)", "words('a b')", "calljava('cf.Fns', 'twice', 4)",
                        // a null int reaches an Integer parameter as null (not folded: now())
                        "calljava('cf.Fns', 'orMinus', int() + strlen(string(now())) * 0)",
                        // a method's null result is a null value
                        "calljava('java.lang.System', 'getProperty', 'cf.none')",
                        // a Java exception's text is told once
                        "propOf(string(null))" }, env));

        File app = dir.resolve("custom.sbapp").toFile();
        Files.writeString(app.toPath(), "<application version='11.0.0'><stream name='In'><schema><field name='x' type='double'/>"
                + "<field name='n' type='int'/></schema></stream>"
                + "<box name='M' type='map'><input port='1' stream='In'/><output port='1' stream='Mapped'/><target-list>"
                + "<item name='input' selection='none'/><expressions><include field='d'>dbl(n)</include>"
                + "<include field='w'>words('p q')[1]</include></expressions></target-list></box>"
                + "<stream name='Text'><schema><field name='s' type='string'/></schema></stream>"
                + "<box name='P' type='map'><input port='1' stream='Text'/><output port='1' stream='Parsed'/><target-list>"
                + "<item name='input' selection='none'/><expressions>"
                + "<include field='p'>calljava('java.lang.Integer', 'parseInt', s)</include></expressions></target-list></box>"
                + "<box name='A' type='aggregate'><input port='1' stream='In'/><output port='1' stream='Aggs'/>"
                + "<param name='dimension-name.0' value='d'/><param name='dimension-type.0' value='Tuple'/>"
                + "<param name='dimension-size.0' value='3'/><param name='dimension-advance.0' value='3'/>"
                + "<param name='dimension-partial.0' value='false'/><target-list><expressions>"
                + "<include field='s'>sumsq(x)</include><include field='c'>calljava('cf.SumSq', x)</include>"
                + "<include field='l'>aggregatelist(n)</include><include field='m'>maxn(2, n)</include>"
                + "<include field='r'>rank(n)</include><include field='sr'>spearmans_rank(x, double(n))</include>"
                + "<include field='kt'>kendall_tau(x, x - n)</include><include field='kg'>goodman_kruskal_gamma(x, x - n)</include>"
                + "</expressions></target-list></box>"
                + "<output-stream name='Mapped'/><output-stream name='Aggs'/><output-stream name='Parsed'/></application>");
        serve(app, conf, client -> {
            client.subscribe("Mapped");
            client.subscribe("Aggs");
            client.subscribe("Parsed");
            client.enqueueCSV("In", "1.0,2", "2.0,1", "3.0,2");
            // a Java method that fails is an error of that tuple only
            client.enqueueCSV("Text", "5", "x", "7");
            Map<String, List<String>> out = InProcessSbd.dequeue(client, Map.of("Mapped", 3, "Aggs", 1, "Parsed", 2));
            assertEquals(List.of("4,q", "2,q", "4,q"), out.get("Mapped"));
            assertEquals(List.of("5", "7"), out.get("Parsed"));
            // ranks in the order of the values; two calls of different methods on the same arguments stay apart
            assertEquals(List.of("14.0,14.0,\"[2,1,2]\",\"[2,2]\",\"[2.5,1.0,2.5]\",0.0,0.6666666666666666,1.0"), out.get("Aggs"));
        });
    }

    /**
     * Function values go to a client as their JSON text and come back from one: a whole literal (the form the
     * server writes) with its environment, and a bare body.
     */
    @Test
    void functionValuesTravelToAndFromClients(@TempDir Path dir) throws Exception {
        File app = dir.resolve("fn.sbapp").toFile();
        Files.writeString(app.toPath(), "<application version='11.0.0'><stream name='In'><schema>"
                + "<field name='f' type='function'><schema><field name='x' type='int'/></schema><return type='int'/></field>"
                + "<field name='v' type='int'/></schema></stream>"
                + "<box name='M' type='map'><input port='1' stream='In'/><output port='1' stream='Out'/><target-list>"
                + "<item name='input' selection='none'/><expressions><include field='a'>f(v)</include>"
                + "<include field='g'>function(x int) { x + v }</include></expressions></target-list></box>"
                + "<output-stream name='Out'/></application>");
        serve(app, SBDConf.EMPTY_CONF, client -> {
            client.subscribe("Out");
            Schema in = client.getStreamProperties("In").getSchema();
            for (String f : new String[] { "{\"body\": \"function (x int) -> int { x * k }\", \"environment\": {\"k\": 5}}",
                    "\"x * 3\"" }) {
                Tuple t = in.createTuple();
                t.setField("f", TupleJSONUtil.readFunctionFromJSONCatchException(in.getField("f").getCompleteDataType(), f));
                t.setInt("v", 4);
                client.enqueue("In", t);
            }
            List<Tuple> out = new ArrayList<Tuple>();
            while (out.size() < 2) {
                StreamBaseClient.DequeueResult r = client.dequeue(20000);
                assertNotNull(r, "missing output; got " + out);
                out.addAll(r.getTuples());
            }
            assertEquals(20, out.get(0).getInt("a"));
            assertEquals(12, out.get(1).getInt("a"));
            Function g = (Function) out.get(0).getField("g");
            assertEquals("function (x int)-> int { x + v }", g.getStringRep());
            assertEquals(4, ((Number) g.getEnvironmentBindings().getField("v")).intValue());
        });
    }

    /** A module's capture field carries the caller's extra fields through it and out again, beside its own. */
    @Test
    void captureFieldCarriesTheCallersOtherFields(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("Sub.sbapp"), "<application version='11.0.0'><stream name='SubIn'><schema>"
                + "<field name='n' type='int'/><field name='c' type='capture' type-name='cap'/></schema></stream>"
                + "<box name='M' type='map'><input port='1' stream='SubIn'/><output port='1' stream='SubOut'/><target-list>"
                + "<item name='input' selection='all'/><expressions><include field='m'>n * 2</include></expressions>"
                + "</target-list></box><output-stream name='SubOut'/></application>");
        File app = dir.resolve("main.sbapp").toFile();
        Files.writeString(app.toPath(), "<application version='11.0.0'><stream name='In'><schema><field name='n' type='int'/>"
                + "<field name='s' type='string'/></schema></stream><module-reference name='R' file='Sub'>"
                + "<input name='SubIn' port='1' stream='In'/><output name='SubOut' port='1' stream='Out'/></module-reference>"
                + "<output-stream name='Out'/></application>");
        SBDConf conf = new SBDConf("<streambase-configuration><global><module-search directory='" + dir + "'/></global>"
                + "</streambase-configuration>");
        serve(app, conf, client -> {
            client.subscribe("Out");
            client.enqueueCSV("In", "3,x");
            StreamBaseClient.DequeueResult r = client.dequeue(20000);
            assertNotNull(r, "no output");
            assertEquals("3,x,6", r.getTuples().get(0).toString());
        });
    }

    private interface ClientSteps {
        void run(StreamBaseAdminClient client) throws Exception;
    }

    /** Serves app in sbd (in process) with conf, runs the steps with a client, then shuts sbd down. */
    /** An app whose aggregate emits v = expr once per size tuples of In(x int). */
    private static File aggregateApp(Path dir, int size, String expr) throws Exception {
        File app = dir.resolve("aggregate.sbapp").toFile();
        Files.writeString(app.toPath(), "<application version='11.0.0'><stream name='In'><schema><field name='x' type='int'/>"
                + "</schema></stream><box name='A' type='aggregate'><input port='1' stream='In'/><output port='1' stream='Out'/>"
                + "<param name='dimension-name.0' value='d'/><param name='dimension-type.0' value='Tuple'/>"
                + "<param name='dimension-size.0' value='" + size + "'/><param name='dimension-advance.0' value='" + size + "'/>"
                + "<param name='dimension-partial.0' value='false'/><target-list><expressions>"
                + "<include field='v'>" + expr + "</include></expressions></target-list></box>"
                + "<output-stream name='Out'/></application>");
        return app;
    }

    private static void serve(File app, SBDConf conf, ClientSteps steps) throws Exception {
        int port = Util.freePort();
        Thread sbd = InProcessSbd.start(conf, app.getAbsolutePath(), port);
        StreamBaseAdminClient client = new StreamBaseAdminClient(new StreamBaseURI("localhost", port));
        try {
            steps.run(client);
        } finally {
            client.shutdown();
            client.close();
            sbd.join(30000);
        }
    }

    @Test
    void runtimeErrorsAndTypeErrorsAreReportedPerExpression() throws Exception {
        String[] out = eval("1/0", "1 + true", "2*2", "length(nulllist(int))", "lower", "isnull(int)", "[int]");
        assertEquals("error: / by zero", out[0]);
        assertTrue(out[1].startsWith("error:") && out[1].contains("bool"), out[1]);
        assertEquals("(int) 4", out[2]);
        // a function name is no type to take
        assertTrue(out[3].contains("\"nulllist\" cannot take arguments of type ((builtin function: int()))"), out[3]);
        assertEquals("error: Expression is of type \"builtin function: lower()\" and must be cast to be used as a field", out[4]);
        assertTrue(out[5].contains("\"isnull\" cannot take arguments of type ((builtin function: int()))"), out[5]);
        assertTrue(out[6].contains("List of type builtin function: int() is not supported [int]"), out[6]);
    }
}
