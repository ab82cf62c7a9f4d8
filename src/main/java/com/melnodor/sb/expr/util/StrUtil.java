/*
 * Computes the edit distance between two strings with two rolling rows instead of a full table.
 */
package com.melnodor.sb.expr.util;

/**
 * String helpers for name matching.
 */
public final class StrUtil {

    private StrUtil() {
    }

    /**
     * The Levenshtein distance between a and b: the number of single-character insertions,
     * deletions and substitutions that turn one into the other.
     */
    public static int getEditDistance(String a, String b) {
        // prev holds the distances from the first i - 1 characters of a to each prefix of b, and
        // cur builds row i. The two rows swap after each row, so memory stays at two arrays of
        // b.length() + 1 ints.
        int[] prev = new int[b.length() + 1];
        int[] cur = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++)
            prev[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            cur[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int subst = prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
                cur[j] = Math.min(subst, Math.min(prev[j] + 1, cur[j - 1] + 1));
            }
            int[] t = prev;
            prev = cur;
            cur = t;
        }
        // After the last swap, prev is the final row; "cat" and "cut" give 1, and an empty a gives
        // b.length().
        return prev[b.length()];
    }
}
