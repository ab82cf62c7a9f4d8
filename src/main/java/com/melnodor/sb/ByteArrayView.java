/*
 * Wraps a byte array with an offset and length, so blob values and their slices share one array
 * without copying. The constructor checks the range once; byteAt and subView check indexes against
 * the view, not the array. equals, hashCode and compareTo look only at the bytes in range, so
 * views of different arrays with the same content are equal. makeView turns null into null, and
 * copyBytes gives an independent array.
 */
package com.melnodor.sb;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The value of a blob field: a read-only view of a range of a byte array. The array is shared,
 * not copied, so the caller must not change it afterwards. Compares by content.
 */
public final class ByteArrayView implements Serializable, Comparable<ByteArrayView> {
    private static final long serialVersionUID = 1L;

    private static final byte[] NO_BYTES = new byte[0];
    /**
     * One shared empty view. The class never writes to its array, so a single instance serves
     * every caller.
     */
    public static final ByteArrayView EMPTY = new ByteArrayView(NO_BYTES, 0, 0);

    private final byte[] array;
    private final int offset;
    private final int length;

    private ByteArrayView(byte[] array, int offset, int length) {
        // For example, offset 2 and length 3 on a 4-byte array fail, since 2 + 3 > 4.
        if (offset < 0 || length < 0 || offset + length > array.length)
            throw new IndexOutOfBoundsException("View [" + offset + ", " + (offset + length)
                + ") outside an array of length " + array.length);
        this.array = array;
        this.offset = offset;
        this.length = length;
    }

    /** A view of the whole array; null gives null. */
    public static ByteArrayView makeView(byte[] bytes) {
        return bytes == null ? null : new ByteArrayView(bytes, 0, bytes.length);
    }

    /** A view of length bytes of the array from offset. */
    public static ByteArrayView makeView(byte[] bytes, int offset, int length) {
        return bytes == null ? null : new ByteArrayView(bytes, offset, length);
    }

    /** The bytes of the string in UTF-8. */
    public static ByteArrayView makeView(String s) {
        return s == null ? null : makeView(s.getBytes(StandardCharsets.UTF_8));
    }

    /** The underlying array; the view's bytes start at {@link #offset()}. */
    public byte[] array() {
        return array;
    }

    public int offset() {
        return offset;
    }

    public int length() {
        return length;
    }

    /** The byte at index i of the view. */
    public byte get(int i) {
        return byteAt(i);
    }

    /** A view of len bytes of this view from index from; the bytes are shared. */
    public ByteArrayView slice(int from, int len) {
        return subView(from, len);
    }

    public byte byteAt(int i) {
        if (i < 0 || i >= length)
            throw new IndexOutOfBoundsException("Index " + i + " of a blob of length " + length);
        // Indexes are relative to the view: with offset 4, byteAt(0) reads array[4].
        return array[offset + i];
    }

    /** A new array holding the view's bytes. */
    public byte[] copyBytes() {
        return Arrays.copyOfRange(array, offset, offset + length);
    }

    /** A view of part of this view. */
    public ByteArrayView subView(int from, int len) {
        // Offsets add up: sliced from 2, a view at offset 4 gives a view at array offset 6.
        if (from < 0 || len < 0 || from + len > length)
            throw new IndexOutOfBoundsException("Range [" + from + ", " + (from + len) + ") of a blob of length " + length);
        return new ByteArrayView(array, offset + from, len);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof ByteArrayView))
            return false;
        ByteArrayView v = (ByteArrayView) o;
        return Arrays.equals(array, offset, offset + length, v.array, v.offset, v.offset + v.length);
    }

    @Override
    public int hashCode() {
        int h = 1;
        // The same formula as Arrays.hashCode, applied to the range only, so views that are equal
        // by content hash alike.
        for (int i = offset; i < offset + length; i++)
            h = 31 * h + array[i];
        return h;
    }

    /** Unsigned lexicographic order of the bytes. */
    @Override
    public int compareTo(ByteArrayView o) {
        // Unsigned, so 0x80 sorts after 0x7F rather than before 0. A view that is a prefix of
        // another sorts first.
        return Arrays.compareUnsigned(array, offset, offset + length, o.array, o.offset, o.offset + o.length);
    }

    /** The bytes read as UTF-8 text. */
    @Override
    public String toString() {
        // Malformed UTF-8 becomes replacement characters rather than an error.
        return new String(array, offset, length, StandardCharsets.UTF_8);
    }
}
