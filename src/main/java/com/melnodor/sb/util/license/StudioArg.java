/*
 * Checks a "time:signature" cookie. It requires a numeric time, an age between zero and
 * MAX_AGE_MS, and a verified signature. Every bad input returns false instead of throwing.
 */
package com.melnodor.sb.util.license;

/**
 * The cookie Studio passes to sbd (--studio) when a licence restricts sbd to runs from Studio.
 * A cookie is "time:signature"; the signature must verify against the licence issuer's key. This
 * build carries no such key, so no cookie is accepted.
 */
public class StudioArg {
    /** How long a cookie stays usable after its time, in milliseconds. */
    private static final long MAX_AGE_MS = 24L * 60 * 60 * 1000;

    private StudioArg() {
    }

    /**
     * @return true if the cookie is well formed, recent, and its signature verifies
     */
    public static boolean validArg(String cookie) {
        if (cookie == null) {
            return false;
        }
        int colon = cookie.indexOf(':');
        // A colon at index 0 means no time, and one at the end means no signature. Only the first
        // colon splits, so the signature may contain colons.
        if (colon <= 0 || colon == cookie.length() - 1) {
            return false;
        }
        long time;
        try {
            // The time is epoch milliseconds in decimal; "abc:x" fails here.
            time = Long.parseLong(cookie.substring(0, colon));
        } catch (NumberFormatException e) {
            return false;
        }
        long age = System.currentTimeMillis() - time;
        // Times in the future are refused, as are times older than 86,400,000 ms (one day).
        if (age < 0 || age > MAX_AGE_MS) {
            return false;
        }
        // The signature covers only the time text.
        return verifySignature(cookie.substring(0, colon), cookie.substring(colon + 1));
    }

    /** No verification key is available in this build: nothing verifies. */
    private static boolean verifySignature(String data, String signature) {
        return false;
    }
}
