/*
 * Serializes a tuple to bytes and reads those bytes back into an existing tuple. write drives
 * writeTuple and writeValue over a growable Out buffer, and read drives readTuple and readValue
 * over a ByteBuffer, in the same field order. Each tuple is laid out as a zeroed header, then a
 * null mask with one bit per field index, then the values of the non-null fields. Nested tuples
 * and lists carry a 4-byte length prefix, which is filled in after their body is written, so the
 * reader can jump to their end. Both sides must use the same schema and byte order.
 */
package com.melnodor.sb;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes and reads the binary form of a tuple described in {@link Schema}.
 */
final class TupleBinary {
    private TupleBinary() {
    }

    /** The binary form of t. */
    static byte[] write(Tuple t, ByteOrder order) throws TupleException {
        // Out applies the chosen byte order to every int and long that writeValue emits.
        Out out = new Out(order);
        writeTuple(out, t);
        return out.toByteArray();
    }

    /**
     * Reads a binary form at offset into t (every field is set or nulled); returns the bytes read.
     */
    static int read(Tuple t, byte[] buffer, int offset, ByteOrder order) throws TupleException {
        // The buffer wraps the whole array and only the position moves to offset, so the count
        // returned below is relative to offset.
        ByteBuffer in = ByteBuffer.wrap(buffer).order(order);
        try {
            in.position(offset);
            readTuple(in, t);
        } catch (BufferUnderflowException | IndexOutOfBoundsException | IllegalArgumentException e) {
            // A short buffer, a jump past the limit or a negative length surfaces here as a
            // runtime exception and is rethrown as TupleException; TupleExceptions thrown inside
            // pass through unwrapped.
            throw new TupleException("Truncated or corrupt tuple data for schema " + t.getSchema().toHumanString(), e);
        }
        // For example, with offset 10 and a final position of 42, the result is 32 bytes.
        return in.position() - offset;
    }

    // ------------------------------------------------------------------ writing

    private static final class Out extends ByteArrayOutputStream {
        /**
         * An 8-byte buffer reused for every int and long; clear() rewinds it so each value is
         * encoded from index 0, and only the first 4 or 8 bytes are copied out.
         */
        private final ByteBuffer scratch;

        Out(ByteOrder order) {
            scratch = ByteBuffer.allocate(8).order(order);
        }

        void putInt(int v) {
            scratch.clear();
            scratch.putInt(v);
            write(scratch.array(), 0, 4);
        }

        void putLong(long v) {
            scratch.clear();
            scratch.putLong(v);
            write(scratch.array(), 0, 8);
        }

        /**
         * Overwrites 4 bytes already written at pos in the inherited buf without moving the count;
         * pos + 4 must not exceed size(). It is used to back-fill length prefixes.
         */
        void putIntAt(int pos, int v) {
            scratch.clear();
            scratch.putInt(v);
            System.arraycopy(scratch.array(), 0, buf, pos, 4);
        }
    }

    private static void writeTuple(Out out, Tuple t) throws TupleException {
        Schema s = t.getSchema();
        // The header bytes are written as zeros, and readTuple skips them without looking at them.
        for (int i = 0; i < s.getHeaderSize(); i++)
            out.write(0);
        // Field index i sets bit i % 8 of byte i / 8; for example, index 10 sets the value 4 in
        // byte 1.
        byte[] mask = new byte[s.getNullMaskSize()];
        for (Schema.Field f : s.fields())
            if (!t.isNull(f))
                mask[f.getIndex() / 8] |= (byte) (1 << (f.getIndex() % 8));
        out.write(mask, 0, mask.length);
        // Values are written only for fields whose mask bit is set and in fields() order, which
        // readTuple must follow exactly.
        for (Schema.Field f : s.fields())
            if (!t.isNull(f))
                writeValue(out, f.getCompleteDataType(), t.getField(f));
    }

    /**
     * Writes a 4-byte length followed by len bytes of b starting at off.
     */
    private static void writeBytes(Out out, byte[] b, int off, int len) {
        out.putInt(len);
        out.write(b, off, len);
    }

