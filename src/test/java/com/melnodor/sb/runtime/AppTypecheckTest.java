/*
 * Tests typechecking of application text into an App. One test follows the graph built for a
 * SELECT … WHERE statement: from the output stream it goes upstream box by box through input port
 * 0 until it reaches the input stream, checking that the links hold in both directions. Other
 * tests check that renaming a schema makes NamedSchemas send its listeners a CHANGED event with
 * the old name, that a duplicate stream name and a non-boolean pattern predicate are reported as
 * StreamBaseException, and that an IMPLEMENTS interface found through a ConfFileResolver rejects
 * an element of the wrong kind.
 */
package com.melnodor.sb.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.sb.DataType;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.ir.NamedSchemasIr;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.sbd.ConfFileResolver;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An application text is typechecked into an App whose operators are wired to their streams
 * through ports, and an application that defines a name twice is rejected.
 */
public class AppTypecheckTest {
    /**
     * The WHERE clause and the computed column make the compiled path more than one box long; qty
     * * 2 on an int field gives an int field named doubled.
     */
    private static final String APP =
        "CREATE INPUT STREAM Trades (symbol string, qty int);\n"
        + "CREATE OUTPUT STREAM Big AS SELECT symbol, qty * 2 AS doubled FROM Trades WHERE qty > 100;\n";

    @Test
    public void operatorsAreWiredToTheirStreams() throws Exception {
        App app = App.createForTest(APP, "trades.ssql");
        Stream in = app.getStream("Trades");
        Stream out = app.getStream("Big");
        assertNotNull(in);
        assertNotNull(out);
        assertTrue(in.isInputStream());
        assertTrue(out.isOutputStream());
        assertEquals(DataType.INT, out.getSchema().getField("doubled").getDataType());

        // Big comes out of a chain of boxes (for SELECT ... WHERE: a filter, then a map) whose
        // first box reads Trades; each box's output port carries the stream its successor reads
        OutputPort source = out.getSource();
        assertNotNull(source);
        Box box = source.getBox();
        // The box behind Big's source port must name Big as the stream on that same port number,
        // so the graph is linked in both directions.
        assertSame(out, box.getOutput(source.getPortNumber()).getStream());
        Box reader = null;
        // The walk follows input 0 upstream for at most 10 hops, so a broken or cyclic chain ends
        // the loop instead of running forever; if no box reading Trades is found, reader stays
        // null and the assertion below fails.
        for (int hops = 0; box != null && hops < 10; hops++) {
            Stream read = box.getInput(0).getStream();
            if (read == in) {
                reader = box;
                break;
            }
            // Each intermediate stream must have a source box and list the box's input port among
            // its targets, or the walk could not continue.
            assertNotNull(read.getSource(), "the intermediate stream " + read.getName() + " has a source");
            assertTrue(read.getTargets().contains(box.getInput(0)));
            box = read.getSource().getBox();
        }
        assertNotNull(reader, "a box upstream of Big reads Trades");
        // Trades must also know the reader as a target, not only the reader know Trades.
        assertTrue(in.getTargets().contains(reader.getInput(0)));
    }

    /** Renaming a local named schema reports the change with the name it had. */
    @Test
    public void aRenamedSchemaIsReportedUnderItsOldName() {
        NamedSchemasIr local = new NamedSchemasIr(Location.NOWHERE);
        SchemaIr s = new SchemaIr("Old");
        local.add(s);
        // NamedSchemas wraps the local IR list and hears of changes made on the SchemaIr itself,
        // so renaming it afterwards fires an event.
        NamedSchemas schemas = new NamedSchemas(local);
        List<NamedSchemas.NamedSchemaListEvent> events = new ArrayList<NamedSchemas.NamedSchemaListEvent>();
        schemas.addListener(events::add);
        s.name().set("New");
        assertEquals(NamedSchemas.NamedSchemaListEvent.CHANGED, events.get(0).getType());
        assertEquals("Old", events.get(0).oldSchemaName.toString());
        // After the rename the schema is found under its new name as the same object, not a copy.
        assertSame(s, schemas.getSchemaIr("New"));
    }

    @Test
    public void aNameDefinedTwiceIsRejected() {
        assertThrows(StreamBaseException.class, () -> App.createForTest(
            "CREATE INPUT STREAM S (a int);\nCREATE INPUT STREAM S (b int);\n", "dup.ssql"));
        // a pattern predicate that is not bool is reported, not thrown raw
        StreamBaseException e = assertThrows(StreamBaseException.class, () -> App.createForTest("""
            <application version="11.0.0"><stream name="A"><schema><field name="v" type="int"/></schema></stream>
            <box name="P" type="pattern"><input port="1" stream="A"/><output port="1" stream="O"/>
            <param name="template" value="input1 AS a"/><param name="window-type" value="TIME"/>
            <param name="window-size" value="5"/><param name="predicate" value="a.v"/></box>
            <output-stream name="O"/></application>""", "p.sbapp"));
        assertTrue(e.getMessage().contains("boolean-valued"), e.getMessage());
    }

    @Test
    public void anInterfaceElementImplementedByTheWrongKindIsRejected(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("Iface.ssql"), "CREATE INPUT STREAM X (a int);\n");
        // The resolver searches the temporary directory, which is where the interface Iface.ssql,
        // declaring X as an input stream, is found.
        AppParseContext ctxt = new AppParseContext(new ConfFileResolver(SBDConf.EMPTY_CONF, List.of(dir.toString()), null),
            TypecheckEnv.createTestTypecheckEnv());
        // The implementing module declares X as an output table, so creation must fail with a
        // message naming both kinds.
        StreamBaseException e = assertThrows(StreamBaseException.class, () -> App.create(
            "IMPLEMENTS Iface;\nCREATE OUTPUT TABLE X (a int) PRIMARY KEY (a);\n", "impl.ssql", ctxt,
            new ModuleParseContext(14), ProgressMonitorWithWarnings.nullMonitor()));
        assertTrue(e.getMessage().contains("X is an output table, but is required to be an input stream"), e.getMessage());
    }
}
