/*
 * Connects an expression to a stream declared earlier: the expression's operators write into that
 * stream, and if the stream still has no schema afterwards it takes the expression's output
 * schema, attributed to where the stream was named.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.Location;

/**
 * {@code expression INTO stream}: the expression's operators write into a stream declared
 * earlier.
 */
public class SSQLIntoStatement extends SSQLStatement {

    private final SSQLExpression expr;
    private final Stream stream;
    /** Where the target stream was named. */
    private final Location streamLocation;

    public SSQLIntoStatement(SSQLExpression expr, Stream stream, Location streamLocation) {
        this.expr = expr;
        this.stream = stream;
        this.streamLocation = streamLocation;
    }

    @Override
    public void modifyApp(SSQLApplication app) throws StreamBaseException {
        super.modifyApp(app);
        expr.modifyApp(app, stream);
        // A schema the stream already has, declared or set by the expression, is kept.
        if (stream.getSchema() == null) {
            stream.setSchema(streamLocation, expr.getOutputSchema());
        }
    }

    @Override
    public void setErrorStream(Stream s, Location l) throws SSQLException {
        super.setErrorStream(s, l);
        expr.setErrorStream(s, l);
    }
}
