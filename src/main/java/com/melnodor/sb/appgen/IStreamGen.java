/*
 * A common view of module streams and interface input streams: the generated entry method and the
 * tuple schema.
 */
package com.melnodor.sb.appgen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.cmethoddecl.CMethodDecl;

/**
 * A stream as generated code sees it: the method that takes its tuples, and its schema. A stream
 * of a module (StreamGen) or an input stream of a module interface.
 */
public interface IStreamGen {
    /** The generated method a tuple is written to the stream through. */
    CMethodDecl getMethodDecl();

    Schema getSchema();
}
