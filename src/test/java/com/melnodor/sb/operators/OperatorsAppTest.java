/*
 * Drives operators end to end. Each test writes an application into a temporary directory,
 * sometimes compiles it with SBARGenerator.mainImpl and expects exit code 0. It then starts sbd in
 * process on a free port, subscribes to the output streams, enqueues CSV lines and dequeues a
 * fixed number of tuples per stream. The expected lists fix both the values and the order within
 * each stream, so the order of the enqueues in each test matters. The client is shut down and
 * closed, and the server thread is joined for at most 30 seconds.
 */
package com.melnodor.sb.operators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.sb.sbd.InProcessSbd;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.StreamBaseAdminClient;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An application with aggregates (a tumbling tuple window grouped by symbol, partial tuple windows, predicate
 * windows), a tuple join,
 * a union feeding a bsort, a split and a sequence id is compiled into an archive and run in sbd; the client
 * checks each operator's output.
 */
public class OperatorsAppTest {
    /**
     * In feeds the three aggregates, the left side of the join and the union. In2 feeds the union,
     * the split and the seqnum. Px is only the join's right side. The traces in operatorsRunInSbd
     * follow this wiring.
     */
    private static final String APP = """
        <application version="11.0.0">
            <stream name="In">
                <schema>
                    <field name="symbol" type="string"/>
                    <field name="qty" type="int"/>
                </schema>
            </stream>
            <stream name="In2">
                <schema>
                    <field name="symbol" type="string"/>
                    <field name="qty" type="int"/>
                </schema>
            </stream>
            <stream name="Px">
                <schema>
                    <field name="sym" type="string"/>
                    <field name="price" type="double"/>
                </schema>
            </stream>
            <box name="Agg" type="aggregate">
                <input port="1" stream="In"/>
                <output port="1" stream="Sums"/>
                <param name="dimension-name.0" value="d"/>
                <param name="dimension-type.0" value="Tuple"/>
                <param name="dimension-size.0" value="2"/>
                <param name="dimension-advance.0" value="2"/>
                <param name="dimension-partial.0" value="false"/>
                <param name="group-by-name.0" value="symbol"/>
                <param name="group-by.0" value="symbol"/>
                <target-list>
                    <expressions>
                        <include field="total">sum(qty)</include>
                    </expressions>
                </target-list>
            </box>
            <box name="Part" type="aggregate">
                <input port="1" stream="In"/>
                <output port="1" stream="Parts"/>
                <param name="dimension-name.0" value="d"/>
                <param name="dimension-type.0" value="Tuple"/>
                <param name="dimension-size.0" value="3"/>
                <param name="dimension-advance.0" value="2"/>
                <param name="dimension-partial.0" value="true"/>
                <target-list><expressions><include field="total">sum(qty)</include></expressions></target-list>
            </box>
            <box name="Pred" type="aggregate">
                <input port="1" stream="In"/>
                <output port="1" stream="Preds"/>
                <param name="dimension-name.0" value="p"/>
                <param name="dimension-type.0" value="Predicate"/>
                <param name="dimension-open-predicate.0" value="qty &gt;= 4"/>
                <param name="dimension-close-predicate.0" value="count() &gt;= 2"/>
                <target-list><expressions><include field="total">sum(qty)</include></expressions></target-list>
            </box>
            <box name="J" type="join">
                <input port="1" stream="In"/>
                <input port="2" stream="Px"/>
                <output port="1" stream="Joined"/>
                <param name="join-by" value="tuples"/>
                <param name="left-window-size" value="10"/>
                <param name="right-window-size" value="10"/>
                <param name="predicate" value="input1.symbol == input2.sym"/>
                <param name="expression-name.0" value="symbol"/>
                <param name="expression.0" value="input1.symbol"/>
                <param name="expression-name.1" value="cost"/>
                <param name="expression.1" value="input1.qty * input2.price"/>
            </box>
            <box name="U" type="union">
                <input port="1" stream="In"/>
                <input port="2" stream="In2"/>
                <output port="1" stream="Both"/>
            </box>
            <box name="B" type="bsort">
                <input port="1" stream="Both"/>
                <output port="1" stream="Sorted"/>
                <param name="order-on" value="qty"/>
                <param name="sort-type" value="tuple"/>
                <param name="passes" value="2"/>
            </box>
            <box name="Sp" type="split">
                <input port="1" stream="In2"/>
                <output port="1" stream="Copy1"/>
                <output port="2" stream="Copy2"/>
                <param name="output-count" value="2"/>
            </box>
            <box name="Seq" type="seqnum">
                <input port="1" stream="In2"/>
                <output port="1" stream="Numbered"/>
                <param name="sequence-id" value="seq"/>
                <param name="output-field" value="id"/>
                <param name="update-expression" value="seq + 1"/>
            </box>
            <output-stream name="Sums"/>
            <output-stream name="Parts"/>
            <output-stream name="Preds"/>
            <output-stream name="Joined"/>
            <output-stream name="Sorted"/>
            <output-stream name="Copy1"/>
            <output-stream name="Copy2"/>
            <output-stream name="Numbered"/>
        </application>
        """;

