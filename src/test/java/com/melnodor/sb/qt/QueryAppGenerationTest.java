/*
 * Checks query-table applications end to end by writing the XML text to a temporary directory,
 * starting it in an in-process server on a free port and driving it through an admin client. Each
 * test subscribes to its output streams before enqueuing CSV tuples, then waits for a fixed number
 * of tuples per stream and compares their CSV lines in arrival order. The second test builds its
 * application from the first one's text by literal string replacement, so the two share the table
 * and boxes. Each test ends by asking the server to shut down, then closing the client and waiting
 * a bounded time for the server thread.
 */
package com.melnodor.sb.qt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.sb.sbd.InProcessSbd;
import com.melnodor.sb.client.StreamBaseAdminClient;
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
 * An application with a heap query table, a write query (insert, replacing an existing row), a
 * primary-key read that outputs nulls when nothing matches, and a range read on a secondary index
 * is generated and compiled into an archive, and run in sbd: the table, cursor and write
 * generators end to end.
 */
public class QueryAppGenerationTest {
    /**
     * The second test edits this text with exact string replacement, so the AtPrice params and the
     * Stored output-stream line must keep their wording and indentation; the closing delimiter
     * strips eight spaces of indentation, leaving box params indented by eight, which is what that
     * replacement pattern spells out.
     */
    private static final String APP = """
        <application version="11.0.0">
            <table-schemas>
                <table-schema name="PriceTable">
                    <schema>
                        <field name="symbol" type="string"/>
                        <field name="price" type="double"/>
                    </schema>
                    <primary-index type="hash">
                        <field name="symbol"/>
                    </primary-index>
                    <secondary-index type="btree">
                        <field name="price"/>
                        <field name="symbol"/>
                    </secondary-index>
                </table-schema>
            </table-schemas>
            <stream name="Quotes">
                <schema>
                    <field name="symbol" type="string"/>
                    <field name="price" type="double"/>
                </schema>
            </stream>
            <stream name="Asks">
                <schema>
                    <field name="s" type="string"/>
                    <field name="min" type="double"/>
                </schema>
            </stream>
            <data name="Prices" type="querytable">
                <param name="table-schema" value="PriceTable"/>
            </data>
            <box name="Store" type="query">
                <input port="1" stream="Quotes"/>
                <output port="1" stream="Stored"/>
                <dataref id="querytable" name="Prices"/>
                <param name="operation" value="write"/>
                <param name="where" value="primary-key"/>
                <param name="key-field.0" value="symbol"/>
                <param name="key-value.0" value="input.symbol"/>
                <param name="write-type" value="insert"/>
                <target-list name="insert">
                    <item name="input" selection="all"/>
                </target-list>
                <target-list>
                    <item name="new" selection="all"/>
                </target-list>
                <param name="if-write-fails" value="force"/>
                <param name="no-match-mode" value="nothing"/>
                <param name="order-by-direction" value="none"/>
            </box>
            <box name="Lookup" type="query">
                <input port="1" stream="Asks"/>
                <output port="1" stream="Answers"/>
                <dataref id="querytable" name="Prices"/>
                <param name="operation" value="read"/>
                <param name="where" value="primary-key"/>
                <param name="key-field.0" value="symbol"/>
                <param name="key-value.0" value="input.s"/>
                <param name="no-match-mode" value="null"/>
                <param name="order-by-direction" value="none"/>
                <target-list>
                    <item name="input" selection="all"/>
                    <item name="current" selection="all"/>
                </target-list>
            </box>
            <box name="Range" type="query">
                <input port="1" stream="Asks"/>
                <output port="1" stream="Cheap"/>
                <dataref id="querytable" name="Prices"/>
                <param name="operation" value="read"/>
                <param name="where" value="expression"/>
                <param name="where-expression" value="price &gt;= input.min"/>
                <param name="parallel" value="true"/>
                <param name="no-match-mode" value="nothing"/>
                <param name="order-by-direction" value="none"/>
                <target-list>
                    <item name="current" selection="all"/>
                    <expressions>
                        <include field="n">rowNumber</include>
                        <include field="m">rowModificationCount</include>
                    </expressions>
                </target-list>
            </box>
            <box name="AtPrice" type="query">
                <input port="1" stream="Asks"/>
                <output port="1" stream="Exact"/>
                <dataref id="querytable" name="Prices"/>
                <param name="operation" value="read"/>
                <param name="where" value="secondary-key"/>
                <param name="key-field.0" value="price"/>
                <param name="key-value.0" value="input.min + 5"/>
                <param name="no-match-mode" value="nothing"/>
                <param name="order-by-direction" value="none"/>
                <target-list>
                    <item name="current" selection="all"/>
                </target-list>
            </box>
            <output-stream name="Stored"/>
            <output-stream name="Answers"/>
            <output-stream name="Cheap"/>
            <output-stream name="Exact"/>
        </application>
        """;

