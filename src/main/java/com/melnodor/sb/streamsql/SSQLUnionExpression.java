/*
 * Merges two streams into one through a union operator. The constructor typechecks at once, so two
 * input schemas that cannot be merged fail when the expression is built, before any application is
 * touched. modifyApp then connects both inputs' runtime streams to the new operator, and
 * setErrorStream hands the error stream to both inputs.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.UnionTypecheckInfo;
import com.melnodor.sb.util.Location;

/** {@code UNION a, b}: the tuples of both streams, in arrival order, on one stream. */
public class SSQLUnionExpression extends SSQLExpression {

    private final SSQLStream left;
    private final SSQLStream right;
    private final UnionTypecheckInfo typecheckInfo;

    public SSQLUnionExpression(SSQLStream left, SSQLStream right) throws StreamBaseException {
        this.left = left;
        this.right = right;
        // Errors are collected into one list, and throwFirstError raises only the first of them
        // once the info exists.
        TypecheckErrors errors = new TypecheckErrors();
        // The location covers both input streams, so errors point at the whole union.
        typecheckInfo = new UnionTypecheckInfo(Location.superSet(left, right),
                new Schema[] { left.getSchema(), right.getSchema() }, false, StorageMethod.NONE, errors);
        errors.throwFirstError();
    }

    @Override
    public Schema getOutputSchema() {
        // A union has a single output, port 0.
        return typecheckInfo.getOutputSchema(0);
    }

    @Override
    public void modifyApp(SSQLApplication app, Stream output) throws StreamBaseException {
        createOperator(app, "union", typecheckInfo, toStreamArray(left.getStream(app), right.getStream(app)),
                toStreamArray(output));
        // An output stream that already has a schema keeps it; only an unset one takes the union's
        // schema.
        if (output.getSchema() == null) {
            output.setSchema(getOutputSchema());
        }
    }

    @Override
    public void setErrorStream(Stream s, Location l) throws SSQLException {
        super.setErrorStream(s, l);
        left.setErrorStream(s, l);
        right.setErrorStream(s, l);
    }
}
