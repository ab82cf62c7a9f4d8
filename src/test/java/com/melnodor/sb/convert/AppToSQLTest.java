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
        EventFlowApplication app = new EventFlowApplication(Xml.parseString(APP), "Simple.sbapp",
                new AppParseContext(new InMemoryModuleResolver(), TypecheckEnv.createTestTypecheckEnv()),
                new ModuleParseContext(6), false, ProgressMonitorWithWarnings.nullMonitor());
        assertTrue(app.getErrors().isEmpty(), app.getErrors().toString());

        ConversionResults results = AppToSQL.convert(app);
        String sql = results.getText();
        assertTrue(sql.contains("INPUT STREAM In"), sql);
        assertTrue(sql.contains("symbol string"), sql);
        assertTrue(sql.contains("OUTPUT STREAM Out"), sql);
        assertTrue(sql.contains("WHERE") && sql.contains("100"), sql);
    }

    private static final String S = "<schema><field name=\"symbol\" type=\"string\"/><field name=\"qty\" type=\"int\"/></schema>";

    /** Filter with a non-matching port, map, split and union: each is printed and the text parses back. */
    private static final String APP2 = "<application version=\"11.0.0\">"
        + "<stream name=\"In\">" + S + "</stream><stream name=\"In2\">" + S + "</stream>"
        + "<box name=\"F\" type=\"filter\"><input port=\"1\" stream=\"In\"/><output port=\"1\" stream=\"A\"/>"
        + "<output port=\"2\" stream=\"B\"/><output port=\"3\" stream=\"C\"/><param name=\"expression.0\" value=\"qty &gt; 100\"/>"
        + "<param name=\"expression.1\" value=\"qty &lt; 10\"/><param name=\"autogen-nomatch-port\" value=\"true\"/></box>"
        + "<box name=\"M\" type=\"map\"><input port=\"1\" stream=\"A\"/><output port=\"1\" stream=\"MA\"/><target-list>"
        + "<item name=\"input\" selection=\"all\"/><expressions><include field=\"q2\">qty*2</include></expressions></target-list></box>"
        + "<box name=\"Sp\" type=\"split\"><input port=\"1\" stream=\"B\"/><output port=\"1\" stream=\"S1\"/>"
        + "<output port=\"2\" stream=\"S2\"/><param name=\"output-count\" value=\"2\"/></box>"
        + "<box name=\"U\" type=\"union\"><input port=\"1\" stream=\"In2\"/><input port=\"2\" stream=\"S1\"/><output port=\"1\" stream=\"UO\"/></box>"
        + "<output-stream name=\"MA\"/><output-stream name=\"S2\"/><output-stream name=\"UO\"/><output-stream name=\"C\"/>"
        + "</application>";

    @Test
    public void operatorsConvertToStreamSQLThatParsesBack() throws Exception
    {
        EventFlowApplication app = new EventFlowApplication(Xml.parseString(APP2), "Ops.sbapp",
                new AppParseContext(new InMemoryModuleResolver(), TypecheckEnv.createTestTypecheckEnv()),
                new ModuleParseContext(6), false, ProgressMonitorWithWarnings.nullMonitor());
        assertTrue(app.getErrors().isEmpty(), app.getErrors().toString());

        String sql = AppToSQL.convert(app).getText();
        assertTrue(!sql.contains("WARN"), sql);
        assertTrue(sql.contains("WHERE qty > 100 INTO A\nWHERE qty < 10 INTO B\nWHERE true INTO C;"), sql);
        assertTrue(sql.contains("qty * 2 AS q2\nFROM A\nINTO MA;"), sql);
        assertTrue(sql.contains("SELECT * FROM B INTO S1;\nSELECT * FROM B INTO S2;"), sql);
        assertTrue(sql.contains("UNION In2, S1\nINTO UO;"), sql);
        assertNotNull(SSQLApplication.parse(new RunnableText(sql, "Ops.ssql"),
                new AppParseContext(new InMemoryModuleResolver(), TypecheckEnv.createTestTypecheckEnv()),
                new ModuleParseContext(6), ProgressMonitorWithWarnings.nullMonitor()));
    }
}
