package com.melnodor.sb.util;

import java.nio.ByteOrder;

/** Byte orders as small ints (kept in fields and sent on the wire) and back. */
public final class SBByteOrder {

    public static final int LITTLE_ENDIAN = 0;
    public static final int BIG_ENDIAN = 1;

    private SBByteOrder() {
    }

    public static int getOrder(ByteOrder order) {
        return order == ByteOrder.BIG_ENDIAN ? BIG_ENDIAN : LITTLE_ENDIAN;
    }

    public static ByteOrder getOrder(int order) {
        return order == BIG_ENDIAN ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
    }
}
