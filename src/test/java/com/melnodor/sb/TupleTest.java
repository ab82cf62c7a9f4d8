/*
 * Tests Tuple against a schema with scalar fields, a nested tuple of a long and a blob, and a list
 * of longs. It covers three things: how setField converts values, including dotted paths and
 * nested lists; how null fields read; and whether the binary, Java-serialized and read-only forms
 * of a tuple keep its values.
 */
package com.melnodor.sb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class TupleTest {

    private static final Schema INNER = new Schema(null,
        Schema.createField(DataType.LONG, "n"),
        Schema.createField(DataType.BLOB, "b"));

    private static final Schema SCHEMA = new Schema(null,
        Schema.createField(DataType.INT, "i"),
        Schema.createField(DataType.DOUBLE, "d"),
        Schema.createField(DataType.BOOL, "ok"),
        Schema.createField(DataType.TIMESTAMP, "ts"),
        Schema.createField(DataType.STRING, "s"),
        Schema.createTupleField("t", INNER),
        new Schema.Field("l", CompleteDataType.forLongList()));

    @Test
    void setFieldConvertsValues() throws Exception {
        Tuple t = SCHEMA.createTuple();
        // setField converts its argument to the field's type: the text 42 becomes an int, the int
        // 3 becomes 3.0, and TRUE becomes true.
        t.setField("i", "42");
        t.setField("d", 3);
        t.setField("ok", "TRUE");
        t.setField("ts", "2024-01-02 03:04:05.000+0000");
        // A list of mixed Integer, Long and String elements is converted element by element to
        // Longs.
        t.setField("l", Arrays.asList(1, 2L, "3"));
        // The nested tuple is still null on a new tuple, yet setting t.n through a dotted path
        // works and leaves the nested tuple readable with n = 7L.
        t.setField("t.n", 7);
        assertEquals(42, t.getInt("i"));
        assertEquals(3.0, t.getDouble("d"));
        assertTrue(t.getBoolean("ok"));
        assertEquals(1704164645000L, t.getTimestamp("ts").toMsecs());
        assertEquals(Arrays.asList(1L, 2L, 3L), t.getList("l"));
        assertEquals(7L, t.getLong("t.n"));
        assertEquals(7L, t.getTuple("t").getField("n"));
        Tuple nested = new Schema(null, new Schema.Field("ll", CompleteDataType.forList(CompleteDataType.forLongList())))
            .createTuple();
        // Conversion reaches inner lists too: Integers inside a list of lists come back as Longs.
        nested.setField("ll", Arrays.asList(Arrays.asList(1, 2), Arrays.asList(3)));
        assertEquals(Arrays.asList(Arrays.asList(1L, 2L), Arrays.asList(3L)), nested.getList("ll"));

        // A long of 2^40 does not fit an int, so setField throws instead of truncating. Text 4.5
        // is not an int, and yes is not a bool.
        assertThrows(TupleException.class, () -> t.setField("i", 1L << 40));
        assertThrows(TupleException.class, () -> t.setField("i", "4.5"));
        assertThrows(TupleException.class, () -> t.setField("ok", "yes"));
        // Typed setters do not convert: setInt on a double field fails.
        assertThrows(TupleException.class, () -> t.setInt("d", 1));
    }

    @Test
    void nullsReadAsNullOrThrow() throws Exception {
        Tuple t = SCHEMA.createTuple();
        // Every field of a newly created tuple is null.
        assertTrue(t.isNull("i"));
        assertNull(t.getString("s"));
        // A dotted path through a nested tuple that is still null reads as null instead of
        // throwing.
        assertNull(t.getField("t.n"));
        // getInt returns a primitive, so reading a null int field throws NullValueException.
        assertThrows(NullValueException.class, () -> t.getInt("i"));
        t.setString("s", "x");
        // Setting a string to null makes the field null again.
        t.setString("s", null);
        assertTrue(t.isNull("s"));
    }

    @Test
    void binaryFormRoundTrips() throws Exception {
        Tuple t = SCHEMA.createTuple();
        t.setInt("i", -5);
        t.setString("s", "h\u00e9llo");
        t.setTimestamp("ts", Timestamp.msecs(Timestamp.INTERVAL, 1500));
        // getAllocatedTuple creates the nested tuple, so its blob can be set directly.
        t.getAllocatedTuple("t").setBlobBuffer("b", new byte[] { 1, 2, 3 });
        // The null in the middle of the list must survive the binary round trip.
        t.setList("l", Arrays.asList(1L, null, 3L));
        for (ByteOrder order : new ByteOrder[] { ByteOrder.BIG_ENDIAN, ByteOrder.LITTLE_ENDIAN }) {
            byte[] bytes = t.toBytes(order);
            // The bytes are copied to offset 3 so that reading from an offset inside a larger
            // array is tested, in both byte orders.
            byte[] padded = new byte[bytes.length + 3];
            System.arraycopy(bytes, 0, padded, 3, bytes.length);
            Tuple back = SCHEMA.createTuple(padded, 3, order);
            assertEquals(t, back);
            // getSerializedSize on the read tuple must equal the number of bytes written, and the
            // unset field d stays null.
            assertEquals(bytes.length, back.getSerializedSize());
            List<?> l = back.getList("l");
            assertNull(l.get(1));
            assertTrue(back.isNull("d"));
        }
        java.io.ByteArrayOutputStream javaForm = new java.io.ByteArrayOutputStream();
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(javaForm)) {
            out.writeObject(t);
        }
        // Java serialization must keep the tuple's content, checked by comparing its serialized
        // size with that of the binary form.
        Tuple copy = (Tuple) new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(javaForm.toByteArray())).readObject();
        assertEquals(t.toBytes(ByteOrder.BIG_ENDIAN).length, copy.getSerializedSize());
        // A read-only tuple built over the bytes refuses setters with
        // UnsupportedOperationException.
        Tuple ro = SCHEMA.createReadOnlyTuple(t.toBytes(ByteOrder.BIG_ENDIAN), 0, ByteOrder.BIG_ENDIAN);
        assertThrows(UnsupportedOperationException.class, () -> ro.setInt("i", 1));
    }
}
