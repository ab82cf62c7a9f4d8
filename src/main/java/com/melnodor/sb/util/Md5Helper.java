/*
 * Feeds strings, booleans and longs into one MD5 digest, each as UTF-8 text ended by a zero byte,
 * and reads the running hash without ending it.
 */
package com.melnodor.sb.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Builds an MD5 hash from a sequence of values (a semantic hash of an application). */
public class Md5Helper {

    private final MessageDigest md = Util.newMD5Digest();

    public void update(String s) {
        // each value is ended by a 0 byte, so ("ab","c") and ("a","bc") differ
        md.update(String.valueOf(s).getBytes(StandardCharsets.UTF_8));
        md.update((byte) 0);
    }

    public void update(boolean b) {
        update(b ? "true" : "false");
    }

    public void update(long l) {
        update(Long.toString(l));
    }

    /** The hash of everything so far, in hex. The helper can go on being updated. */
    public String toHexString() {
        try {
            // digest() resets the digest it is called on, so it runs on a clone, and md keeps
            // everything fed so far.
            return Util.toHexString(((MessageDigest) md.clone()).digest());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
