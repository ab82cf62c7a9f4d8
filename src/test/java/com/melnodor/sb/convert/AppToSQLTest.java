/*
 * Each test parses an EventFlow application, given as an XML string, into an EventFlowApplication
 * and checks that it parsed without errors. It then converts the application with AppToSQL.convert
 * and looks for exact StreamSQL fragments, newlines included, in the resulting text. Most tests
 * also parse that text back with SSQLApplication.parse, so the output must be valid StreamSQL and
 * not only contain the fragments. The applications grow from one filter to routing operators,
 * windows and combining operators, query tables, refused upserts and timing operators, and each
 * covers one group of conversions.
 */
package com.melnodor.sb.convert;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.sb.eventflow.EventFlowApplication;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.ir.builder.InMemoryModuleResolver;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.ModuleParseContext;
import com.melnodor.sb.runtime.RunnableText;
import com.melnodor.sb.streamsql.SSQLApplication;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.Xml;

import org.junit.jupiter.api.Test;

/**
 * A small EventFlow application (input stream, filter, output stream) turned into StreamSQL.
 */
public class AppToSQLTest
{
    /**
     * In has the fields symbol and qty. The box Big passes tuples with qty > 100, written &gt;
     * inside XML, on to Out.
     */
    private static final String APP = """
        <application version="11.0.0">
            <stream name="In">
                <schema>
                    <field name="symbol" type="string"/>
                    <field name="qty" type="int"/>
                </schema>
            </stream>
            <box name="Big" type="filter">
                <input port="1" stream="In"/>
                <output port="1" stream="Out"/>
                <param name="expression.0" value="qty &gt; 100"/>
            </box>
            <output-stream name="Out"/>
        </application>
        """;

    @Test
    public void convertsStreamsAndAFilter() throws Exception
    {
        // The parse context pairs an in-memory module resolver with the test typecheck
        // environment, so nothing is read from files. Every test builds its application this same
        // way.
        EventFlowApplication app = new EventFlowApplication(Xml.parseString(APP), "Simple.sbapp",
                new AppParseContext(new InMemoryModuleResolver(), TypecheckEnv.createTestTypecheckEnv()),
                new ModuleParseContext(6), false, ProgressMonitorWithWarnings.nullMonitor());
        // The error list is used as the failure message, so a parse problem shows its cause here
        // instead of as a confusing conversion failure later.
        assertTrue(app.getErrors().isEmpty(), app.getErrors().toString());

        // convert returns ConversionResults, and getText gives the whole StreamSQL program as one
        // string.
        ConversionResults results = AppToSQL.convert(app);
        String sql = results.getText();
        // Both streams keep their EventFlow names, and each input field appears as its name
        // followed by its type.
        assertTrue(sql.contains("INPUT STREAM In"), sql);
        assertTrue(sql.contains("symbol string"), sql);
        assertTrue(sql.contains("OUTPUT STREAM Out"), sql);
        // The filter expression qty > 100 becomes a WHERE clause. This test checks only for WHERE
        // and the literal 100, not for the exact form.
        assertTrue(sql.contains("WHERE") && sql.contains("100"), sql);
    }

    /**
     * The two-field schema (symbol string, qty int) is pasted into the input streams of APP2 and
     * APP3.
     */
    private static final String S = "<schema><field name=\"symbol\" type=\"string\"/><field name=\"qty\" type=\"int\"/></schema>";

