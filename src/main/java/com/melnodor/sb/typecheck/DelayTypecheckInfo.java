/*
 * Holds the delay expression for a delay operator, whose single output reuses the input schema
 * given to the base constructor; code generation goes to a DelayGenerator.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExpr;

/**
 * A delay operator: each input tuple goes out unchanged once the delay (a timestamp interval,
 * evaluated when the tuple arrives) has passed. The output has the input's schema.
 */
public class DelayTypecheckInfo extends TypecheckInfo {

    private final CExpr delay;

    public DelayTypecheckInfo(Schema inputSchema, CExpr delay) {
        super(inputSchema);
        this.delay = delay;
    }

    /** How long each tuple is held back. */
    public CExpr getDelay() {
        return delay;
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        // Data storage is always the heap; no storage method is taken from the caller.
        return StorageMethod.HEAP;
    }

    @Override
    public OpGenerator createGenerator() {
        return new com.melnodor.sb.operators.DelayGenerator();
    }
}
