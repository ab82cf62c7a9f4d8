/*
 * Wraps a byte array that no caller can change: the constructor and getBytes each clone, so the
 * held array is never shared. Equality, hash and order all come from the byte contents. The text
 * form is the hex produced by Util, which the String constructor reads back.
 */
package com.melnodor.sb.util;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * An immutable string of bytes (connection ids, schema hashes), usable as a map key. Its text form
 * is lower-case hex, and a ByteString can be made back from that text.
 */
public final class ByteString implements Comparable<ByteString>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * One generator, created when the class loads, is shared by every call to random.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final byte[] bytes;

    public ByteString(byte[] bytes) {
        // The array is cloned so later writes to the caller's array cannot change this value, or
        // its hash while it sits in a map.
        this.bytes = bytes.clone();
    }

    /** From the hex text made by {@link #toString()}. */
    public ByteString(String hex) {
        this.bytes = Util.fromHexString(hex);
    }

    /** n random bytes. */
    public static ByteString random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return new ByteString(b);
    }

    /** A copy of the bytes. */
    public byte[] getBytes() {
        return bytes.clone();
    }

    public int length() {
        return bytes.length;
    }

    public int compareTo(ByteString o) {
        // Ordering is delegated to Util's byte-array comparator, which is created anew on each
        // call.
        return new Util.ByteArrayComparator().compare(bytes, o.bytes);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteString && Arrays.equals(((ByteString) o).bytes, bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return Util.toHexString(bytes);
    }
}