    /** Filter with a non-matching port, map with an error port, split and union: each is printed and the text parses back. */
    private static final String APP2 = "<application version=\"11.0.0\">"
        + "<stream name=\"In\">" + S + "</stream><stream name=\"In2\">" + S + "</stream>"
        + "<box name=\"F\" type=\"filter\"><input port=\"1\" stream=\"In\"/><output port=\"1\" stream=\"A\"/>"
        + "<output port=\"2\" stream=\"B\"/><output port=\"3\" stream=\"C\"/><param name=\"expression.0\" value=\"qty &gt; 100\"/>"
        + "<param name=\"expression.1\" value=\"qty &lt; 10\"/><param name=\"autogen-nomatch-port\" value=\"true\"/></box>"
        + "<box name=\"M\" type=\"map\"><input port=\"1\" stream=\"A\"/><output port=\"1\" stream=\"MA\"/><error-port stream=\"MErr\"/><target-list>"
        + "<item name=\"input\" selection=\"all\"/><expressions><include field=\"q2\">qty*2</include></expressions></target-list></box>"
        + "<box name=\"Sp\" type=\"split\"><input port=\"1\" stream=\"B\"/><output port=\"1\" stream=\"S1\"/>"
        + "<output port=\"2\" stream=\"S2\"/><param name=\"output-count\" value=\"2\"/></box>"
        + "<box name=\"U\" type=\"union\"><input port=\"1\" stream=\"In2\"/><input port=\"2\" stream=\"S1\"/><output port=\"1\" stream=\"UO\"/></box>"
        + "<output-stream name=\"MA\"/><output-stream name=\"S2\"/><output-stream name=\"UO\"/><output-stream name=\"C\"/>"
        + "<output-stream name=\"MErr\"/></application>";

    @Test
    public void operatorsConvertToStreamSQLThatParsesBack() throws Exception
    {
        EventFlowApplication app = new EventFlowApplication(Xml.parseString(APP2), "Ops.sbapp",
                new AppParseContext(new InMemoryModuleResolver(), TypecheckEnv.createTestTypecheckEnv()),
                new ModuleParseContext(6), false, ProgressMonitorWithWarnings.nullMonitor());
        // The application must parse cleanly before any conversion result means anything.
        assertTrue(app.getErrors().isEmpty(), app.getErrors().toString());

        // Each check passes the text as its message, so a failing check prints the whole program.
        String sql = AppToSQL.convert(app).getText();
        // Any text containing WARN fails the test, so every box in APP2 has to convert without
        // one.
        assertTrue(!sql.contains("WARN"), sql);
        // F's two expressions go to A and B in port order. The automatically generated no-match
        // port 3 comes last, as WHERE true INTO C.
        assertTrue(sql.contains("WHERE qty > 100 INTO A\nWHERE qty < 10 INTO B\nWHERE true INTO C;"), sql);
        // the map's error port into an output stream
        assertTrue(sql.contains("CREATE ERROR OUTPUT STREAM MErr ;"), sql);
        // The map keeps all input fields and adds q2. qty*2 is printed with spaces around the
        // operator, and ERROR INTO names the error-port stream.
        assertTrue(sql.contains("qty * 2 AS q2\nFROM A\nINTO MA ERROR INTO MErr;"), sql);
        // A split with output-count 2 becomes one SELECT * FROM B per output, in port order.
        assertTrue(sql.contains("SELECT * FROM B INTO S1;\nSELECT * FROM B INTO S2;"), sql);
        // The union lists its inputs in input-port order: In2 first, then S1.
        assertTrue(sql.contains("UNION In2, S1\nINTO UO;"), sql);
        // Parsing the printed text back, with the same kind of context, checks that it is valid
        // StreamSQL.
        assertNotNull(SSQLApplication.parse(new RunnableText(sql, "Ops.ssql"),
                new AppParseContext(new InMemoryModuleResolver(), TypecheckEnv.createTestTypecheckEnv()),
                new ModuleParseContext(6), ProgressMonitorWithWarnings.nullMonitor()));
    }

