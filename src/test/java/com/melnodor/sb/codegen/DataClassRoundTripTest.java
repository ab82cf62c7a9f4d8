/*
 * Gets a generated data class for a three-field schema from DataClassFactories and checks that it
 * keeps a tuple's values. The values must survive filling from a tuple and turning back into one,
 * writing to bytes and reading back from an offset, and cloning or clearing. It also checks that
 * DataClassCache gives schemas with the same field types a single shared generated type.
 */
package com.melnodor.sb.codegen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.util.ByteArrayUtils;
import com.melnodor.sb.util.ByteOrderedDataOutput;

import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

/**
 * A data class generated (and compiled) for a schema holds a tuple's fields and gives them back:
 * through tuples, through the binary tuple form, and through copies.
 */
class DataClassRoundTripTest {
    /**
     * The schema has int, string and double fields. sample() leaves the double null, which covers
     * the null path.
     */
    private static final Schema SCHEMA = new Schema("rt",
            new Schema.Field("i", CompleteDataType.forInt()),
            new Schema.Field("s", CompleteDataType.forString()),
            new Schema.Field("d", CompleteDataType.forDouble()));

    private static Tuple sample() throws Exception {
        Tuple t = SCHEMA.createTuple();
        t.setInt("i", 42);
        // Fields are set both by name and by Schema.Field, so both setters are exercised.
        t.setString(SCHEMA.getField("s"), "hello");
        t.setNull("d");
        return t;
    }

    @Test
    void holdsAndReadsBackTupleFields() throws Exception {
        // A CaptureManager over an empty CapturedSchemas is passed to the tuple conversions in
        // both directions.
        CaptureManager cm = new CaptureManager(new CapturedSchemas(), null);
        DataClassBase dc = DataClassFactories.getDataClass(SCHEMA);
        dc.populateFromTuple(cm, sample(), null);

        Tuple back = dc.serializeToTuple(null, cm);
        assertEquals(42, back.getInt("i"));
        assertEquals("hello", back.getString("s"));
        assertTrue(back.isNull("d"));
        // The field count follows the schema, which has three fields here.
        assertEquals(3, dc.getFieldCount());

        // a copy holds equal values; clear() nulls everything
        DataClassBase copy = dc.clone();
        assertNotSame(dc, copy);
        // compareTo returning 0 and equal hash codes show that the clone holds the same values as
        // the original.
        assertEquals(0, dc.compareTo(copy));
        assertEquals(dc.hashCode(), copy.hashCode());
        copy.clear();
        // After clear(), even the int field set to 42 reads back as null.
        assertTrue(copy.serializeToTuple(null, cm).isNull("i"));
    }

    @Test
    void binaryFormRoundTrips() throws Exception {
        CaptureManager cm = new CaptureManager(new CapturedSchemas(), null);
        DataClassBase dc = DataClassFactories.getDataClass(SCHEMA);
        dc.populateFromTuple(cm, sample(), null);
        // Bytes are written big-endian into a buffer with initial size 64, and the same byte order
        // is used to read them back.
        ByteOrderedDataOutput out = new ByteOrderedDataOutput(64, ByteOrder.BIG_ENDIAN);
        // written is the number of bytes serialized, starting at offset 0.
        int written = dc.serializeToBytes(out, 0);

        DataClassBase read = DataClassFactories.getDataClass(SCHEMA);
        // read at an offset: the result is the number of bytes read, not the end position
        byte[] shifted = new byte[written + 3];
        // The serialized bytes are copied to start at index 3, leaving three unused bytes in
        // front.
        System.arraycopy(out.getBuffer(), 0, shifted, 3, written);
        int read1 = read.populateFromBytes(shifted, ByteArrayUtils.get(ByteOrder.BIG_ENDIAN), 3, null);
        // Reading from offset 3 must return written, the byte count, not the end position 3 +
        // written.
        assertEquals(written, read1);
        assertEquals(0, dc.compareTo(read));
    }

    @Test
    void schemasWithTheSameTypesShareOneDataClass() {
        Schema other = new Schema("other",
                new Schema.Field("x", CompleteDataType.forInt()),
                new Schema.Field("y", CompleteDataType.forString()),
                new Schema.Field("z", CompleteDataType.forDouble()));
        DataClassGen a = DataClassCache.createSharedDataClass(SCHEMA);
        // This schema differs in its name and its field names, but has the same types in the same
        // order.
        DataClassGen b = DataClassCache.createSharedDataClass(other);
        assertSame(a.getType(), b.getType());
    }
}
