/*
 * Checks that XmlVisitorIr reads EventFlow XML into an AppIr and writes it back unchanged, and
 * that the parsed IR exposes the expected values. read parses text with Xml.parseString and passes
 * the document to readApplicationDoc. normalize puts source and written XML into one comparable
 * form: whitespace between tags and the first version attribute are dropped. SAMPLE covers named
 * schemas with a parent schema, list and nested tuple fields, a table schema with indexes, a query
 * table, a query box and a module reference, while SIMPLE covers a filter and a map. Both samples
 * and both helpers are package-visible and are reused by IrRulesTest.
 */
package com.melnodor.sb.ir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.sb.ir.parameters.GenericOpParamsIr;
import com.melnodor.sb.ir.parameters.QueryDataParamsIr;
import com.melnodor.sb.ir.parameters.QueryOperatorParamsIr;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.util.Xml;

import org.junit.jupiter.api.Test;

/**
 * An EventFlow application (schemas, a table schema, streams, a query table, operators with
 * params, a module reference) read into an AppIr and written back gives the same XML.
 */
public class XmlRoundTripTest
{
    /**
     * Store is a write query keyed on id with key-value.0 bound to input1.id; IrRulesTest flips
     * its operation and edits its description. The module reference passes ${LIMIT} through
     * unchanged and asks for 2 concrete instances.
     */
    static final String SAMPLE = """
        <application version="11.0.0">
            <memory-model-settings/>
            <type-metadata fully-qualified-name="com.example.Trades" type="module"/>
            <import from="com.example.Common" item="Price"/>
            <parameters>
                <parameter default="100" name="LIMIT"/>
            </parameters>
            <named-schemas>
                <schema name="Point">
                    <field name="x" type="double"/>
                    <field name="y" type="double"/>
                </schema>
                <schema name="Order">
                    <parent-schemas>
                        <parent-schema schema="Point"/>
                    </parent-schemas>
                    <field name="id" type="int"/>
                    <field name="tags" type="list">
                        <element-type type="string"/>
                    </field>
                    <field name="where" type="tuple" value="Point"/>
                    <field name="extra" type="tuple">
                        <schema>
                            <field name="note" type="string"/>
                        </schema>
                    </field>
                </schema>
            </named-schemas>
            <constant expr="2" name="FACTOR"/>
            <table-schemas>
                <table-schema name="OrderTable" schema="Order">
                    <primary-index type="hash">
                        <field name="id"/>
                    </primary-index>
                    <secondary-index type="btree">
                        <field name="x"/>
                    </secondary-index>
                </table-schema>
            </table-schemas>
            <dynamic-variable initial-expression="0" name="count" setter-expression="count + 1" setter-stream="Orders"/>
            <stream name="Orders" schema="Order"/>
            <data name="Table" type="querytable">
                <param name="table-schema" value="OrderTable"/>
                <param name="shared" value="true"/>
            </data>
            <box name="Store" type="query">
                <input port="1" stream="Orders"/>
                <output port="1" stream="Stored"/>
                <dataref id="querytable" name="Table"/>
                <param name="operation" value="write"/>
                <param name="where" value="primary-key"/>
                <param name="key-field.0" value="id"/>
                <param name="key-value.0" value="input1.id"/>
                <param name="write-type" value="insert"/>
                <param name="if-write-fails" value="ignore"/>
                <param name="no-match-mode" value="nothing"/>
                <param name="order-by-direction" value="none"/>
            </box>
            <module-reference file="com.example.Sub" name="Sub">
                <input dispatch="round-robin" name="In" port="1" stream="Stored"/>
                <output name="Out" port="1" stream="Done"/>
                <parameter-bindings>
                    <binding name="LIMIT" value="${LIMIT}"/>
                </parameter-bindings>
                <multiplicity number="2" type="concrete"/>
            </module-reference>
            <output-stream name="Done"/>
        </application>
        """;

    /**
     * The stream In declares its schema inline with no name, and the filter expression uses the
     * &gt; entity, which reads back as "qty > 100".
     */
    static final String SIMPLE = """
        <application version="11.0.0">
            <stream name="In">
                <schema>
                    <field name="symbol" type="string"/>
                    <field name="qty" type="int"/>
                </schema>
            </stream>
            <box name="Big" type="filter">
                <input port="1" stream="In"/>
                <output port="1" stream="BigOnes"/>
                <param name="expression.0" value="qty &gt; 100"/>
            </box>
            <box name="Twice" type="map">
                <input port="1" stream="BigOnes"/>
                <output port="1" stream="Out"/>
                <target-list>
                    <item name="input" selection="all"/>
                    <expressions>
                        <include field="qty2">qty * 2</include>
                    </expressions>
                </target-list>
            </box>
            <output-stream name="Out"/>
        </application>
        """;