    /** An aggregate grouped over a tuple window, a bsort, a tuple join, a gather, a lock, an iterate and a sequence. */
    private static final String APP3 = "<application version=\"11.0.0\">"
        + "<named-schemas><schema name=\"K\"><field name=\"k\" type=\"string\"/></schema></named-schemas>"
        + "<data name=\"ls\" type=\"lockset\"><param name=\"key-schema\" value=\"K\"/></data>"
        + "<stream name=\"In\">" + S + "</stream><stream name=\"Px\"><schema><field name=\"sym\" type=\"string\"/>"
        + "<field name=\"price\" type=\"double\"/></schema></stream>"
        + "<box name=\"Agg\" type=\"aggregate\"><input port=\"1\" stream=\"In\"/><output port=\"1\" stream=\"Sums\"/>"
        + "<param name=\"dimension-name.0\" value=\"d\"/><param name=\"dimension-type.0\" value=\"Tuple\"/>"
        + "<param name=\"dimension-size.0\" value=\"2\"/><param name=\"dimension-advance.0\" value=\"2\"/>"
        + "<param name=\"dimension-partial.0\" value=\"false\"/><param name=\"group-by-name.0\" value=\"symbol\"/>"
        + "<param name=\"group-by.0\" value=\"symbol\"/><target-list><expressions>"
        + "<include field=\"total\">sum(qty)</include></expressions></target-list></box>"
        + "<box name=\"B\" type=\"bsort\"><input port=\"1\" stream=\"In\"/><output port=\"1\" stream=\"Sorted\"/>"
        + "<param name=\"order-on\" value=\"qty\"/><param name=\"sort-type\" value=\"tuple\"/><param name=\"passes\" value=\"2\"/></box>"
        + "<box name=\"J\" type=\"join\"><input port=\"1\" stream=\"In\"/><input port=\"2\" stream=\"Px\"/>"
        + "<output port=\"1\" stream=\"Joined\"/><param name=\"join-by\" value=\"tuples\"/>"
        + "<param name=\"left-window-size\" value=\"10\"/><param name=\"right-window-size\" value=\"10\"/>"
        + "<param name=\"predicate\" value=\"input1.symbol == input2.sym\"/>"
        + "<param name=\"expression-name.0\" value=\"cost\"/><param name=\"expression.0\" value=\"input1.qty * input2.price\"/></box>"
        + "<stream name=\"In2\"><schema><field name=\"symbol\" type=\"string\"/><field name=\"n\" type=\"int\"/></schema></stream>"
        + "<box name=\"G\" type=\"gather\"><input port=\"1\" stream=\"In\"/><input port=\"2\" stream=\"In2\"/>"
        + "<output port=\"1\" stream=\"Gathered\"/><param name=\"key\" value=\"symbol\"/><target-list>"
        + "<item name=\"input1\" selection=\"all\"/><item name=\"input2\" selection=\"none\"><include field=\"n\"/></item>"
        + "</target-list></box>"
        + "<output-stream name=\"Sums\"/><output-stream name=\"Sorted\"/><output-stream name=\"Joined\"/>"
        + "<box name=\"L\" type=\"lock\"><input port=\"1\" stream=\"In\"/><output port=\"1\" stream=\"Locked\"/>"
        + "<dataref id=\"lockset\" name=\"ls\"/><param name=\"key.0\" value=\"symbol\"/></box>"
        + "<box name=\"It\" type=\"iterate\"><input port=\"1\" stream=\"In\"/><output port=\"1\" stream=\"Each\"/>"
        + "<param name=\"iterate-expr\" value=\"list(qty, qty * 2)\"/><param name=\"iterate-where\" value=\"each.element != 4\"/>"
        + "<target-list><item name=\"input\" selection=\"none\"/><expressions><include field=\"symbol\">input.symbol</include>"
        + "<include field=\"x\">each.element</include></expressions></target-list></box>"
        + "<box name=\"Seq\" type=\"seqnum\"><input port=\"1\" stream=\"In\"/><output port=\"1\" stream=\"Numbered\"/>"
        + "<param name=\"sequence-id\" value=\"seq\"/><param name=\"output-field\" value=\"id\"/>"
        + "<param name=\"update-expression\" value=\"seq + 1\"/></box>"
        + "<output-stream name=\"Gathered\"/><output-stream name=\"Locked\"/><output-stream name=\"Each\"/>"
        + "<output-stream name=\"Numbered\"/></application>";

