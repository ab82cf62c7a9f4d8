/*
 * Tests the application IR: two trees read from XML are compared with DiffVisitorIr.diff, and the
 * recursive collect helper flattens the resulting change tree into its leaf changes so that each
 * test can count and inspect them. Other tests check that required attributes are validated into a
 * TypecheckErrors collector, that the XML reader refuses a data construct of unknown type and a
 * box with no type, and that deepSet copies one operator list into another while keeping the
 * target's element objects.
 */
package com.melnodor.sb.ir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.ir.diff.ChangeSide;
import com.melnodor.sb.ir.diff.IChangeContainer;
import com.melnodor.sb.ir.diff.IChangeElement;
import com.melnodor.sb.ir.parameters.QueryOperatorParamsIr;
import com.melnodor.sb.ir.parameters.SeqNumParamsIr;
import com.melnodor.sb.ir.visitor.DiffVisitorIr;
import com.melnodor.sb.ir.visitor.ValidateRequiredVisitorIr;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Xml;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Rules of the IR: diffs find changed operator params, required attributes are enforced, and bad
 * input is refused.
 */
public class IrRulesTest
{
    @Test
    public void diffReportsAChangedOperatorParameter() throws Exception
    {
        // Both trees come from the same sample text, so diffing them must give an empty change
        // tree; this baseline makes the one edit below the only possible change.
        AppIr old = XmlRoundTripTest.read(XmlRoundTripTest.SAMPLE);
        AppIr current = XmlRoundTripTest.read(XmlRoundTripTest.SAMPLE);
        assertFalse(DiffVisitorIr.diff(current, "cur", old, "old").hasChildren());

        // The cast relies on the sample's Store box having query operator params; its operation
        // starts as WRITE, as the old-value check below shows.
        QueryOperatorParamsIr params = (QueryOperatorParamsIr) current.operators().getByName("Store").getOpParams();
        params.setOperation(QueryTypecheckInfo.QueryOperation.READ);
        // The current tree goes first and the old one second; the two labels prefix the element
        // GUIDs, giving for example "cur.box.Store.operation".
        IChangeContainer<AppIr> diff = DiffVisitorIr.diff(current, "cur", old, "old");

        List<IChangeElement<?>> changes = new ArrayList<IChangeElement<?>>();
        // Only leaf changes are counted, so the containers for the application, the operator list
        // and Store do not add to the count of one.
        collect(diff, changes);
        assertEquals(1, changes.size(), changes.toString());
        IChangeElement<?> change = changes.get(0);
        assertEquals("operation", change.getName());
        assertEquals(IChangeElement.ChangeType.MODIFICATION, change.getChange());
        // Typed parameter values come wrapped in Loc, so getValue is needed to compare them with
        // the enum constants.
        assertEquals(QueryTypecheckInfo.QueryOperation.READ, ((com.melnodor.sb.util.Loc<?>) change.getCurrentValue()).getValue());
        assertEquals(QueryTypecheckInfo.QueryOperation.WRITE, ((com.melnodor.sb.util.Loc<?>) change.getOldValue()).getValue());
        assertEquals("cur.box.Store.operation", change.getCurrentGuid());
        // Store's container is found on the current side, so the leaf change is reported under its
        // operator.
        assertNotNull(diff.findElement("Store", ChangeSide.CURRENT));
    }

    @Test
    public void diffReportsAChangedLegacyParameter() throws Exception
    {
        // In the expression param, "&gt;" is the XML escape for '>', so the value read back is
        // "qty >= 100".
        String app = "<application version=\"11.0.0\"><stream name=\"In\"><schema><field name=\"qty\" type=\"int\"/></schema>"
            + "</stream><box name=\"Big\" type=\"filter\"><input port=\"1\" stream=\"In\"/><output port=\"1\" stream=\"Out\"/>"
            + "<param name=\"expression.0\" value=\"qty &gt;= 100\"/></box><output-stream name=\"Out\"/></application>";
        AppIr old = XmlRoundTripTest.read(app);
        // "100" occurs only in the filter expression, so this replace changes exactly that one
        // legacy param.
        AppIr current = XmlRoundTripTest.read(app.replace("100", "50"));

        List<IChangeElement<?>> changes = new ArrayList<IChangeElement<?>>();
        collect(DiffVisitorIr.diff(current, "cur", old, "old"), changes);
        assertEquals(1, changes.size(), changes.toString());
        IChangeElement<?> change = changes.get(0);
        assertEquals("expression.0", change.getName());
        assertEquals(IChangeElement.ChangeType.MODIFICATION, change.getChange());
        // Legacy param values are compared through String.valueOf, which gives the plain
        // expression text with no wrapper.
        assertEquals("qty >= 50", String.valueOf(change.getCurrentValue()));
        assertEquals("qty >= 100", String.valueOf(change.getOldValue()));
    }