    /**
     * Checks every operator in APP against one fixed set of inputs on In, In2 and Px.
     */
    @Test
    void operatorsRunInSbd(@TempDir Path dir) throws Exception {
        File app = dir.resolve("ops.sbapp").toFile();
        Files.write(app.toPath(), APP.getBytes(StandardCharsets.UTF_8));
        // The archive is only built to show compilation succeeds; sbd below starts from the .sbapp
        // file itself.
        assertEquals(0, SBARGenerator.mainImpl(new String[] { app.getPath(), dir.resolve("ops.sbar").toString() }));
        int port = Util.freePort();
        Thread sbd = InProcessSbd.start(SBDConf.EMPTY_CONF, app.getAbsolutePath(), port);
        StreamBaseAdminClient client = new StreamBaseAdminClient(new StreamBaseURI("localhost", port));
        try {
            for (String s : new String[] { "Sums", "Parts", "Preds", "Joined", "Sorted", "Copy1", "Copy2", "Numbered" })
                client.subscribe(s);
            // Prices go in first, so the join's right window already holds A at 2.5 and B at 10.0
            // when the In tuples arrive.
            client.enqueueCSV("Px", "A,2.5", "B,10.0");
            // In the tuple windows these get indices 0 to 3: A,4 then B,1 then A,6 then B,3.
            client.enqueueCSV("In", "A,4", "B,1", "A,6", "B,3");
            // Both receives In's four tuples, then C,5 and D,2. The bsort holds three tuples and
            // emits the least on each arrival: 4,1,6 emits B,1; adding 3 emits B,3; adding 5 emits
            // A,4; adding 2 emits D,2. A,6 and C,5 remain held.
            client.enqueueCSV("In2", "C,5", "D,2");
            // Agg sums A as 4+6=10 on A,6 and B as 1+3=4 on B,3. Part's window at -2 holds only
            // A,4 (4), and the one at 0 holds A,4, B,1 and A,6 (11). Pred opens on A,4 and closes
            // with B,1 (5), then opens on A,6 and closes with B,3 (9).
            Map<String, List<String>> out = InProcessSbd.dequeue(client, Map.of("Sums", 2, "Parts", 2, "Preds", 2,
                "Joined", 4, "Sorted", 4, "Copy1", 2, "Copy2", 2, "Numbered", 2));
            // a window closes on its group's second tuple
            assertEquals(List.of("10", "4"), out.get("Sums"));
            // partial windows open at -2 and 0 (the first holds one tuple); the one at 2 stays open
            assertEquals(List.of("4", "11"), out.get("Parts"));
            // a window opens on each qty >= 4 and closes on its second tuple
            assertEquals(List.of("5", "9"), out.get("Preds"));
            // Each In tuple meets its symbol's price, in In's order: 4×2.5, 1×10.0, 6×2.5 and
            // 3×10.0.
            assertEquals(List.of("A,10.0", "B,10.0", "A,15.0", "B,30.0"), out.get("Joined"));
            // two passes: the least of three buffered tuples leaves on each arrival
            assertEquals(List.of("B,1", "B,3", "A,4", "D,2"), out.get("Sorted"));
            // Split sends each In2 tuple unchanged to both outputs.
            assertEquals(List.of("C,5", "D,2"), out.get("Copy1"));
            assertEquals(List.of("C,5", "D,2"), out.get("Copy2"));
            // The sequence starts at 0 and advances through seq + 1; it is appended as the last
            // field, id.
            assertEquals(List.of("C,5,0", "D,2,1"), out.get("Numbered"));
            client.shutdown();
        } finally {
            client.close();
            sbd.join(30000);
        }
    }

