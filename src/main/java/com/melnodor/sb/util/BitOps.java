/*
 * Static helpers that keep no state; rounding works by bit masks, and offlen packing and unpacking
 * are inverses for any int offset and length.
 */
package com.melnodor.sb.util;

/**
 * Bit and size arithmetic of the binary tuple form: flag tests, null bits, rounding to 4 (word) and
 * 8 (long) bytes, and "offlen" words that pack an offset (high 32 bits) and a length (low 32 bits).
 */
public final class BitOps {

    /** The offlen of a null value. */
    public static final long NULL_OFFLEN = -1L;

    private BitOps() {
    }

    /** Whether all the bits of mask are set in flags. */
    public static boolean isSet(int flags, int mask) {
        // A mask of 0 always counts as set; with several bits all must be set, e.g. isSet(0b0110,
        // 0b0011) is false.
        return (flags & mask) == mask;
    }

    public static boolean isSet(long flags, long mask) {
        return (flags & mask) == mask;
    }

    /** Bit number bit (0 = lowest bit of the first byte) of the bytes starting at offset. */
    public static boolean testBit(byte[] array, int offset, int bit) {
        // bit >>> 3 picks the byte and bit & 7 the bit within it: bit 10 tests mask 4 of the byte
        // at offset + 1.
        return (array[offset + (bit >>> 3)] & (1 << (bit & 7))) != 0;
    }

    public static void setBit(byte[] array, int offset, int bit, boolean value) {
        int i = offset + (bit >>> 3);
        if (value)
            array[i] |= (byte) (1 << (bit & 7));
        else
            array[i] &= (byte) ~(1 << (bit & 7));
    }

    /** n rounded up to a multiple of 4. */
    public static int roundToWord(int n) {
        // Adding 3, then clearing the low two bits, rounds up: 5 gives 8, 8 stays 8 and 0 stays 0.
        return (n + 3) & ~3;
    }

    /** n rounded up to a multiple of 8. */
    public static int roundToLong(int n) {
        return (n + 7) & ~7;
    }

    public static long makeOffLen(int offset, int length) {
        // The length is widened without sign extension, so it cannot spill into the offset half:
        // offset 1 and length 2 give 0x0000000100000002.
        return ((long) offset << 32) | (length & 0xffffffffL);
    }

    public static int offsetFromOffLen(long offlen) {
        return (int) (offlen >>> 32);
    }

    public static int lengthFromOffLen(long offlen) {
        // The cast keeps the low 32 bits; NULL_OFFLEN unpacks to offset -1 and length -1.
        return (int) offlen;
    }

    public static boolean isOffLenNull(long offlen) {
        return offlen == NULL_OFFLEN;
    }
}