    @Test
    public void windowedAndCombiningOperatorsConvertToStreamSQLThatParsesBack() throws Exception
    {
        EventFlowApplication app = new EventFlowApplication(Xml.parseString(APP3), "Agg.sbapp",
                new AppParseContext(new InMemoryModuleResolver(), TypecheckEnv.createTestTypecheckEnv()),
                new ModuleParseContext(6), false, ProgressMonitorWithWarnings.nullMonitor());
        // APP3 also declares a named schema K and a lockset ls keyed by it, which the lock box
        // refers to through its dataref.
        assertTrue(app.getErrors().isEmpty(), app.getErrors().toString());

        // The aggregate has one tuple dimension with size 2, advance 2 and no partial windows, and
        // it prints as In[SIZE 2 ADVANCE 2 TUPLES].
        String sql = AppToSQL.convert(app).getText();
        // No box in APP3 may bring a WARN into the text.
        assertTrue(!sql.contains("WARN"), sql);
        // each target named once; the group-by without its EventFlow name
        assertTrue(sql.contains("SELECT sum(qty) AS total\nFROM In[SIZE 2 ADVANCE 2 TUPLES]\nGROUP BY symbol\nINTO Sums;"), sql);
        // The bsort's order-on field and its passes value 2 print as ON qty 2 TUPLES.
        assertTrue(sql.contains("BSORT In ON qty 2 TUPLES\nINTO Sorted;"), sql);
        // In the join expression input1.qty * input2.price, each port is read through its stream
        // name (In, Px), and expression-name.0 becomes the alias cost.
        assertTrue(sql.contains("SELECT In.qty * Px.price AS cost\n"), sql);
        // The lock box's dataref names the lockset ls, and key.0 symbol becomes ON symbol.
        assertTrue(sql.contains("LOCK ls FROM In ON symbol\nINTO Locked;"), sql);
        // the sequence value goes out before the setter stream moves the variable on
        assertTrue(sql.contains("SELECT *, seq AS id FROM In\nINTO Numbered;\nSELECT seq + 1 AS id FROM In INTO gen__seqIdSetter;"), sql);
        // The iterate box selects no input fields, so only the two includes, symbol and x, appear.
        // iterate-where becomes WHERE, and iterate-expr becomes FOREACH ... AS element, which the
        // includes read as each.element.
        assertTrue(sql.contains("SELECT In.symbol AS symbol, each.element AS x\nFROM In\nWHERE each.element != 4\n"
                + "FOREACH list(qty, qty * 2) AS element\nINTO Each;"), sql);
        // the second input's field read from the second input
        assertTrue(sql.contains("GATHER (In).symbol AS symbol, (In).qty AS qty, In2.n AS n\nFROM In, In2\nUSING symbol\nINTO Gathered;"), sql);
        // Parsing back also covers the gather, whose key symbol printed as USING symbol and whose
        // second input gave only its included field n.
        assertNotNull(SSQLApplication.parse(new RunnableText(sql, "Agg.ssql"),
                new AppParseContext(new InMemoryModuleResolver(), TypecheckEnv.createTestTypecheckEnv()),
                new ModuleParseContext(6), ProgressMonitorWithWarnings.nullMonitor()));
    }

