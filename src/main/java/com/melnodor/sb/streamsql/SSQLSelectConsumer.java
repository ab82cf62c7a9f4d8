/*
 * Turns the right side of a stream arrow into operators. The constructor checks that the optional
 * WHERE condition is boolean and binds the target list, which fixes the output schema before
 * anything is built. modifyApp later wires an optional filter stream in front of a map that
 * projects into the output. Because the schema is fixed up front, callers can read getOutputSchema
 * before modifyApp has run.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetListUtil;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.FilterTypecheckInfo;
import com.melnodor.sb.typecheck.MapTypecheckInfo;
import com.melnodor.sb.util.Msg;

import java.util.List;

/** {@code => SELECT targets [WHERE condition]}: a "filter" when there is a condition, then a "map". */
public class SSQLSelectConsumer extends SSQLStreamConsumer {

    private final List<TargetedExpr> targets;
    private final Schema schema;
    private final CExpr predicate;

    public SSQLSelectConsumer(ExprContext ctxt, TargetList target, CExpr predicate) throws SSQLException {
        // A missing WHERE is allowed. A non-boolean WHERE fails at the condition's own location
        // before any binding is done.
        if (predicate != null && !predicate.getType().equals(CType.BOOL)) {
            throw new SSQLException(Msg.format("WHERE clause must be boolean, not {0}", predicate.getType()),
                    predicate.getLocation());
        }
        this.predicate = predicate;
        try {
            // Binding errors are rethrown as SSQLExceptions located at the target list.
            this.targets = target.bindExprs(ctxt, null);
            this.schema = TargetListUtil.toSchemaForSSQL(targets);
        } catch (StreamBaseException e) {
            throw new SSQLException(e, target);
        }
    }

    @Override
    public Schema getOutputSchema() {
        return schema;
    }

    @Override
    public void modifyApp(SSQLApplication app, Stream input, Stream output) throws StreamBaseException {
        // Without a condition, the map reads the input directly.
        Stream mapInput = input;
        if (predicate != null) {
            mapInput = app.createAnonymousStream("filter", this);
            // The intermediate stream takes the input's tuple handle and schema. The filter passes
            // tuples through unchanged, and the targets were bound against that handle.
            mapInput.setTupleHandle(input.getTupleHandle());
            mapInput.setSchema(input.getSchema());
            FilterTypecheckInfo fti = new FilterTypecheckInfo(input.getSchema(),
                    new CExprList(new CExpr[] { predicate }), StorageMethod.NONE, StorageMethod.NONE);
            app.createOperator(app.genName("filter", this), "filter", fti, new Stream[] { input },
                    new Stream[] { mapInput }, getErrorStream(), null);
        }
        MapTypecheckInfo mti = new MapTypecheckInfo(schema, new CExprList(targets), StorageMethod.NONE);
        app.createOperator(app.genName("map", this), "map", mti, new Stream[] { mapInput },
                new Stream[] { output }, getErrorStream(), null);
        // Sets a schema only when the output has none, so a stream with a declared schema keeps
        // it.
        if (output.getSchema() == null) {
            output.setSchema(schema);
        }
    }
}
