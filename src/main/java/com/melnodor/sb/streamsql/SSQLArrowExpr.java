/*
 * Chains an expression into a consumer through an intermediate stream: the source writes into that
 * stream, the consumer reads it and writes the final output, and the result schema is the
 * consumer's.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.Location;

/** {@code expression => SELECT ...}: the expression's output, passed through a consumer. */
public class SSQLArrowExpr extends SSQLExpression {

    private final SSQLExpression source;
    /** The stream between the expression and the consumer. */
    private final Stream between;
    private final SSQLStreamConsumer sink;

    public SSQLArrowExpr(SSQLExpression source, Stream between, SSQLStreamConsumer sink) {
        this.source = source;
        this.between = between;
        this.sink = sink;
    }

    @Override
    public Schema getOutputSchema() {
        return sink.getOutputSchema();
    }

    @Override
    public void modifyApp(SSQLApplication app, Stream output) throws StreamBaseException {
        // Source first, then sink, both on the same between stream; only the consumer writes to
        // the caller's output.
        source.modifyApp(app, between);
        sink.modifyApp(app, between, output);
    }

    @Override
    public void setErrorStream(Stream s, Location l) throws SSQLException {
        // The error stream goes to both halves, so operators on either side of the between stream
        // report to it.
        super.setErrorStream(s, l);
        source.setErrorStream(s, l);
        sink.setErrorStream(s, l);
    }
}