    /** Java operator properties and join expressions have no child attributes; their changes are still reported. */
    @Test
    public void diffReportsAChangedJavaPropertyAndJoinExpression() throws Exception
    {
        String app = "<application version=\"11.0.0\"><stream name=\"In\"><schema><field name=\"q\" type=\"int\"/></schema></stream>"
            + "<box name=\"Jv\" type=\"java\"><input port=\"1\" stream=\"In\"/><output port=\"1\" stream=\"O\"/>"
            + "<param name=\"java-class\" value=\"C\"/><param name=\"tag\" value=\"a\"/></box><box name=\"J\" type=\"join\">"
            + "<input port=\"1\" stream=\"In\"/><input port=\"2\" stream=\"In\"/><output port=\"1\" stream=\"P\"/>"
            + "<param name=\"expression-name.0\" value=\"x\"/><param name=\"expression.0\" value=\"input1.q\"/></box></application>";
        List<IChangeElement<?>> changes = new ArrayList<IChangeElement<?>>();
        // Replacing the quoted "a" changes only the java box's tag property, and replacing
        // input1.q changes only the join expression; the property change is reported under its
        // name, "tag", and the expression change under "value".
        collect(DiffVisitorIr.diff(XmlRoundTripTest.read(app.replace("\"a\"", "\"b\"").replace("input1.q", "input2.q")), "cur",
                XmlRoundTripTest.read(app), "old"), changes);
        // The names are sorted, so the test does not depend on the order in which the diff visits
        // the two boxes.
        assertEquals("[tag, value]", changes.stream().map(IChangeElement::getName).sorted().toList().toString(), changes.toString());
    }

    @Test
    public void fieldNamesFollowTheFieldSpec() throws Exception
    {
        QueryOperatorParamsIr params = (QueryOperatorParamsIr) XmlRoundTripTest.read(XmlRoundTripTest.SAMPLE)
            .operators().getByName("Store").getOpParams();
        // getFieldNames reads the current field spec, so after setFieldSpec it gives the new
        // names, and after adding to the returned spec it shows the addition in insertion order.
        assertEquals("[id]", params.getFieldNames().toString());
        QueryOperatorParamsIr.FieldSpec spec = new QueryOperatorParamsIr.FieldSpec(Location.NOWHERE);
        spec.add(new QueryOperatorParamsIr.Field("sym", "input1.sym"));
        params.setFieldSpec(spec);
        assertEquals("[sym]", params.getFieldNames().toString());
        params.getFieldSpec().add(new QueryOperatorParamsIr.Field("id", "input1.id"));
        assertEquals("[sym, id]", params.getFieldNames().toString());
        params.setFieldSpec(null);
        // With no field spec set, the field names are an empty list and no exception is thrown.
        assertEquals("[]", params.getFieldNames().toString());
    }

    /**
     * Depth-first walk: a container is never added itself, only its non-container descendants, in
     * the order its getChildren returns them.
     */
    private static void collect(IChangeElement<?> element, List<IChangeElement<?>> out)
    {
        if (element instanceof IChangeContainer)
        {
            for (IChangeElement<?> child : ((IChangeContainer<?>) element).getChildren())
                collect(child, out);
        }
        else
        {
            out.add(element);
        }
    }

    @Test
    public void missingRequiredAttributeIsRefused()
    {
        // Only the output field is set, so validation reports exactly one error, for the missing
        // sequence id.
        SeqNumParamsIr params = new SeqNumParamsIr(Location.NOWHERE);
        params.outputField().set("n");
        TypecheckErrors errors = new TypecheckErrors();
        ValidateRequiredVisitorIr.validate(errors, params);
        assertEquals(1, errors.size(), errors.toString());

        params.sequenceId().set("seq");
        // A new collector is used, so the error from the first check is not counted in the second.
        errors = new TypecheckErrors();
        ValidateRequiredVisitorIr.validate(errors, params);
        assertTrue(errors.isEmpty(), errors.toString());
    }

    @Test
    public void unknownDataConstructTypeIsRefused()
    {
        // An unknown data type must be refused with an exception whose message names the bad type.
        String bogus = "<application><data name=\"d\" type=\"bogus\"/></application>";
        StreamBaseException e = assertThrows(StreamBaseException.class,
                () -> XmlVisitorIr.In.readApplicationDoc(Xml.parseString(bogus)));
        assertTrue(e.getMessage().contains("bogus"), e.getMessage());
        // A box with no type attribute is refused too, with its own message.
        e = assertThrows(StreamBaseException.class,
                () -> XmlVisitorIr.In.readApplicationDoc(Xml.parseString("<application><box name=\"b\"/></application>")));
        assertTrue(e.getMessage().contains("Operator has no type"), e.getMessage());
    }

    @Test
    public void deepSetUpdatesListElementsInPlace() throws Exception
    {
        AppIr target = XmlRoundTripTest.read(XmlRoundTripTest.SAMPLE);
        AppIr source = XmlRoundTripTest.read(XmlRoundTripTest.SAMPLE);
        source.operators().getByName("Store").description().set("changed");
        OperatorIr before = target.operators().getByName("Store");
        // deepSet updates the target's existing elements: Store keeps the same object but takes
        // the source's description, and afterwards the whole target equals the source.
        target.operators().deepSet(source.operators());
        assertSame(before, target.operators().getByName("Store"));
        assertEquals("changed", before.description().get());
        assertEquals(source, target);
    }
}