    /**
     * A merge on qty interleaves two ascending streams; a tuple waits until the other stream has passed it. A merge
     * of a stream with itself sends each tuple once per input.
     */
    @Test
    void mergeOrdersTwoStreams(@TempDir Path dir) throws Exception {
        // Both merge inputs share this schema, as a merge on qty needs the field on each side.
        String schema = "<schema><field name=\"symbol\" type=\"string\"/><field name=\"qty\" type=\"int\"/></schema>";
        File app = dir.resolve("merge.sbapp").toFile();
        Files.write(app.toPath(), ("<application version=\"11.0.0\">"
            + "<stream name=\"In\">" + schema + "</stream><stream name=\"In2\">" + schema + "</stream>"
            + "<box name=\"M\" type=\"merge\"><input port=\"1\" stream=\"In\"/><input port=\"2\" stream=\"In2\"/>"
            + "<output port=\"1\" stream=\"Out\"/><param name=\"order-on\" value=\"qty\"/></box>"
            + "<box name=\"S\" type=\"merge\"><input port=\"1\" stream=\"In\"/><input port=\"2\" stream=\"In\"/>"
            + "<output port=\"1\" stream=\"Self\"/><param name=\"order-on\" value=\"qty\"/></box>"
            + "<output-stream name=\"Out\"/><output-stream name=\"Self\"/></application>").getBytes(StandardCharsets.UTF_8));
        // The archive is compiled to show the build passes, while sbd below runs the .sbapp file.
        assertEquals(0, SBARGenerator.mainImpl(new String[] { app.getPath(), dir.resolve("merge.sbar").toString() }));
        int port = Util.freePort();
        Thread sbd = InProcessSbd.start(SBDConf.EMPTY_CONF, app.getAbsolutePath(), port);
        StreamBaseAdminClient client = new StreamBaseAdminClient(new StreamBaseURI("localhost", port));
        try {
            client.subscribe("Out");
            client.subscribe("Self");
            // In's qty rises 1, 3, 5 and In2's rises 2, 4, 6. All of In is enqueued before In2, so
            // the interleaving in Out comes from the merge waiting, not from arrival order.
            client.enqueueCSV("In", "a,1", "a,3", "a,5");
            client.enqueueCSV("In2", "b,2", "b,4", "b,6");
            Map<String, List<String>> out = InProcessSbd.dequeue(client, Map.of("Out", 5, "Self", 6));
            // Self merges In with itself, so each tuple arrives on both inputs and leaves twice.
            assertEquals(List.of("a,1", "a,1", "a,3", "a,3", "a,5", "a,5"), out.get("Self"));
            // b,6 stays queued: In has not reached 6
            assertEquals(List.of("a,1", "b,2", "a,3", "b,4", "a,5"), out.get("Out"));
            // A further dequeue with argument 500 must return null or an empty batch, which shows
            // b,6 is still held.
            StreamBaseClient.DequeueResult more = client.dequeue(500);
            assertTrue(more == null || more.getTuples().isEmpty(), "b,6 left too early");
            client.shutdown();
        } finally {
            client.close();
            sbd.join(30000);
        }
    }

    /** A field of a null tuple field is null, not the value left by an earlier tuple. */
    @Test
    void fieldOfNullTupleIsNull(@TempDir Path dir) throws Exception {
        // This application runs straight from the .sbapp without an archive.
        Path app = dir.resolve("nt.sbapp");
        // The map drops the input fields and outputs id, tu.y and isnull(tu.y).
        Files.writeString(app, "<application version=\"11.0.0\"><stream name=\"In\"><schema>"
            + "<field name=\"id\" type=\"string\"/><field name=\"tu\" type=\"tuple\"><schema><field name=\"x\" type=\"int\"/>"
            + "<field name=\"y\" type=\"string\"/></schema></field></schema></stream>"
            + "<box name=\"M\" type=\"map\"><input port=\"1\" stream=\"In\"/><output port=\"1\" stream=\"Out\"/>"
            + "<target-list><item name=\"input\" selection=\"none\"/><expressions><include field=\"id\">id</include>"
            + "<include field=\"y\">tu.y</include><include field=\"n\">isnull(tu.y)</include></expressions></target-list>"
            + "</box><output-stream name=\"Out\"/></application>");
        int port = Util.freePort();
        Thread sbd = InProcessSbd.start(SBDConf.EMPTY_CONF, app.toString(), port);
        StreamBaseAdminClient client = new StreamBaseAdminClient(new StreamBaseURI("localhost", port));
        try {
            client.subscribe("Out");
            // The quoted field 1,zq fills tu with x=1 and y=zq, and the empty field after b leaves
            // tu null. Sending b after a is what would expose a zq carried over from the earlier
            // tuple.
            client.enqueueCSV("In", "a,\"1,zq\"", "b,");
            assertEquals(List.of("a,zq,false", "b,null,true"), InProcessSbd.dequeue(client, 2));
        } finally {
            // Here shutdown sits in the finally, so the server is told to stop even when the
            // assertion fails.
            client.shutdown();
            client.close();
            sbd.join(30000);
        }
    }

