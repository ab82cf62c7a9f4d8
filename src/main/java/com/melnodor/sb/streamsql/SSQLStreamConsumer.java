/*
 * Base class of arrow consumers. Each consumer reports its output schema before anything is built,
 * then adds operators between a given input stream and output stream when modifyApp is called.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.LocUtil;

/** The right side of {@code expression => ...}: it reads a stream and writes another. */
public abstract class SSQLStreamConsumer extends SSQLElement {

    public abstract Schema getOutputSchema();

    /** Adds the operators that read {@code input} and write {@code output}. */
    public abstract void modifyApp(SSQLApplication app, Stream input, Stream output) throws StreamBaseException;

    /**
     * Returns this so the call can be chained.
     */
    public SSQLStreamConsumer setLocationFrom(AST root) {
        setLocation(LocUtil.fromAST(root));
        return this;
    }
}
