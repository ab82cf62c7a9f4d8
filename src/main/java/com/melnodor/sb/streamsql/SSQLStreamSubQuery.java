/*
 * Lets a stream expression serve as a source. The tuple handle is made at construction so outer
 * expressions can bind to it early. The first getStream call creates the anonymous stream with
 * that handle and runs the expression's modifyApp into it; later calls return the same stream. The
 * schema is always the expression's output schema.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

/**
 * A stream expression used as a source, e.g. {@code FROM (SELECT ...) AS s}. Its output goes
 * to an anonymous stream, added once on first use.
 */
public class SSQLStreamSubQuery extends SSQLStream {

    private final SSQLExpression expr;
    private final String alias;
    /** Expressions over the subquery are bound to this handle before the stream exists. */
    private final TupleHandle handle;
    private Stream stream;

    public SSQLStreamSubQuery(SSQLExpression expr, String alias) {
        this.expr = expr;
        this.alias = alias;
        this.handle = new TupleHandle("SSQLSubQuery");
        setLocation(expr.getLocation());
    }

    @Override
    public Stream getStream(SSQLApplication app) throws SSQLException {
        // Makes sure the subquery's operators are added only once, even when several readers ask
        // for the stream.
        if (stream == null) {
            stream = app.createAnonymousStream("subquery", this);
            // Set before the expression's operators are added, so the stream carries the handle
            // that outer expressions were bound to.
            stream.setTupleHandle(handle);
            try {
                expr.modifyApp(app, stream);
                if (stream.getSchema() == null) {
                    stream.setSchema(expr.getOutputSchema());
                }
            } catch (SSQLException e) {
                // An SSQLException passes through unchanged with its own location; any other
                // engine error is given this subquery's location.
                throw e;
            } catch (StreamBaseException e) {
                throw new SSQLException(e, this);
            }
        }
        return stream;
    }

    @Override
    public String getName() {
        // Uses the alias when given, otherwise the word subquery.
        return alias != null ? alias : "subquery";
    }

    @Override
    public LocatedString getLocatedName() {
        // Before getStream has run there is no stream yet, so getName's result is used.
        return LocatedString.wrap(stream != null ? stream.getName() : getName(), getLocation());
    }

    @Override
    public Schema getSchema() {
        return expr.getOutputSchema();
    }

    @Override
    public TupleHandle getTupleHandle() {
        return handle;
    }

    @Override
    public void setErrorStream(Stream s, Location l) throws SSQLException {
        super.setErrorStream(s, l);
        // Passes the error stream down so the subquery's own operators report there too.
        expr.setErrorStream(s, l);
    }
}
