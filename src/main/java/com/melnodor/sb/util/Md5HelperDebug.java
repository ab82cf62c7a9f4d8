/*
 * Logs each value at debug before hashing it, booleans and longs included, since those reach
 * update(String).
 */
package com.melnodor.sb.util;

/** An Md5Helper that also logs (at debug) each value that goes into the hash. */
public class Md5HelperDebug extends Md5Helper {

    @Override
    public void update(String s) {
        Msg.debug("md5 update: {0}", s);
        super.update(s);
    }
}