    /**
     * Module loaded by the reference Ref in APP2. M divides 10 by qty, so qty 0 raises an error
     * that goes to SubErr. Re prefixes the error's description with 'inner: ', and the error
     * output stream Raised carries it out to the reference's error port.
     */
    private static final String SUB = """
        <application version="11.0.0">
            <stream name="SubIn"><schema><field name="symbol" type="string"/><field name="qty" type="int"/></schema></stream>
            <error-input-stream name="SubErr"/>
            <box name="M" type="map">
                <input port="1" stream="SubIn"/>
                <output port="1" stream="SubOut"/>
                <target-list><item name="input" selection="none"/><expressions><include field="q">10 / qty</include></expressions></target-list>
            </box>
            <box name="Re" type="map">
                <input port="1" stream="SubErr"/>
                <output port="1" stream="Raised"/>
                <target-list>
                    <item name="input" selection="all"/>
                    <expressions><replace field="description">'inner: ' + description</replace></expressions>
                </target-list>
            </box>
            <error-output-stream name="Raised"/>
            <output-stream name="SubOut"/>
        </application>
        """;

    /**
     * Each row after the header is one rule. A - places no condition on its field, which is why
     * B,200 matches big. Traced against In: A,2 and B,0 match nothing, A,50 falls in a-mid's 10 to
     * 100 range, B,200 matches big, and no-symbol never fires.
     */
    private static final String RULES = """
        # id, conditions on input fields, action values
        id,symbol,qty,action.discount,action.note
        big,-,>= 100,0.1,bulk
        a-mid,A,>= 10 && < 100,0.05,'mid A'
        no-symbol,null,-,0.2,none
        """;

