/*
 * Hashes a byte prefix in three stages: full four-byte blocks, then the one to three trailing
 * bytes, then a final mix that includes the length. All arithmetic is 32-bit int with silent
 * wraparound, which the mixing steps depend on.
 */
package com.tibco.ep.dtm.ha.mappers;

/**
 * The 32-bit x86 variant of MurmurHash3 (seed 0), used to hash keys and partition names onto
 * partitions. Every node must compute the same value for the same bytes.
 */
final class MurmurHash3
{
    private static final int C1 = 0xcc9e2d51;
    private static final int C2 = 0x1b873593;

    private MurmurHash3()
    {
    }

    /**
     * @param data bytes to hash
     * @param length number of bytes of data, from the start, to hash
     * @return the hash
     */
    static int hash(byte[] data, int length)
    {
        int h = 0;
        // length, not data.length, drives the loops, so callers can pass ByteBuffer.array() with
        // its position. Ten bytes give two blocks and a two-byte tail.
        int blocks = length / 4;
        for (int i = 0; i < blocks; i++)
        {
            // Bytes are assembled little-endian, and & 0xff undoes Java's sign extension of
            // negative bytes.
            int k = (data[4 * i] & 0xff) | ((data[4 * i + 1] & 0xff) << 8)
                | ((data[4 * i + 2] & 0xff) << 16) | ((data[4 * i + 3] & 0xff) << 24);
            k *= C1;
            k = Integer.rotateLeft(k, 15);
            k *= C2;
            h ^= k;
            h = Integer.rotateLeft(h, 13);
            h = h * 5 + 0xe6546b64;
        }
        int k = 0;
        int tail = blocks * 4;
        // The cases fall through, so a three-byte tail mixes all three bytes; a length that is a
        // multiple of four skips the tail.
        switch (length & 3)
        {
            case 3:
                k ^= (data[tail + 2] & 0xff) << 16;
                // fall through
            case 2:
                k ^= (data[tail + 1] & 0xff) << 8;
                // fall through
            case 1:
                k ^= data[tail] & 0xff;
                k *= C1;
                k = Integer.rotateLeft(k, 15);
                k *= C2;
                h ^= k;
                break;
            default:
                break;
        }
        // Mixing in the length separates inputs that differ only by trailing zero bytes, such as
        // none versus one zero byte. The >>> shifts keep the final mix unsigned.
        h ^= length;
        h ^= h >>> 16;
        h *= 0x85ebca6b;
        h ^= h >>> 13;
        h *= 0xc2b2ae35;
        h ^= h >>> 16;
        return h;
    }
}
