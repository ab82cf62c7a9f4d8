/*
 * Static helpers that create, enlarge and print ByteBuffers while keeping the caller's byte order.
 */
package com.melnodor.sb.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Helpers for the network byte buffers. */
public final class ByteBufferUtils {

    private ByteBufferUtils() {
    }

    /** A heap buffer of the capacity, in native byte order. */
    public static ByteBuffer allocate(int capacity) {
        return ByteBuffer.allocate(capacity).order(ByteOrder.nativeOrder());
    }

    /**
     * A buffer of the new capacity holding all the data of buffer (its bytes up to its capacity),
     * with the same position, limit (the new capacity when the old limit was the capacity) and order.
     */
    public static ByteBuffer grow(ByteBuffer buffer, int newCapacity) {
        // Returns the same buffer, not a new one, when it is already large enough.
        if (newCapacity <= buffer.capacity())
            return buffer;
        ByteBuffer ret = buffer.isDirect() ? ByteBuffer.allocateDirect(newCapacity) : ByteBuffer.allocate(newCapacity);
        ret.order(buffer.order());
        int pos = buffer.position(), limit = buffer.limit();
        // A cleared duplicate spans the whole old capacity, so bytes past the limit are copied
        // too, and the original's position and limit stay unchanged.
        ByteBuffer src = buffer.duplicate();
        src.clear();
        ret.put(src);
        // E.g. capacity 8, limit 8 and position 3 grown to 16 give limit 16 and position 3; a
        // limit of 5 stays 5.
        ret.limit(limit == buffer.capacity() ? newCapacity : limit);
        ret.position(pos);
        return ret;
    }

    /** "pos=.. lim=.. cap=..: hex of the bytes between position and limit" for logs. */
    public static String dump(ByteBuffer b) {
        if (b == null)
            return "null";
        byte[] data = new byte[b.remaining()];
        // Reads through a duplicate, so the buffer's own position is unchanged.
        b.duplicate().get(data);
        return "pos=" + b.position() + " lim=" + b.limit() + " cap=" + b.capacity() + ": " + Util.toHexString(data);
    }
}