    /**
     * RULES in decision-table-file is replaced by the path of the rules file before writing, and
     * file Sub names the module written beside it. IV is 0.1, so the heartbeat interval IV * 20 is
     * 2.0, matching the two-second steps in Beats.
     */
    private static final String APP2 = """
        <application version="11.0.0">
            <named-schemas><schema name="Act"><field name="discount" type="double"/><field name="note" type="string"/></schema></named-schemas>
            <constant expr="0.1" name="IV"/>
            <stream name="In"><schema><field name="symbol" type="string"/><field name="qty" type="int"/></schema></stream>
            <stream name="In2"><schema><field name="symbol" type="string"/><field name="qty" type="int"/></schema></stream>
            <stream name="L"><schema><field name="id" type="string"/><field name="a" type="int"/><field name="b" type="int"/><field name="c" type="int"/><field name="d" type="int"/></schema></stream>
            <stream name="T"><schema><field name="t" type="timestamp"/><field name="v" type="int"/></schema></stream>
            <stream name="PA"><schema><field name="id" type="string"/><field name="t" type="int"/></schema></stream>
            <stream name="PB"><schema><field name="id" type="string"/><field name="t" type="int"/></schema></stream>
            <box name="G" type="gather">
                <input port="1" stream="In"/>
                <input port="2" stream="In2"/>
                <output port="1" stream="Gathered"/>
                <param name="key-field" value="symbol"/>
                <target-list><expressions>
                    <include field="symbol">input1.symbol</include>
                    <include field="total">input1.qty + input2.qty</include>
                </expressions></target-list>
            </box>
            <box name="DT" type="decision-table">
                <input port="1" stream="In"/>
                <output port="1" stream="Decided"/>
                <param name="decision-table-file" value="RULES"/>
                <param name="emit-non-matching-tuples" value="true"/>
                <param name="action-schema" value="Act"/>
            </box>
            <module-reference name="Ref" file="Sub">
                <input name="SubIn" port="1" stream="In"/>
                <output name="SubOut" port="1" stream="Quotients"/>
                <error-port stream="RefErr"/>
            </module-reference>
            <box name="E" type="map">
                <input port="1" stream="RefErr"/>
                <output port="1" stream="Errors"/>
                <target-list><item name="input" selection="none"/><expressions>
                    <include field="op">operatorName</include><include field="d">description</include>
                </expressions></target-list>
            </box>
            <box name="It" type="iterate">
                <input port="1" stream="L"/>
                <output port="1" stream="Iterated"/>
                <param name="iterate-expr" value="list(a, b, c, d)"/>
                <param name="iterate-cond" value="sum(each.element) &lt;= 10"/>
                <param name="iterate-where" value="each.element != 4"/>
                <target-list><item name="input" selection="none"/><expressions>
                    <include field="id">input.id</include><include field="x">each.element</include><include field="i">each.index</include>
                </expressions></target-list>
            </box>
            <box name="Met" type="metronome">
                <output port="1" stream="Ticks"/>
                <param name="timestamp-field" value="at"/>
                <param name="interval" value="IV"/>
            </box>
            <box name="HB" type="heartbeat">
                <input port="1" stream="T"/>
                <output port="1" stream="Beats"/>
                <param name="timestamp-field" value="t"/>
                <param name="interval" value="IV * 20"/>
            </box>
            <box name="P" type="pattern">
                <input port="1" stream="PA"/>
                <input port="2" stream="PB"/>
                <output port="1" stream="Unanswered"/>
                <param name="template" value="input1 AS a -&gt; NOT input2 AS b"/>
                <param name="window-type" value="VALUE"/>
                <param name="window-size" value="10"/>
                <param name="order-field" value="t"/>
                <param name="delta-mode" value="false"/>
                <param name="output-name.0" value="id"/>
                <param name="output.0" value="a.id"/>
                <param name="output-name.1" value="late"/>
                <param name="output.1" value="a.t + 100"/>
            </box>
            <box name="P2" type="pattern">
                <input port="1" stream="PA"/>
                <input port="2" stream="PB"/>
                <output port="1" stream="Paired"/>
                <param name="template" value="input1 AS a &amp;&amp; input2 AS b"/>
                <param name="window-type" value="VALUE"/>
                <param name="window-size" value="10"/>
                <param name="order-field" value="t"/>
            </box>
            <box name="D" type="delay">
                <input port="1" stream="In"/>
                <output port="1" stream="Delayed"/>
                <param name="delay" value="(200 - qty) / 400.0"/>
            </box>
            <output-stream name="Gathered"/>
            <output-stream name="Delayed"/>
            <output-stream name="Unanswered"/>
            <output-stream name="Paired"/>
            <output-stream name="Decided"/>
            <output-stream name="Errors"/>
            <output-stream name="Iterated"/>
            <output-stream name="Ticks"/>
            <output-stream name="Beats"/>
        </application>
        """;