    /** Query table reads (by primary key with nulls when nothing matches, by a predicate in index order), a forced insert, an insert that updates on a duplicate key and a delete. */
    private static final String APP4 = "<application version=\"11.0.0\"><table-schemas><table-schema name=\"PT\"><schema>"
        + "<field name=\"symbol\" type=\"string\"/><field name=\"price\" type=\"double\"/></schema>"
        + "<primary-index type=\"hash\"><field name=\"symbol\"/></primary-index>"
        + "<secondary-index type=\"btree\"><field name=\"price\"/></secondary-index></table-schema></table-schemas>"
        + "<stream name=\"Asks\"><schema><field name=\"s\" type=\"string\"/><field name=\"min\" type=\"double\"/></schema></stream>"
        + "<data name=\"Prices\" type=\"querytable\"><param name=\"table-schema\" value=\"PT\"/></data>"
        + "<box name=\"Lookup\" type=\"query\"><input port=\"1\" stream=\"Asks\"/><output port=\"1\" stream=\"Answers\"/>"
        + "<dataref id=\"querytable\" name=\"Prices\"/><param name=\"operation\" value=\"read\"/>"
        + "<param name=\"where\" value=\"primary-key\"/><param name=\"key-field.0\" value=\"symbol\"/>"
        + "<param name=\"key-value.0\" value=\"input.s\"/><param name=\"no-match-mode\" value=\"null\"/>"
        + "<param name=\"order-by-direction\" value=\"none\"/><target-list><item name=\"input\" selection=\"all\"/>"
        + "<item name=\"current\" selection=\"all\"/></target-list></box>"
        + "<box name=\"Range\" type=\"query\"><input port=\"1\" stream=\"Asks\"/><output port=\"1\" stream=\"Cheap\"/>"
        + "<dataref id=\"querytable\" name=\"Prices\"/><param name=\"operation\" value=\"read\"/>"
        + "<param name=\"where\" value=\"expression\"/><param name=\"where-expression\" value=\"price &gt;= input.min\"/>"
        + "<param name=\"no-match-mode\" value=\"nothing\"/><param name=\"order-by-direction\" value=\"none\"/>"
        + "<target-list><item name=\"current\" selection=\"all\"/></target-list></box>"
        + "<stream name=\"Quotes\"><schema><field name=\"symbol\" type=\"string\"/><field name=\"price\" type=\"double\"/></schema></stream>"
        + "<box name=\"Store\" type=\"query\"><input port=\"1\" stream=\"Quotes\"/><output port=\"1\" stream=\"Stored\"/>"
        + "<dataref id=\"querytable\" name=\"Prices\"/><param name=\"operation\" value=\"write\"/>"
        + "<param name=\"where\" value=\"primary-key\"/><param name=\"key-field.0\" value=\"symbol\"/>"
        + "<param name=\"key-value.0\" value=\"input.symbol\"/><param name=\"write-type\" value=\"insert\"/>"
        + "<target-list name=\"insert\"><item name=\"input\" selection=\"all\"/></target-list>"
        + "<target-list><item name=\"new\" selection=\"all\"/></target-list>"
        + "<param name=\"if-write-fails\" value=\"force\"/><param name=\"no-match-mode\" value=\"nothing\"/>"
        + "<param name=\"order-by-direction\" value=\"none\"/></box>"
        + "<box name=\"Remove\" type=\"query\"><input port=\"1\" stream=\"Asks\"/><output port=\"1\" stream=\"Removed\"/>"
        + "<dataref id=\"querytable\" name=\"Prices\"/><param name=\"operation\" value=\"delete\"/>"
        + "<param name=\"where\" value=\"primary-key\"/><param name=\"key-field.0\" value=\"symbol\"/>"
        + "<param name=\"key-value.0\" value=\"input.s\"/><param name=\"no-match-mode\" value=\"nothing\"/>"
        + "<param name=\"order-by-direction\" value=\"none\"/><target-list><item name=\"old\" selection=\"all\"/></target-list></box>"
        + "<box name=\"Upsert\" type=\"query\"><input port=\"1\" stream=\"Quotes\"/><output port=\"1\" stream=\"Upserted\"/>"
        + "<dataref id=\"querytable\" name=\"Prices\"/><param name=\"operation\" value=\"write\"/>"
        + "<param name=\"where\" value=\"primary-key\"/><param name=\"key-field.0\" value=\"symbol\"/>"
        + "<param name=\"key-value.0\" value=\"input.symbol\"/><param name=\"write-type\" value=\"insert\"/>"
        + "<param name=\"if-write-fails\" value=\"update\"/><target-list name=\"insert\"><item name=\"input\" selection=\"all\"/></target-list>"
        + "<target-list name=\"update\"><item name=\"input\" selection=\"all\"/><expressions>"
        + "<include field=\"price\">old.price + input.price</include></expressions></target-list>"
        + "<target-list><item name=\"new\" selection=\"all\"/></target-list></box>"
        + "<output-stream name=\"Answers\"/><output-stream name=\"Cheap\"/><output-stream name=\"Stored\"/>"
        + "<output-stream name=\"Removed\"/><output-stream name=\"Upserted\"/></application>";

