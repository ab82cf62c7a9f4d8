/*
 * Wraps java.util.Base64 in static helpers for whole arrays, array slices and decoding that
 * tolerates line breaks.
 */
package com.melnodor.sb.util;

/** Base64 text of bytes and back (standard alphabet, with padding). */
public final class Base64 {

    private Base64() {
    }

    public static String encodeBytes(byte[] b) {
        return encodeBytes(b, 0, b.length);
    }

    public static String encodeBytes(byte[] b, int off, int len) {
        // The slice is copied out first because the encoder call used here takes a whole array.
        return java.util.Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(b, off, off + len));
    }

    /** The bytes of the text; line breaks and spaces in it are ignored. */
    public static byte[] decode(String s) {
        return java.util.Base64.getMimeDecoder().decode(s);
    }
}
