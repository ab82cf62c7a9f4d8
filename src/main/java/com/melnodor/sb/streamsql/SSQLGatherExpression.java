/*
 * Builds a gather operator that combines tuples sharing a key value across several input streams.
 * The constructor binds the target list to an output schema. It checks that the key field, and the
 * timeout field when one is given, exists in every stream with matching types, letting string
 * types widen to a common superset. modifyApp resolves the streams; with a timeout, it parses the
 * timeout field of each input as an ordering expression, requires one common type and parses the
 * timeout into an interval of that type. A timeout also switches the replacement policy from
 * KEEP_LAST to KEEP_FIRST.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.ParseDescriptor;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetListUtil;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.ir.parameters.GatherParamsIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.GatherTypecheckInfo;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates information about an SSQL GATHER expression component
 *
 * 
 */
public class SSQLGatherExpression extends SSQLExpression {

    private final TargetList targetList;
    private final List<TargetedExpr> target;
    private final Schema schema;
    private final ArrayList<SSQLStream> streams;
    private final String keyField;
    private final String timeoutField;
    private final CType keyType;
    private final String timeout;

    public SSQLGatherExpression(
            ExprContext exprCtxt,
            TargetList tlist,
            ArrayList<SSQLStream> streams,
            AST field,
            AST timeout,
            AST timeoutField)
            throws SSQLException, TypecheckException {
        this.targetList = tlist;
        // The bound expressions define the output schema; both are fixed here and reused by
        // modifyApp.
        this.target = tlist.bindExprs(exprCtxt, null);
        this.schema = TargetListUtil.toSchemaForSSQL(this.target);

        this.streams = streams;
        this.keyField = field.getText();
        this.timeoutField = timeoutField == null ? null : timeoutField.getText();
        this.timeout = timeout == null ? null : timeout.getText();
        CType keyType = null, timeoutType = null;
        // The type starts null and is taken from the first stream, and each later stream must
        // agree with it; with no streams, keyType stays null.
        for (SSQLStream s : streams) {
            keyType = checkKeyType("Key field", keyField, s, keyType, field);
            if (timeoutField != null) {
                timeoutType = checkKeyType("Timeout field", this.timeoutField, s, timeoutType, field);
            }
        }
        this.keyType = keyType;
    }

    /**
     * Returns the type seen so far, merged with this stream's field type. For example, two streams
     * with string key fields of different string types merge into their superset, while INT in one
     * and LONG in another throws at the key token. A field missing from a stream throws at that
     * stream's location.
     */
    private CType checkKeyType(String what, String keyField, SSQLStream s, CType keyType, AST field) throws SSQLException {
        int index = s.getSchema().getFieldIndex(keyField);
        if (index >= 0) {
            CType type = CUtil.toCType(
                    s.getSchema().getField(index));
            if (keyType == null) {
                keyType = type;
            } else {
                if (CType.isStringType(keyType) && CType.isStringType(type)) {
                    keyType = keyType.superset(type);
                } else if (!type.equals(keyType)) {
                    throw new SSQLException(Msg.format("Types of {0} don''t match in streams",
                            keyField), field);
                }
            }
        } else {
            throw new SSQLException(Msg.format(
                    "{0} {1} is missing from stream",
                    what, keyField),
                    s.getLocation());
        }
        return keyType;
    }

    @Override
    public Schema getOutputSchema() {
        return this.schema;
    }

    @Override
    public void modifyApp(SSQLApplication app, Stream output)
            throws StreamBaseException {

        int inputCount = streams.size();
        Stream[] inputs = new Stream[inputCount];
        // orderBy is null when there is no timeout; otherwise it has one slot per input, matching
        // inputs by index.
        CExpr[] orderBy = this.timeout == null ? null : new CExpr[inputs.length];

        for (int i = 0; i < inputCount; i++) {
            SSQLStream s = streams.get(i);
            inputs[i] = s.getStream(app);
            if (this.timeout != null) {
                // Each input gets its own context, so the timeout field resolves against that
                // input's fields only.
                ExprContext ctxt = app.newExprContext();
                ctxt.addFieldReferences(inputs[i]);
                orderBy[i] = ctxt.parse(timeoutField, "timeout");
                // Every type is compared with the first input's; at i = 0 the check compares the
                // expression with itself.
                if (!orderBy[i].getType().equals(orderBy[0].getType())) {
                    throw new SSQLException("Not all timeout fields have the same type");
                }
            }
        }
        // The timeout text is parsed in the type of the first ordering expression, which the loop
        // has shown every input shares.
        Interval timeoutInterval = this.timeout != null ?
            Interval.parse(orderBy[0].getType(), this.timeout, new ParseDescriptor("gather timeout"))
            : null;
        
        GatherTypecheckInfo ti = new GatherTypecheckInfo(
                this.schema,
                this.target,
                this.keyType,
                LocatedString.wrap(this.keyField),
                this.timeout != null ? GatherParamsIr.ReplacementType.KEEP_FIRST : GatherParamsIr.ReplacementType.KEEP_LAST,
                        orderBy,
                        timeoutInterval,
                        true,
                        null,
                        null,
                        false,
                        null,
                        StorageMethod.NONE);
        createOperator(app, "gather", ti, inputs, toStreamArray(output));
    }

    @Override
    public void setErrorStream(Stream s, Location l) throws SSQLException {
        super.setErrorStream(s, l);
        // The error stream is passed on to every input stream as well as set on this operator.
        for (SSQLStream stream : streams) {
            stream.setErrorStream(s, l);
        }
    }
}