    @Test
    public void tableQueriesConvertToStreamSQLThatParsesBack() throws Exception
    {
        // APP4's query table Prices uses table schema PT, which has a hash primary index on symbol
        // and a btree secondary index on price. All five query boxes work on this one table.
        EventFlowApplication app = new EventFlowApplication(Xml.parseString(APP4), "Qt.sbapp",
                new AppParseContext(new InMemoryModuleResolver(), TypecheckEnv.createTestTypecheckEnv()),
                new ModuleParseContext(6), false, ProgressMonitorWithWarnings.nullMonitor());
        assertTrue(app.getErrors().isEmpty(), app.getErrors().toString());

        // In every query, input. references are rewritten to the name of the stream feeding the
        // box, such as Asks or Quotes.
        String sql = AppToSQL.convert(app).getText();
        // None of the five query boxes may bring a WARN into the text.
        assertTrue(!sql.contains("WARN"), sql);
        // no match outputs nulls: an outer join; the key equality becomes the WHERE
        assertTrue(sql.contains("SELECT (Asks).s AS s, (Asks).min AS min, (Prices).symbol AS symbol, (Prices).price AS price\n"
                + "FROM Asks OUTER JOIN Prices\nWHERE Prices.symbol == Asks.s\nINTO Answers;"), sql);
        // Range reads by an expression with no-match-mode nothing, so it prints a plain FROM Asks,
        // Prices, and input.min becomes Asks.min. ORDER BY price appears even though
        // order-by-direction is none, in line with the btree index on price.
        assertTrue(sql.contains("FROM Asks, Prices\nWHERE Prices.price >= Asks.min\nORDER BY price\nINTO Cheap;"), sql);
        // a forced insert replaces the row; its output reads the row written
        assertTrue(sql.contains("REPLACE INTO Prices\nSELECT Quotes.symbol AS symbol, (Quotes).price AS price\nFROM Quotes\n"
                + "RETURNING (Prices).symbol AS symbol, (Prices).price AS price\nINTO Stored;"), sql);
        // a delete returns the deleted row, bound as old, through the table's name
        assertTrue(sql.contains("DELETE FROM Prices USING Asks\nWHERE Prices.symbol == Asks.s\n"
                + "RETURNING (Prices).symbol AS symbol, (Prices).price AS price\nINTO Removed;"), sql);
        // the update on a duplicate key leaves the key alone and reads the incoming row as _SB_intermediate
        assertTrue(sql.contains("ON DUPLICATE KEY UPDATE price = Prices.price + _SB_intermediate.price\n"), sql);
        // The REPLACE, DELETE and ON DUPLICATE KEY UPDATE forms, along with both reads, must parse
        // back as StreamSQL.
        assertNotNull(SSQLApplication.parse(new RunnableText(sql, "Qt.ssql"),
                new AppParseContext(new InMemoryModuleResolver(), TypecheckEnv.createTestTypecheckEnv()),
                new ModuleParseContext(6), ProgressMonitorWithWarnings.nullMonitor()));
    }

    /** An insert-or-update from Fills into Book: key sym, the insert's and the update's expressions. */
    private static String upsert(String name, String insert, String update)
    {
        // Builds one query box that inserts into Book keyed by sym (taken from input.sym) and
        // updates when the insert fails. Both target lists select no input fields, so only the
        // given expressions are written. The output stream is named after the box plus Out.
        return "<box name=\"" + name + "\" type=\"query\"><input port=\"1\" stream=\"Fills\"/><output port=\"1\" stream=\"" + name + "Out\"/>"
            + "<dataref id=\"querytable\" name=\"Book\"/><param name=\"operation\" value=\"write\"/>"
            + "<param name=\"where\" value=\"primary-key\"/><param name=\"key-field.0\" value=\"sym\"/>"
            + "<param name=\"key-value.0\" value=\"input.sym\"/><param name=\"write-type\" value=\"insert\"/>"
            + "<param name=\"if-write-fails\" value=\"update\"/><target-list name=\"insert\"><item name=\"input\" selection=\"none\"/>"
            + "<expressions>" + insert + "</expressions></target-list><target-list name=\"update\"><item name=\"input\" selection=\"none\"/>"
            + "<expressions>" + update + "</expressions></target-list><target-list><item name=\"new\" selection=\"all\"/></target-list></box>"
            + "<output-stream name=\"" + name + "Out\"/>";
    }

