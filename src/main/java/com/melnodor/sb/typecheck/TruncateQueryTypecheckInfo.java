/*
 * Typecheck info for a query operator that deletes every row of a table. It adds a list of output
 * expressions to the schemas and table kept by QueryTypecheckInfo, and hands code generation to
 * TruncateQueryGenerator. rewriteThis lets the output expressions be moved from one tuple handle
 * to another.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.runtime.AppQueryTable;

import java.util.Map;

/**
 * A delete of every row of a table (a query operator deleting with where "all rows"): the table
 * is emptied at once, and one tuple of the output expressions goes out per input tuple.
 */
public class TruncateQueryTypecheckInfo extends QueryTypecheckInfo {

    /**
     * Not final, because rewriteThis replaces the list.
     */
    private CExprList outputExprs;

    public TruncateQueryTypecheckInfo(Schema[] outputSchemas, AppQueryTable qt, CExprList outputExprs) {
        super(outputSchemas, qt);
        this.outputExprs = outputExprs;
    }

    /** The values output per input tuple (null for no output). */
    public CExprList getOutputExprs() {
        return outputExprs;
    }

    /**
     * Rewrites references to from as references to to, renaming fields by fieldNameMap, and leaves
     * a null list as null.
     */
    public void rewriteThis(TupleHandle from, TupleHandle to, Map<String, String> fieldNameMap) throws ExprException {
        if (outputExprs != null)
            outputExprs = outputExprs.rewrite(from, to, fieldNameMap);
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        // The operator keeps no data of its own; the rows live in the table.
        return StorageMethod.HEAP;
    }

    @Override
    public OpGenerator createGenerator() {
        return new com.melnodor.sb.operators.TruncateQueryGenerator();
    }
}
