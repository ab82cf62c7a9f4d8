/*
 * Extends ByteArrayOutputStream to hand out its internal array and to give its text as UTF-8,
 * limited to count bytes.
 */
package com.melnodor.sb.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** An in-memory output stream whose bytes can be read without a copy. */
public class BufferOutputStream extends ByteArrayOutputStream {

    public BufferOutputStream() {
        super();
    }

    public BufferOutputStream(int size) {
        super(size);
    }

    /** The backing array, valid up to {@link #size()}. */
    public byte[] getBuffer() {
        // This is the live array, which later writes may replace when it grows; any bytes past
        // size() are leftovers.
        return buf;
    }

    /** The bytes as UTF-8 text. */
    @Override
    public synchronized String toString() {
        return new String(buf, 0, count, StandardCharsets.UTF_8);
    }
}
