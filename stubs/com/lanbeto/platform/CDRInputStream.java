// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Reader of the serialised slot values of an object that a delta notifier receives (big-endian:
 * scalars, length-prefixed arrays and UTF-8 strings, then one null flag per slot).
 */
public class CDRInputStream {
    private final ByteBuffer m_buffer;

    public CDRInputStream(byte[] data) {
        m_buffer = ByteBuffer.wrap(data);
    }

    private void need(int n) {
        if (m_buffer.remaining() < n) {
            throw new DataError("CDR stream underflow");
        }
    }

    public byte getByte() {
        need(1);
        return m_buffer.get();
    }

    public int getInt() {
        need(4);
        return m_buffer.getInt();
    }

    public long getLong() {
        need(8);
        return m_buffer.getLong();
    }

    public double getDouble() {
        need(8);
        return m_buffer.getDouble();
    }

    public byte[] getByteArray() {
        byte[] ret = new byte[getInt()];
        need(ret.length);
        m_buffer.get(ret);
        return ret;
    }

    public String getString() {
        return new String(getByteArray(), StandardCharsets.UTF_8);
    }

    public int[] getIntArray() {
        int[] ret = new int[getInt()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = getInt();
        }
        return ret;
    }

    public long[] getLongArray() {
        long[] ret = new long[getInt()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = getLong();
        }
        return ret;
    }

    public double[] getDoubleArray() {
        double[] ret = new double[getInt()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = getDouble();
        }
        return ret;
    }

    public String[] getStringArray() {
        String[] ret = new String[getInt()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = getString();
        }
        return ret;
    }

    public boolean[] readNullIndicators() {
        boolean[] ret = new boolean[getInt()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = getByte() != 0;
        }
        return ret;
    }
}