    /**
     * Every call builds a new AppIr, so two reads of one text give separate objects that compare
     * equal.
     */
    static AppIr read(String text) throws Exception
    {
        return XmlVisitorIr.In.readApplicationDoc(Xml.parseString(text));
    }

    /** Whitespace between elements and the version stamp do not count. */
    static String normalize(String xml) throws Exception
    {
        // Both the source and the written XML pass through the same parse and serialize calls, so
        // they share one textual form before the regex steps.
        String s = Xml.serialize(Xml.parseString(xml).getDocumentElement(), false);
        // For example, an application element with version="11.0.0" followed by a newline and
        // spaces before a child element becomes the bare application tag directly followed by the
        // child. replaceFirst removes only the first version attribute, which is the one on the
        // application element.
        return s.replaceAll(">\\s+<", "><").replaceFirst(" version=\"[^\"]*\"", "").trim();
    }

    @Test
    public void readsAndWritesBackTheSameXml() throws Exception
    {
        AppIr app = read(SAMPLE);
        String written = XmlVisitorIr.toXml(app);
        // Text equality checks structure and values; the next line also checks that the written
        // XML reads back to an equal IR.
        assertEquals(normalize(SAMPLE), normalize(written));
        assertEquals(app, read(written));

        assertEquals(2, app.namedSchemas().size());
        // The parent schema is held by name, not resolved to its fields.
        assertEquals("Point", app.namedSchemas().getByName("Order").parentSchemas().get(0).getSchemaName());
        assertEquals("Order", app.tableSchemas().getTableSchema("OrderTable").schemaRef().getRefName());
        // getUnwrapKey lists the primary index fields, here the single field id.
        assertEquals("[id]", app.tableSchemas().getTableSchema("OrderTable").primaryIndex().getUnwrapKey().toString());

        OperatorIr store = app.operators().getByName("Store");
        QueryOperatorParamsIr params = (QueryOperatorParamsIr) store.getOpParams();
        // The lower-case "write" in the XML maps to the enum constant WRITE.
        assertEquals("WRITE", params.getOperation().getValue().name());
        // Entry 0 of the field spec pairs key-field.0 with key-value.0.
        assertEquals("input1.id", params.getFieldSpec().get(0).getFieldValue().getString());
        assertEquals("Orders", store.inputPorts().get(0).stream().get());
        assertEquals("Table", store.dataRefs().get(0).getName());

        QueryDataParamsIr table = (QueryDataParamsIr) app.dataConstructs().getByName("Table").dataParams().get();
        assertEquals("OrderTable", table.tableSchemaRef().getRefName());
        // The param text "true" is read as a boolean.
        assertTrue(table.shared().get());

        ModuleRefIr sub = app.moduleRefs().getByName("Sub");
        assertEquals("com.example.Sub", sub.file().get());
        // The dispatch attribute "round-robin" maps to ROUND_ROBIN.
        assertEquals(ModuleDispatchDescriptor.DispatchType.ROUND_ROBIN, sub.inputPorts().get(0).dispatch().get());
        assertEquals("${LIMIT}", sub.parameterBindings().getParam("LIMIT").value().get());
        assertEquals(MultiplicityIr.MultiplicityType.CONCRETE, sub.multiplicity().multiplicityType().get());
    }

    @Test
    public void keepsLegacyParamsAndTargetListsOfSimpleOperators() throws Exception
    {
        AppIr app = read(SIMPLE);
        OperatorIr filter = app.operators().getByName("Big");
        // Filter params stay as named legacy strings, with the entity already decoded.
        assertEquals("qty > 100",
                ((GenericOpParamsIr) filter.getOpParams()).getLegacyParams().get("expression.0").getString());
        GenericOpParamsIr map = (GenericOpParamsIr) app.operators().getByName("Twice").getOpParams();
        // The "input" section comes from the item selecting all input fields, and qty2 is held as
        // an additional expression.
        assertNotNull(map.getTargetList().getSection("input"));
        assertEquals("qty * 2", map.getTargetList().getAdditionalExpressions().get(0).expression().get());

        // The private schema of the stream is kept private (no name), and the load order follows
        // the file.
        assertTrue(app.inputStreams().getByName("In").schemaRef().isPrivate());
        // Load order mixes streams and boxes in file order: In, Big, Twice, Out, so Out is at
        // index 3.
        assertEquals("In", app.getBoxLoadOrder().get(0).getName());
        assertEquals("Out", app.getBoxLoadOrder().get(3).getName());

        String written = XmlVisitorIr.toXml(app);
        // Reading the written XML and writing it again must give identical text, so the output is
        // stable.
        assertEquals(written, XmlVisitorIr.toXml(read(written)));
        // The written XML has no text carrying the gui: prefix.
        assertFalse(written.contains("gui:"));
    }
}