    /** Updates that read an input field the insert writes changed (Twice) or not at all (Count). */
    private static final String APP4_REFUSED = "<application version=\"11.0.0\"><table-schemas><table-schema name=\"BT\"><schema>"
        + "<field name=\"sym\" type=\"string\"/><field name=\"px\" type=\"double\"/><field name=\"n\" type=\"int\"/></schema>"
        + "<primary-index type=\"hash\"><field name=\"sym\"/></primary-index></table-schema></table-schemas>"
        + "<data name=\"Book\" type=\"querytable\"><param name=\"table-schema\" value=\"BT\"/></data>"
        + "<stream name=\"Fills\"><schema><field name=\"sym\" type=\"string\"/><field name=\"px\" type=\"double\"/>"
        + "<field name=\"qty\" type=\"int\"/></schema></stream>"
        + upsert("Twice", "<include field=\"px\">input.px * 2</include><include field=\"n\">1</include>",
                "<include field=\"px\">input.px</include><include field=\"n\">old.n + 1</include>")
        + upsert("Count", "<include field=\"px\">input.px</include><include field=\"n\">input.qty</include>",
                "<include field=\"n\">old.n + input.qty</include>")
        + "</application>";

    @Test
    public void upsertWhoseUpdateReadsAnInputFieldTheInsertDoesNotWriteUnchangedIsRefused() throws Exception
    {
        // APP4_REFUSED is valid EventFlow, so parsing reports no errors; the refusal comes only
        // from the converter.
        EventFlowApplication app = new EventFlowApplication(Xml.parseString(APP4_REFUSED), "Upsert.sbapp",
                new AppParseContext(new InMemoryModuleResolver(), TypecheckEnv.createTestTypecheckEnv()),
                new ModuleParseContext(6), false, ProgressMonitorWithWarnings.nullMonitor());
        assertTrue(app.getErrors().isEmpty(), app.getErrors().toString());

        // StreamSQL's update would read the row the insert writes (_SB_intermediate), not the input
        String sql = AppToSQL.convert(app).getText();
        // The converter does not throw here: the text itself carries the refusal. Twice inserts px
        // as input.px * 2 but its update reads input.px, so px is the field named.
        assertTrue(sql.contains("update reads input fields [px] that the insert does not write unchanged"), sql);
        // Count's insert writes input.qty into n, not into a field named qty, so its update's read
        // of input.qty is named.
        assertTrue(sql.contains("update reads input fields [qty] that the insert does not write unchanged"), sql);
    }

