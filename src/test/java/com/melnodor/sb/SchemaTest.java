/*
 * Tests the schema class on one schema that mixes a plain field, a nested tuple, a list of tuples,
 * a function type and a capture. It checks that the XML form and the text form both parse back,
 * how dotted field paths are resolved or refused, and that duplicate field names are rejected.
 */
package com.melnodor.sb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringWriter;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;

class SchemaTest {

    /**
     * The nested schema has no name. It is used both as a tuple field and inside the list and
     * function types.
     */
    private static final Schema INNER = new Schema(null,
        Schema.createField(DataType.DOUBLE, "x"),
        Schema.createField(DataType.STRING, "y"));

    private static final Schema SCHEMA = new Schema("s",
        Schema.createField(DataType.INT, "a"),
        Schema.createTupleField("t", INNER),
        new Schema.Field("l", CompleteDataType.forList(CompleteDataType.forTuple(INNER))),
        new Schema.Field("f", CompleteDataType.forFunction(INNER, CompleteDataType.forLong())),
        new Schema.Field("c", CompleteDataType.forCapture("cap")));

    @Test
    void xmlFormRoundTrips() throws Exception {
        StringWriter w = new StringWriter();
        // as_xml gives a DOM node. A default identity transformer turns it into text, which both
        // SchemaUtil.createSchema and the String constructor parse back to an equal schema with
        // the same name and hash.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(SCHEMA.as_xml()), new StreamResult(w));
        Schema back = SchemaUtil.createSchema(w.toString());
        assertEquals(SCHEMA, back);
        assertEquals("s", back.getName());
        assertArrayEquals(SCHEMA.getHash(), back.getHash());
        assertEquals(SCHEMA, new Schema(w.toString()));
    }

    @Test
    void textFormRoundTrips() {
        String text = SCHEMA.toHumanString();
        // In the text form, nested schemas are written inline, a function is written as its
        // argument schema followed by an arrow and its result type, and a capture is written with
        // an @ sign.
        assertEquals("(a int, t (x double, y string), l list((x double, y string)), "
            + "f function(x double, y string) -> long, c @cap)", text);
        Schema back = new Schema(text);
        assertEquals(SCHEMA.getFields().length, back.getFieldCount());
        // The text form carries no schema name, so the parsed schema is compared by sameFieldsAs
        // and field count, not by equals.
        assertEquals(true, SCHEMA.sameFieldsAs(back));
        // An unknown type name in the text makes parsing fail with
        // StreamBaseIllegalArgumentException.
        assertThrows(StreamBaseIllegalArgumentException.class, () -> new Schema("(a int, b nosuchtype)"));
    }

    @Test
    void resolvesFieldPaths() throws Exception {
        assertEquals(DataType.STRING, SCHEMA.getField("t.y").getDataType());
        // The index of the path's last step counts within the nested schema: y is second there, so
        // its index is 1.
        assertEquals(1, SCHEMA.findFieldPath("t", "y").getIndex());
        assertNull(SCHEMA.findField("t.z"));
        // findField returns null both for a name that is missing inside the nested tuple and for a
        // path that steps into a field that is not a tuple.
        assertNull(SCHEMA.findField("a.x"));
        // getFieldIndex does not follow dotted paths, so t.y gives -1 even though getField
        // resolves it.
        assertEquals(-1, SCHEMA.getFieldIndex("t.y"));
        // Where findField would return null, getField throws TupleException instead.
        assertThrows(TupleException.class, () -> SCHEMA.getField("nope"));
    }

    @Test
    void rejectsDuplicateFieldNames() {
        // Two fields with the same name are refused even when their types differ.
        assertThrows(StreamBaseIllegalArgumentException.class, () -> new Schema(null,
            Schema.createField(DataType.INT, "a"), Schema.createField(DataType.LONG, "a")));
    }
}
