/*
 * Builds two instances up front, one per byte order, and shares them. Each reads and writes 2-, 4-
 * and 8-byte integers and doubles at any index of a byte array, assembling the values byte by
 * byte.
 */
package com.melnodor.sb.util;

import java.nio.ByteOrder;

/**
 * Reads and writes numbers in byte arrays in one byte order. One shared instance per order:
 * {@link #get(ByteOrder)}, or {@link #get()} for the native order.
 */
public final class ByteArrayUtils {

    private static final ByteArrayUtils BIG = new ByteArrayUtils(ByteOrder.BIG_ENDIAN);
    private static final ByteArrayUtils LITTLE = new ByteArrayUtils(ByteOrder.LITTLE_ENDIAN);

    private final ByteOrder order;
    private final boolean big;

    private ByteArrayUtils(ByteOrder order) {
        this.order = order;
        this.big = order == ByteOrder.BIG_ENDIAN;
    }

    public static ByteArrayUtils get(ByteOrder order) {
        // Any order other than BIG_ENDIAN maps to the little-endian instance.
        return order == ByteOrder.BIG_ENDIAN ? BIG : LITTLE;
    }

    public static ByteArrayUtils get() {
        return get(ByteOrder.nativeOrder());
    }

    public ByteOrder getOrder() {
        return order;
    }

    public byte getByte(byte[] a, int at) {
        return a[at];
    }

    public boolean getBoolean(byte[] a, int at) {
        return a[at] != 0;
    }

    public short getShort(byte[] a, int at) {
        return (short) getN(a, at, 2);
    }

    public int getInt(byte[] a, int at) {
        return (int) getN(a, at, 4);
    }

    public long getLong(byte[] a, int at) {
        return getN(a, at, 8);
    }

    public double getDouble(byte[] a, int at) {
        return Double.longBitsToDouble(getLong(a, at));
    }

    public void putInt(byte[] a, int at, int v) {
        putN(a, at, v, 4);
    }

    public void putLong(byte[] a, int at, long v) {
        putN(a, at, v, 8);
    }

    public void putShort(byte[] a, int at, short v) {
        putN(a, at, v, 2);
    }

    public void putDouble(byte[] a, int at, double v) {
        putLong(a, at, Double.doubleToLongBits(v));
    }

    private long getN(byte[] a, int at, int n) {
        long v = 0;
        for (int i = 0; i < n; ++i) {
            // Bytes are accumulated most significant first: big-endian reads them in index order,
            // little-endian from the last index backward.
            int b = a[at + (big ? i : n - 1 - i)] & 0xff;
            v = (v << 8) | b;
        }
        // sign-extend shorter values
        int shift = 64 - 8 * n;
        // Shifting left and then arithmetically right sign-extends the value: big-endian bytes FF
        // FE read as a short give 0xFFFE, which is shifted by 48 and back to -2; for 8 bytes the
        // shift is 0.
        return (v << shift) >> shift;
    }

    private void putN(byte[] a, int at, long v, int n) {
        for (int i = 0; i < n; ++i)
            a[at + (big ? n - 1 - i : i)] = (byte) (v >>> (8 * i));
    }
}
