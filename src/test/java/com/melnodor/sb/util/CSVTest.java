/*
 * Exercises CSV reading and writing. readCSVLine splits one line into strings, or, given a Tuple,
 * converts each field to the type its schema declares. writeCSVLine and writeField produce text
 * that readCSVLine reads back to the same values. The tests cover quoting, the unquoted null
 * marker, broken quotes, and nested tuples and lists.
 */
package com.melnodor.sb.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;

class CSVTest {

    @Test
    void splitsPlainQuotedAndEmptyFields() throws Exception {
        // Spaces around a field are kept, two adjacent commas give an empty string, and an empty
        // line still yields one empty field.
        assertArrayEquals(new String[] { "a", " b ", "", "c" }, CSV.readCSVLine("a, b ,,c", CSV.DEFAULT_FORMAT));
        // Inside quotes a comma is data and a doubled quote stands for one quote; the trailing
        // comma adds a final empty field.
        assertArrayEquals(new String[] { "x,y", "say \"hi\"", "" }, CSV.readCSVLine("\"x,y\",\"say \"\"hi\"\"\",", CSV.DEFAULT_FORMAT));
        assertArrayEquals(new String[] { "" }, CSV.readCSVLine("", CSV.DEFAULT_FORMAT));
        // With the tab format only the tab separates fields, so the comma stays inside the first
        // field.
        assertArrayEquals(new String[] { "a,b", "c" }, CSV.readCSVLine("a,b\tc", CSV.TAB_FORMAT_INFO));
    }

    @Test
    void nullStringOnlyWhenUnquoted() throws Exception {
        // Unquoted, null reads as a Java null; quoted, it stays the four-letter string.
        assertArrayEquals(new String[] { null, "null" }, CSV.readCSVLine("null,\"null\"", CSV.DEFAULT_FORMAT));
    }

    @Test
    void rejectsBrokenQuoting() {
        assertThrows(CSVParseException.class, () -> CSV.readCSVLine("\"open,b", CSV.DEFAULT_FORMAT));
        // An unclosed quote and text straight after a closing quote are both parse errors.
        assertThrows(CSVParseException.class, () -> CSV.readCSVLine("\"a\"b,c", CSV.DEFAULT_FORMAT));
    }

    @Test
    void quotesOnlyWhatNeedsItAndReadsBack() throws Exception {
        String line = CSV.writeCSVLine(CSV.DEFAULT_FORMAT, "plain", "a,b", "q\"q", " pad", "null", null, "");
        // Only values with a comma, a quote, a leading space, or the text null get quotes. A Java
        // null is written bare as null and an empty string as nothing, so the two stay distinct
        // when read back.
        assertEquals("plain,\"a,b\",\"q\"\"q\",\" pad\",\"null\",null,", line);
        assertArrayEquals(new String[] { "plain", "a,b", "q\"q", " pad", "null", null, "" }, CSV.readCSVLine(line, CSV.DEFAULT_FORMAT));

        StringBuilder sb = new StringBuilder();
        // With these flags writeField quotes even a plain value that would otherwise go out bare.
        CSV.writeField(sb, CSV.DEFAULT_FORMAT, true, "x", true);
        assertEquals("\"x\"", sb.toString());
    }

    @Test
    void fillsTupleFieldsIncludingNestedTupleAndNulls() throws Exception {
        Schema inner = new Schema(null, new Schema.Field("x", DataType.INT), new Schema.Field("y", DataType.STRING));
        Schema schema = new Schema(null, new Schema.Field("i", DataType.INT), new Schema.Field("s", DataType.STRING),
            new Schema.Field("d", DataType.DOUBLE), new Schema.Field("t", CompleteDataType.forTuple(inner)));
        Tuple t = schema.createTuple();
        // The empty third field becomes a null double rather than an error. The quoted fourth
        // field holds the nested tuple's own CSV line, 3 and "q,r", which is parsed again against
        // the inner schema.
        CSV.readCSVLine("7, hi ,,\"3,\"\"q,r\"\"\"", CSV.DEFAULT_FORMAT, t);
        assertEquals(7, t.getField(0));
        assertEquals(" hi ", t.getField(1));
        assertTrue(t.isNull(2));
        Tuple nested = (Tuple) t.getField(3);
        assertEquals(3, nested.getField(0));
        assertEquals("q,r", nested.getField(1));
        // A line with fewer fields than the schema has is refused.
        assertThrows(CSVParseException.class, () -> CSV.readCSVLine("1,2", CSV.DEFAULT_FORMAT, t));

        // lists of tuples and of lists: each element is read as Tuple.toString writes it
        Tuple l = new Schema(null, new Schema.Field("l", CompleteDataType.forList(CompleteDataType.forTuple(inner))),
            new Schema.Field("ll", CompleteDataType.forList(CompleteDataType.forIntList()))).createTuple();
        // Each list is one quoted field whose elements carry their own CSV quoting, so quotes
        // double at every level. The toString check shows the tuple writes back exactly the text
        // it read.
        CSV.readCSVLine("\"[\"\"1,\"\"\"\"a,b\"\"\"\"\"\",null]\",\"[\"\"[1,2]\"\",[3]]\"", CSV.DEFAULT_FORMAT, l);
        assertEquals("\"[\"\"1,\"\"\"\"a,b\"\"\"\"\"\",null]\",\"[\"\"[1,2]\"\",[3]]\"", l.toString());
    }
}
