package com.melnodor.sb.util;

import java.nio.charset.StandardCharsets;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Strings as the tuple form keeps them: UTF-8 bytes. Converts between bytes and Strings, compares
 * byte strings, and counts and finds by graphemes (user-perceived characters, so that "e" plus a
 * combining accent counts as one). Grapheme indexes out of range are clamped to the string.
 */
public final class StringManipulator {

    private static final StringManipulator INSTANCE = new StringManipulator();

    private StringManipulator() {
    }

    public static StringManipulator getManipulator() {
        return INSTANCE;
    }

    public byte[] stringToBytes(CharSequence s) {
        return s == null ? null : s.toString().getBytes(StandardCharsets.UTF_8);
    }

    public String bytesToString(byte[] b, int off, int len) {
        return b == null ? null : new String(b, off, len, StandardCharsets.UTF_8);
    }

    /** The string at the offlen (see {@link BitOps}); null for the null offlen. */
    public String bytesToString(byte[] b, long offlen) {
        if (b == null || BitOps.isOffLenNull(offlen))
            return null;
        return bytesToString(b, BitOps.offsetFromOffLen(offlen), BitOps.lengthFromOffLen(offlen));
    }

    /** At most maxChars characters of the string (longer text is cut and ends with "..."). */
    public String bytesToString(byte[] b, int off, int len, int maxChars) {
        String s = bytesToString(b, off, len);
        if (s == null || maxChars < 0 || s.length() <= maxChars)
            return s;
        return s.substring(0, Math.max(0, maxChars)) + "...";
    }

    /** Compares by unsigned bytes, which for UTF-8 is the order of code points; a prefix sorts first. */
    public int compare(byte[] a, int aOffset, int aLength, byte[] b, int bOffset, int bLength) {
        int n = Math.min(aLength, bLength);
        for (int i = 0; i < n; ++i) {
            int c = (a[aOffset + i] & 0xff) - (b[bOffset + i] & 0xff);
            if (c != 0)
                return c;
        }
        return aLength - bLength;
    }

    /** Java's regular expressions, with the given java.util.regex.Pattern flags. */
    public Pattern compilePattern(String pattern, int flags) {
        return Pattern.compile(pattern, flags);
    }

    /** The byte offsets (relative to the string) where each grapheme starts, and the length at the end. */
    private static int[] graphemeStarts(byte[] s, int offset, int length) {
        String str = new String(s, offset, length, StandardCharsets.UTF_8);
        BreakIterator it = BreakIterator.getCharacterInstance();
        it.setText(str);
        List<Integer> starts = new ArrayList<Integer>();
        int bytePos = 0, charPos = it.first();
        for (int next = it.next(); next != BreakIterator.DONE; next = it.next()) {
            starts.add(bytePos);
            bytePos += str.substring(charPos, next).getBytes(StandardCharsets.UTF_8).length;
            charPos = next;
        }
        starts.add(bytePos);
        int[] ret = new int[starts.size()];
        for (int i = 0; i < ret.length; ++i)
            ret[i] = starts.get(i);
        return ret;
    }

    public int graphemeLength(byte[] s, int offset, int length) {
        return graphemeStarts(s, offset, length).length - 1;
    }

    /** The absolute byte offset in s of grapheme grphIndex of the string (clamped to the string). */
    public int graphemeIndexToByteOffset(byte[] s, int offset, int length, int grphIndex) {
        int[] st = graphemeStarts(s, offset, length);
        return offset + st[clamp(grphIndex, st.length - 1)];
    }

    /** The byte offlen (absolute in s) of the grapheme range grphOffLen of the string at strOffLen. */
    public long graphemeOffLenToByteOffLen(byte[] s, long strOffLen, long grphOffLen) {
        return graphemeOffLenToByteOffLen(s, BitOps.offsetFromOffLen(strOffLen), BitOps.lengthFromOffLen(strOffLen),
            BitOps.offsetFromOffLen(grphOffLen), BitOps.lengthFromOffLen(grphOffLen));
    }

    public long graphemeOffLenToByteOffLen(byte[] s, int strOffset, int strLength, int grphOffset, int grphLength) {
        int[] st = graphemeStarts(s, strOffset, strLength);
        int count = st.length - 1;
        int from = clamp(grphOffset, count);
        int to = clamp(grphLength < 0 ? count : from + grphLength, count);
        return BitOps.makeOffLen(strOffset + st[from], st[to] - st[from]);
    }

    /** The grapheme index of the first match of needle at or after grapheme fromIndex, or -1. */
    public int indexOfGraphemes(byte[] haystack, int hoff, int hlen, byte[] needle, int noff, int nlen, int fromIndex) {
        int[] st = graphemeStarts(haystack, hoff, hlen);
        for (int g = Math.max(0, fromIndex); g < st.length; ++g)
            if (matchesAt(haystack, hoff + st[g], hoff + hlen, needle, noff, nlen, st))
                return g;
        return -1;
    }

    /** The grapheme index of the last match of needle at or before grapheme fromIndex, or -1. */
    public int lastIndexOfGraphemes(byte[] haystack, int hoff, int hlen, byte[] needle, int noff, int nlen, int fromIndex) {
        int[] st = graphemeStarts(haystack, hoff, hlen);
        for (int g = Math.min(fromIndex, st.length - 1); g >= 0; --g)
            if (matchesAt(haystack, hoff + st[g], hoff + hlen, needle, noff, nlen, st))
                return g;
        return -1;
    }

    /** Whether the needle's bytes are at pos and end on a grapheme boundary. */
    private static boolean matchesAt(byte[] h, int pos, int hend, byte[] needle, int noff, int nlen, int[] starts) {
        if (pos + nlen > hend)
            return false;
        for (int i = 0; i < nlen; ++i)
            if (h[pos + i] != needle[noff + i])
                return false;
        int hoff = hend - starts[starts.length - 1]; // the last start is the string's length
        int endRel = pos + nlen - hoff;
        for (int st : starts)
            if (st == endRel)
                return true;
        return false;
    }

    private static int clamp(int i, int max) {
        return i < 0 ? 0 : Math.min(i, max);
    }
}