    /** A heartbeat, a merge, a join by values, a metronome and a pattern. */
    private static final String APP5 = "<application version=\"11.0.0\">"
        + "<stream name=\"In\"><schema><field name=\"qty\" type=\"int\"/><field name=\"t\" type=\"timestamp\"/></schema></stream>"
        + "<stream name=\"In2\"><schema><field name=\"qty\" type=\"int\"/><field name=\"t\" type=\"timestamp\"/></schema></stream>"
        + "<box name=\"HB\" type=\"heartbeat\"><input port=\"1\" stream=\"In\"/><output port=\"1\" stream=\"Beats\"/>"
        + "<param name=\"timestamp-field\" value=\"t\"/><param name=\"interval\" value=\"1\"/></box>"
        + "<box name=\"M\" type=\"merge\"><input port=\"1\" stream=\"In\"/><input port=\"2\" stream=\"In2\"/>"
        + "<output port=\"1\" stream=\"Merged\"/><param name=\"order-on\" value=\"qty\"/></box>"
        + "<box name=\"VJ\" type=\"join\"><input port=\"1\" stream=\"In\"/><input port=\"2\" stream=\"In2\"/>"
        + "<output port=\"1\" stream=\"Near\"/><param name=\"join-by\" value=\"values\"/>"
        + "<param name=\"left-order-on-field\" value=\"qty\"/><param name=\"right-order-on-field\" value=\"qty\"/>"
        + "<param name=\"left-window-size\" value=\"2\"/><param name=\"right-window-size\" value=\"1\"/>"
        + "<param name=\"predicate\" value=\"true\"/><param name=\"expression-name.0\" value=\"lq\"/>"
        + "<param name=\"expression.0\" value=\"input1.qty\"/><param name=\"expression-name.1\" value=\"rq\"/>"
        + "<param name=\"expression.1\" value=\"input2.qty\"/></box>"
        + "<box name=\"Met\" type=\"metronome\"><output port=\"1\" stream=\"Ticks\"/><param name=\"interval\" value=\"1\"/>"
        + "<param name=\"timestamp-field\" value=\"ts\"/></box><output-stream name=\"Ticks\"/>"
        + "<box name=\"P\" type=\"pattern\"><input port=\"1\" stream=\"In\"/><input port=\"2\" stream=\"In2\"/>"
        + "<output port=\"1\" stream=\"Matched\"/><param name=\"template\" value=\"input1 AS a -&gt; input2 AS b\"/>"
        + "<param name=\"window-type\" value=\"VALUE\"/><param name=\"window-size\" value=\"10\"/>"
        + "<param name=\"order-field\" value=\"qty\"/></box><output-stream name=\"Matched\"/>"
        + "<output-stream name=\"Beats\"/><output-stream name=\"Merged\"/><output-stream name=\"Near\"/></application>";

    @Test
    public void heartbeatMergeAndValueJoinConvertToStreamSQLThatParsesBack() throws Exception
    {
        // APP5's two input streams have the same qty and t fields, so the merge, the value join
        // and the pattern all see identical schemas.
        EventFlowApplication app = new EventFlowApplication(Xml.parseString(APP5), "Hb.sbapp",
                new AppParseContext(new InMemoryModuleResolver(), TypecheckEnv.createTestTypecheckEnv()),
                new ModuleParseContext(6), false, ProgressMonitorWithWarnings.nullMonitor());
        assertTrue(app.getErrors().isEmpty(), app.getErrors().toString());

        String sql = AppToSQL.convert(app).getText();
        // The heartbeat, merge, value join, metronome and pattern must all convert without a WARN.
        assertTrue(!sql.contains("WARN"), sql);
        // The heartbeat's interval 1 on timestamp-field t prints as EVERY 1. With no slack
        // parameter given, the text carries SLACK seconds(0.0).
        assertTrue(sql.contains("SELECT * FROM In\nWITH HEARTBEAT ON t EVERY 1 SLACK seconds(0.0)\nINTO Beats;"), sql);
        // The merge's order-on field qty prints as USING qty.
        assertTrue(sql.contains("MERGE In, In2 USING qty INTO Merged;"), sql);
        // a metronome into a declared output stream feeds it through a stream of its own
        assertTrue(sql.contains("CREATE METRONOME Ticks_metronome (ts, 1);\nSELECT * FROM Ticks_metronome INTO Ticks;"), sql);
        // a join by values: the right value within the left value minus the right size and plus the left size
        assertTrue(sql.contains("VJOIN In.qty AS lq, In2.qty AS rq\nFROM In, In2\nWHERE qty BETWEEN qty - 1 AND qty + 2\n"), sql);
        // a pattern's delta fields split at the alias separator, into its output stream
        assertTrue(sql.contains("SELECT a.qty AS a__qty, a.t AS a__t, b.qty AS b__qty, b.t AS b__t\n"
                + "FROM PATTERN (In AS a THEN In2 AS b) WITHIN 10 ON qty\nINTO Matched;"), sql);
        // Parsing back also covers the pattern: its window-size 10 on order-field qty printed as
        // WITHIN 10 ON qty, and its -> template as THEN.
        assertNotNull(SSQLApplication.parse(new RunnableText(sql, "Hb.ssql"),
                new AppParseContext(new InMemoryModuleResolver(), TypecheckEnv.createTestTypecheckEnv()),
                new ModuleParseContext(6), ProgressMonitorWithWarnings.nullMonitor()));
    }
}