    /**
     * A gather (keep last), a decision table from a rules file, a module whose error output stream raises its
     * errors to the reference's error port, an iterate with an aggregate condition, a metronome and a
     * heartbeat whose intervals are over a constant, a delay, and a pattern over a value window (a polling sequence id).
     */
    @Test
    void timersErrorsAndRulesRunInSbd(@TempDir Path dir) throws Exception {
        Path rules = dir.resolve("rules.csv");
        Files.writeString(rules, RULES);
        Files.writeString(dir.resolve("Sub.sbapp"), SUB);
        Path app = dir.resolve("ops2.sbapp");
        Files.writeString(app, APP2.replace("RULES", rules.toString()));
        Path sbar = dir.resolve("ops2.sbar");
        // -m passes the temporary directory, where Sub.sbapp was written, ahead of the application
        // and archive paths.
        assertEquals(0, SBARGenerator.mainImpl(new String[] { "-m", dir.toString(), app.toString(), sbar.toString() }));
        int port = Util.freePort();
        // Unlike the other tests, sbd starts from the compiled archive.
        Thread sbd = InProcessSbd.start(SBDConf.EMPTY_CONF, sbar.toString(), port);
        StreamBaseAdminClient client = new StreamBaseAdminClient(new StreamBaseURI("localhost", port));
        try {
            // Expected counts per stream. Every key is subscribed before any input, and dequeue
            // waits for these numbers.
            Map<String, Integer> want = Map.of("Gathered", 2, "Decided", 4, "Errors", 1, "Iterated", 2, "Ticks", 1,
                "Beats", 5, "Unanswered", 2, "Delayed", 4, "Paired", 3);
            for (String s : want.keySet())
                client.subscribe(s);
            // Delay holds A,2 for 0.495 s, B,0 for 0.5 s, A,50 for 0.375 s and B,200 for 0 s,
            // which gives the Delayed order. Inside the module, M fails only on B,0.
            client.enqueueCSV("In", "A,2", "B,0", "A,50", "B,200");
            // Gather holds In's latest tuple per symbol, B,200 and A,50, and emits when In2
            // arrives: 200 + 10 = 210 for B, then 50 + 1 = 51 for A.
            client.enqueueCSV("In2", "B,10", "A,1");
            // For a, the running sum goes 3, 7, 9, 14. The 4 counts toward the sum but the where
            // clause drops it, and 5 breaks the condition, so elements 3 and 2 remain, at indices
            // 0 and 2. For b, 20 alone exceeds 10.
            client.enqueueCSV("L", "a,3,4,2,5", "b,20,1,1,1");
            // With a 2.0-second interval, the beats are a null-valued beat at the first timestamp,
            // then the first input, then null beats two and four seconds on, then the second input
            // five seconds on.
            client.enqueueCSV("T", "2020-01-01 00:00:00.000,1", "2020-01-01 00:00:05.000,2");
            // The interleaving sets the order values the patterns see: x at 1, y at 5, z at 8, q
            // at 9 and w at 30.
            client.enqueueCSV("PA", "x,1");
            client.enqueueCSV("PB", "y,5");
            client.enqueueCSV("PA", "z,8", "q,9");
            // w at 30 moves the order value past 18 and 19, the window ends of z and q. That emits
            // them with late = t + 100, giving 108 and 109; x was answered by y at 5. For P2, x, z
            // and q each lie within 10 of y, while w has no PA tuple within 10 (30 - 9 = 21).
            client.enqueueCSV("PB", "w,30");
            Map<String, List<String>> out = InProcessSbd.dequeue(client, want);
            // keep last: each key's latest In tuple meets its In2 tuple
            assertEquals(List.of("B,210", "A,51"), out.get("Gathered"));
            // each tuple held (200 - qty) / 400 seconds: the later tuples, held less, overtake the earlier
            assertEquals(List.of("B,200", "A,50", "A,2", "B,0"), out.get("Delayed"));
            // Decided writes the input and the action values as quoted nested tuples, followed by
            // the rule id. Non-matching tuples are kept with null actions and a null id because
            // emit-non-matching-tuples is true.
            assertEquals(List.of("\"A,2\",null,null", "\"B,0\",null,null", "\"A,50\",\"0.05,mid A\",a-mid",
                "\"B,200\",\"0.1,bulk\",big"), out.get("Decided"));
            // The operator name gives the path of M inside the reference Ref. The description is
            // the division error with Re's prefix.
            assertEquals(List.of("default.Ref.M,inner: / by zero"), out.get("Errors"));
            // the running sum passes 10 at 5 (a) and at once (b); 4 fails the where clause
            assertEquals(List.of("a,3,0", "a,2,2"), out.get("Iterated"));
            // the order value's advance to 30 polls: x had an answer within 10, z and q had none
            assertEquals(List.of("z,108", "q,109"), out.get("Unanswered"));
            // && is the template's and: each input1 tuple within 10 of the input2 tuple
            assertEquals(List.of("x,1,y,5", "z,8,y,5", "q,9,y,5"), out.get("Paired"));
            // Only the leading characters of the first tick's text are checked, not its time.
            assertTrue(out.get("Ticks").get(0).startsWith("20"), out.get("Ticks").toString());
            // Only the first five beats are compared.
            assertEquals(List.of("2020-01-01 00:00:00.000+0000,null", "2020-01-01 00:00:00.000+0000,1",
                "2020-01-01 00:00:02.000+0000,null", "2020-01-01 00:00:04.000+0000,null",
                "2020-01-01 00:00:05.000+0000,2"), out.get("Beats").subList(0, 5));
            client.shutdown();
        } finally {
            client.close();
            sbd.join(30000);
        }
    }
}
