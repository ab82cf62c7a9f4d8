/*
 * Base of stream expressions: each knows its output schema and adds operators writing to a stream
 * the caller provides. createStatement wraps an expression in a CREATE STREAM statement that
 * declares the stream with that schema and, when added, has this expression write into it.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.StreamPredicate;
import com.melnodor.sb.util.LocatedItem;

/**
 * A stream expression: something that produces tuples of {@link #getOutputSchema()} on a stream.
 * {@link #modifyApp(SSQLApplication, Stream)} adds the operators that write into the given
 * output stream.
 */
public abstract class SSQLExpression extends SSQLStatement {

    /** The schema of the tuples this expression produces. */
    public abstract Schema getOutputSchema();

    /** Adds the operators of this expression, writing their result to {@code output}. */
    public abstract void modifyApp(SSQLApplication app, Stream output) throws StreamBaseException;

    /**
     * The statement {@code expression => CREATE [OUTPUT] STREAM name}: a stream named
     * {@code name} fed by this expression.
     */
    public SSQLStatement createStatement(SSQLApplication app, AST name, boolean output,
            StreamPredicate predicate, Module.Scope scope, SSQLParameterList params)
            throws SSQLException {
        // The output schema is read now, at statement creation, and passed on as the declared
        // schema.
        SSQLCreateStream ret = new SSQLCreateStream(name, getOutputSchema(), this, output,
                predicate, scope, params);
        ret.setLocationFrom(name);
        return ret;
    }

    @Override
    public SSQLExpression setLocationFrom(AST root) {
        // Returns this expression itself so construction can be chained.
        super.setLocationFrom(root);
        return this;
    }

    @Override
    public void setLocation(LocatedItem loc) {
        super.setLocation(loc);
    }
}