    /**
     * The type decides the encoding; the reader has no type tags, so it must be given the same
     * CompleteDataType.
     */
    private static void writeValue(Out out, CompleteDataType type, Object v) throws TupleException {
        switch (type.getDataType()) {
        case BOOL:
            out.write((Boolean) v ? 1 : 0);
            break;
        case INT:
            out.putInt((Integer) v);
            break;
        case LONG:
            out.putLong((Long) v);
            break;
        case DOUBLE:
            // Raw bits are kept, so the exact NaN bit pattern round-trips.
            out.putLong(Double.doubleToRawLongBits((Double) v));
            break;
        case TIMESTAMP:
            out.putLong(((Timestamp) v).getValue());
            break;
        case STRING: {
            // The length prefix counts UTF-8 bytes, not chars.
            byte[] b = ((String) v).getBytes(StandardCharsets.UTF_8);
            writeBytes(out, b, 0, b.length);
            break;
        }
        case BLOB: {
            ByteArrayView b = (ByteArrayView) v;
            // Only the view's own window of its backing array is written.
            writeBytes(out, b.array(), b.offset(), b.length());
            break;
        }
        case TUPLE: {
            // Reserves a placeholder at pos and patches it with the body length; for example, pos
            // 20 and a 12-byte body give size 36, and 36 - 20 - 4 = 12.
            int pos = out.size();
            out.putInt(0);
            writeTuple(out, (Tuple) v);
            out.putIntAt(pos, out.size() - pos - 4);
            break;
        }
        case LIST: {
            // The prefix covers the element count and every element; each element is a presence
            // byte and then, when present, its value. [5, null] of INT gives 4 + (1 + 4) + 1 = 10.
            int pos = out.size();
            out.putInt(0);
            List<?> l = (List<?>) v;
            out.putInt(l.size());
            for (Object o : l) {
                out.write(o == null ? 0 : 1);
                if (o != null)
                    writeValue(out, type.getElementType(), o);
            }
            out.putIntAt(pos, out.size() - pos - 4);
            break;
        }
        case FUNCTION: {
            // as its JSON text (name, environment, body)
            byte[] b = TupleJSONUtil.typeObjectToJsonString(type, v, java.util.EnumSet.noneOf(TupleJSONUtil.Options.class))
                    .getBytes(StandardCharsets.UTF_8);
            writeBytes(out, b, 0, b.length);
            break;
        }
        default:
            // Any type not listed above, including CAPTURE, cannot be written.
            throw new TupleException("Values of type " + type.toHumanString() + " have no binary form");
        }
    }

    // ------------------------------------------------------------------ reading

    private static void readTuple(ByteBuffer in, Tuple t) throws TupleException {
        Schema s = t.getSchema();
        // Skips the header; a jump past the limit throws IllegalArgumentException, which read
        // converts.
        in.position(in.position() + s.getHeaderSize());
        // The mask size comes from the schema, so a different schema from the writer's misreads
        // everything after this point.
        byte[] mask = new byte[s.getNullMaskSize()];
        in.get(mask);
        // Fields whose bit is clear are nulled, so no earlier value of t survives the read.
        for (Schema.Field f : s.fields()) {
            boolean present = (mask[f.getIndex() / 8] & (1 << (f.getIndex() % 8))) != 0;
            if (present)
                t.setField(f, readValue(in, f.getCompleteDataType()));
            else
                t.setNull(f);
        }
    }

    private static byte[] readBytes(ByteBuffer in) {
        // A negative length is rejected here; a length larger than the remaining bytes makes get
        // throw BufferUnderflowException.
        int len = in.getInt();
        if (len < 0)
            throw new IllegalArgumentException("negative length");
        byte[] b = new byte[len];
        in.get(b);
        return b;
    }

    private static Object readValue(ByteBuffer in, CompleteDataType type) throws TupleException {
        switch (type.getDataType()) {
        case BOOL:
            // Any non-zero byte reads as true.
            return in.get() != 0;
        case INT:
            return in.getInt();
        case LONG:
            return in.getLong();
        case DOUBLE:
            return Double.longBitsToDouble(in.getLong());
        case TIMESTAMP:
            return Timestamp.setValue(in.getLong());
        case STRING:
            return new String(readBytes(in), StandardCharsets.UTF_8);
        case BLOB:
            return ByteArrayView.makeView(readBytes(in));
        case TUPLE: {
            // After the sub-tuple is read, the position is set to the end given by the prefix, so
            // it is the prefix and not readTuple that decides where the next value starts.
            int len = in.getInt();
            int end = in.position() + len;
            Tuple sub = type.getSchema().createTuple();
            readTuple(in, sub);
            in.position(end);
            return sub;
        }
        case LIST: {
            int len = in.getInt();
            int end = in.position() + len;
            // A negative count makes the ArrayList constructor throw IllegalArgumentException,
            // which read converts; a zero presence byte gives a null element.
            int n = in.getInt();
            List<Object> l = new ArrayList<Object>(n);
            for (int i = 0; i < n; i++)
                l.add(in.get() == 0 ? null : readValue(in, type.getElementType()));
            in.position(end);
            return l;
        }
        case FUNCTION:
            // Bad JSON text here surfaces as an unchecked StreamBaseRuntimeException, which read
            // does not catch.
            return TupleJSONUtil.readFunctionFromJSONCatchException(type, new String(readBytes(in), StandardCharsets.UTF_8));
        default:
            throw new TupleException("Values of type " + type.toHumanString() + " have no binary form");
        }
    }
}