    @Test
    void appWithTableQueriesRunsInSbd(@TempDir Path dir) throws Exception {
        File app = dir.resolve("prices.sbapp").toFile();
        Files.write(app.toPath(), APP.getBytes(StandardCharsets.UTF_8));
        // The same port goes to the server and to the client URI.
        int port = Util.freePort();
        // The returned thread runs the server and is joined in the finally block.
        Thread sbd = InProcessSbd.start(SBDConf.EMPTY_CONF, app.getAbsolutePath(), port);
        StreamBaseAdminClient client = new StreamBaseAdminClient(new StreamBaseURI("localhost", port));
        try {
            client.subscribe("Answers");
            client.subscribe("Cheap");
            client.subscribe("Exact");
            // the second IBM replaces the first (write-type insert, if-write-fails force)
            client.enqueueCSV("Quotes", "IBM,30.0", "ABC,10.0", "XYZ,20.0", "IBM,31.0");
            // IBM asks at a minimum of 15.0; NONE at 100.0 is absent from the table and above
            // every price.
            client.enqueueCSV("Asks", "IBM,15.0", "NONE,100.0");
            // Counts follow from the data: one Answers line per ask; Cheap gets XYZ 20.0 and IBM
            // 31.0 for the 15.0 ask and nothing for 100.0; Exact matches price 20.0 for the first
            // ask only, so one line.
            Map<String, List<String>> out = InProcessSbd.dequeue(client, Map.of("Answers", 2, "Cheap", 2, "Exact", 1));
            // primary-key read: the row, or nulls when none matches
            assertEquals(List.of("IBM,15.0,IBM,31.0", "NONE,100.0,null,null"), out.get("Answers"));
            // range read on the price index (price >= 15, in price order) with the row number and
            // the table's modification count when the row was written
            assertEquals(List.of("XYZ,20.0,1,2", "IBM,31.0,2,3"), out.get("Cheap"));
            // equality on the first field of the (price, symbol) index: price == 15 + 5
            assertEquals(List.of("XYZ,20.0"), out.get("Exact"));
            // Reached only when all assertions pass; the finally block still closes the client and
            // waits at most 30 seconds for the server thread, so a failure cannot hang the run.
            client.shutdown();
        } finally {
            client.close();
            sbd.join(30000);
        }
    }

    /**
     * Equality on the first field of the (price, symbol) index read in descending symbol order,
     * and a read whose no-match values are given by legacy parameters, with no no-match mode.
     */
    @Test
    void prefixReadOrderAndLegacyNoMatchValues(@TempDir Path dir) throws Exception {
        File app = dir.resolve("variant.sbapp").toFile();
        // Adds a descending direction and symbol as the order-by key to the AtPrice box only,
        // since its no-match and direction lines are the ones following "input.min + 5".
        String variant = APP.replace("input.min + 5\"/>\n        <param name=\"no-match-mode\" value=\"nothing\"/>\n"
            + "        <param name=\"order-by-direction\" value=\"none\"/>", "input.min + 5\"/>\n"
            + "        <param name=\"no-match-mode\" value=\"nothing\"/>\n"
            + "        <param name=\"order-by-direction\" value=\"descending\"/>\n"
            + "        <param name=\"order-by-key-field.0\" value=\"symbol\"/>");
        // String.replace leaves the text unchanged when the pattern is absent, so this guards
        // against the edit silently not applying.
        assertTrue(variant.contains("descending"));
        // Puts a Fallback box just before the Stored output-stream line; it gives no
        // no-match-mode, only the no-match field and value parameters.
        variant = variant.replace("<output-stream name=\"Stored\"/>", """
            <box name="Fallback" type="query">
                <input port="1" stream="Asks"/>
                <output port="1" stream="Fell"/>
                <dataref id="querytable" name="Prices"/>
                <param name="operation" value="read"/>
                <param name="where" value="primary-key"/>
                <param name="key-field.0" value="symbol"/>
                <param name="key-value.0" value="input.s"/>
                <param name="no-match-field.0" value="price"/>
                <param name="no-match-value.0" value="-1.0"/>
                <param name="order-by-direction" value="none"/>
                <target-list>
                    <item name="input" selection="all"/>
                    <item name="current" selection="all"/>
                </target-list>
            </box>
            <output-stream name="Fell"/>
            <output-stream name="Stored"/>""");
        Files.write(app.toPath(), variant.getBytes(StandardCharsets.UTF_8));
        int port = Util.freePort();
        Thread sbd = InProcessSbd.start(SBDConf.EMPTY_CONF, app.getAbsolutePath(), port);
        StreamBaseAdminClient client = new StreamBaseAdminClient(new StreamBaseURI("localhost", port));
        try {
            client.subscribe("Exact");
            client.subscribe("Fell");
            // A, C and B share price 20.0, so one secondary-key read returns several rows and the
            // order-by key decides their order.
            client.enqueueCSV("Quotes", "A,20.0", "C,20.0", "B,20.0", "D,30.0");
            // X at 15.0 looks up price 20.0 and gets C, B, A in descending symbol; D at 25.0 looks
            // up 30.0 and gets D, four Exact lines in all.
            client.enqueueCSV("Asks", "X,15.0", "D,25.0");
            Map<String, List<String>> out = InProcessSbd.dequeue(client, Map.of("Exact", 4, "Fell", 2));
            assertEquals(List.of("C,20.0", "B,20.0", "A,20.0", "D,30.0"), out.get("Exact"));
            // X is not in the table, so the expected line carries X in the key field and -1.0 from
            // the no-match value; D finds its row with price 30.0.
            assertEquals(List.of("X,15.0,X,-1.0", "D,25.0,D,30.0"), out.get("Fell"));
            client.shutdown();
        } finally {
            client.close();
            sbd.join(30000);
        }
    }
}
