package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TupleHandle;

import java.util.Map;

/**
 * A map operator: each input tuple becomes one output tuple whose field i is the value of
 * expression i over the input.
 */
public class MapTypecheckInfo extends TypecheckInfo {

    private CExprList exprs;
    private final StorageMethod storageMethod;

    public MapTypecheckInfo(Schema outputSchema, CExprList exprs, StorageMethod storageMethod) {
        super(outputSchema);
        if (outputSchema != null && exprs.size() != outputSchema.getFieldCount())
            throw new IllegalArgumentException("A map of " + exprs.size() + " expressions to "
                    + outputSchema.getFieldCount() + " fields");
        this.exprs = exprs;
        this.storageMethod = storageMethod;
    }

    /** The value of each output field, in field order. */
    public CExprList getExprs() {
        return exprs;
    }

    public CExpr getExpr(int field) {
        return exprs.get(field);
    }

    /** Moves the expressions' reads of tuple from to tuple to (fields renamed by fieldNameMap). */
    public void rewriteThis(TupleHandle from, TupleHandle to, Map<String, String> fieldNameMap) throws ExprException {
        exprs = exprs.rewrite(from, to, fieldNameMap);
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        return storageMethod;
    }

    @Override
    public OpGenerator createGenerator() {
        // Each input tuple: compute the expressions over it and pass them to the output.
        return new OpGenerator() {
            @Override
            protected void generateForwards() {
                callOutputs(newGenerationContext(INPUT(0)), OUTPUT(0), getExprs());
            }
        };
    }
}
