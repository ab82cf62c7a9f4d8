/*
 * Implements DataOutput over a byte array that grows by doubling, writing multi-byte values in the
 * byte order given at construction. Sequential writes reserve room first, then store the bytes and
 * advance the position. The put methods write at an absolute index without moving the position.
 * reset starts over while keeping the array.
 */
package com.melnodor.sb.util;

import java.io.DataOutput;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growable byte buffer written in a chosen byte order (the binary tuple form). The array from
 * {@link #getBuffer()} is valid up to {@link #getPosition()}; it is replaced when the buffer grows.
 */
public class ByteOrderedDataOutput implements DataOutput {

    private byte[] buffer;
    private int position;
    private final ByteOrder order;
    private final boolean big;

    public ByteOrderedDataOutput(int initialSize, ByteOrder order) {
        // At least 16 bytes, so even a size of 0 or less gives an array that doubling can grow.
        this.buffer = new byte[Math.max(16, initialSize)];
        this.order = order;
        this.big = order == ByteOrder.BIG_ENDIAN;
    }

    public ByteOrder getByteOrder() {
        return order;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    /** A copy of the bytes written so far. */
    public byte[] getExactBufferCopy() {
        return Arrays.copyOf(buffer, position);
    }

    public int getPosition() {
        return position;
    }

    public int size() {
        return position;
    }

    /** Moves the write position (the buffer grows when needed). */
    public void setPosition(int position) {
        // The position may also move backward; bytes beyond it are kept but no longer counted by
        // size or getExactBufferCopy.
        ensureCapacity(position);
        this.position = position;
    }

    /** Reserves n bytes at the position and moves past them. */
    public void advance(int n) {
        setPosition(position + n);
    }

    /**
     * Keeps the array and its old bytes; only later writes overwrite them.
     */
    public void reset() {
        position = 0;
    }

    /** Makes room for at least n bytes in total. */
    public void ensureCapacity(int n) {
        if (n > buffer.length)
            buffer = Arrays.copyOf(buffer, Math.max(n, buffer.length * 2));
    }

    private void room(int n) {
        ensureCapacity(position + n);
    }

    public void write(int b) {
        room(1);
        buffer[position++] = (byte) b;
    }

    public void write(byte[] b) {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) {
        room(len);
        System.arraycopy(b, off, buffer, position, len);
        position += len;
    }

    public void writeBoolean(boolean v) {
        write(v ? 1 : 0);
    }

    public void writeByte(int v) {
        write(v);
    }

    public void writeShort(int v) {
        room(2);
        // room(2) has already grown the array, which putShort does not do itself.
        putShort(position, (short) v);
        position += 2;
    }

    public void writeChar(int v) {
        writeShort(v);
    }

    public void writeInt(int v) {
        room(4);
        putInt(position, v);
        position += 4;
    }

    public void writeLong(long v) {
        room(8);
        putLong(position, v);
        position += 8;
    }

    public void writeFloat(float v) {
        writeInt(Float.floatToIntBits(v));
    }

    public void writeDouble(double v) {
        writeLong(Double.doubleToLongBits(v));
    }

    public void writeBytes(String s) {
        // Only the low byte of each char is written.
        for (int i = 0; i < s.length(); ++i)
            write(s.charAt(i));
    }

    public void writeChars(String s) {
        for (int i = 0; i < s.length(); ++i)
            writeChar(s.charAt(i));
    }

    /** A 4-byte length and the UTF-8 bytes. */
    public void writeUTF(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        // The length is a 4-byte int in this output's byte order and counts bytes, not chars: "é"
        // writes length 2, then two bytes.
        writeInt(b.length);
        write(b);
    }

    /** Writes zero bytes up to the next multiple of 4. */
    public void alignToWord() {
        // From position 5 this writes three zero bytes to reach 8; an aligned position writes
        // none.
        while ((position & 3) != 0)
            write(0);
    }

    /**
     * Does not grow the buffer, so at + 2 must lie within it; the position is unchanged.
     */
    public void putShort(int at, short v) {
        if (big) {
            buffer[at] = (byte) (v >> 8);
            buffer[at + 1] = (byte) v;
        } else {
            buffer[at] = (byte) v;
            buffer[at + 1] = (byte) (v >> 8);
        }
    }

    public void putInt(int at, int v) {
        // Grows the array when needed but leaves the position alone, so bytes put past the
        // position are not part of the output until the position moves over them.
        ensureCapacity(at + 4);
        for (int i = 0; i < 4; ++i)
            buffer[at + (big ? 3 - i : i)] = (byte) (v >>> (8 * i));
    }

    public void putLong(int at, long v) {
        ensureCapacity(at + 8);
        for (int i = 0; i < 8; ++i)
            buffer[at + (big ? 7 - i : i)] = (byte) (v >>> (8 * i));
    }
}
