/*
 * Produces the code expression that builds a query table's runtime object when the table is stored
 * in transactional memory. The code constructs a TransactionalMemoryRuntimeTable with the table's
 * path, storage method, schemas, keys, indexes and flags.
 */
package com.melnodor.sb.qt.dtm.gen;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.ItemGenerationContext;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.qt.dtm.runtime.TransactionalMemoryRuntimeTable;
import com.melnodor.sb.qt.gen.QueryTableGen;
import com.melnodor.sb.runtime.Relation;

/**
 * Generates a query table kept in the node's transactional memory (storage methods
 * TRANSACTIONAL_MEMORY, DTM and DISK): a {@link TransactionalMemoryRuntimeTable}, whose rows are
 * managed objects of the node runtime (the in-process stand-in when no node runs the engine).
 */
public class DTMQueryTableGen extends QueryTableGen {

    public DTMQueryTableGen(ItemGenerationContext itemGenCtxt, Relation relation) {
        super(itemGenCtxt, relation);
    }

    @Override
    protected Expr newTableExpr() throws StreamBaseException {
        // The storage method is reduced to its non-deprecated form and then limited to the
        // transactional-memory methods or DISK. Any other method falls back to
        // TRANSACTIONAL_MEMORY.
        StorageMethod method = getTable().getStorageMethod().getNonDeprecated();
        if (!method.isTransactionalMemory() && method != StorageMethod.DISK) {
            method = StorageMethod.TRANSACTIONAL_MEMORY;
        }
        String dataLocation = getTable().getDataLocation();
        // The arguments are positional, so their order must match the
        // TransactionalMemoryRuntimeTable constructor. When the table has no data location, the
        // literal null is passed rather than a string.
        return new New(TransactionalMemoryRuntimeTable.class, new This(), pathExpr(), CG.literal(method),
            CG.literal(getTable().getHiddenSchema()), CG.literal(getTable().getSchema()), keySchemasExpr(),
            indexTypesExpr(), CG.literal(getTable().truncateOnStartup()), descriptionExpr(),
            CG.literal(getTable().isShared()), dataLocation == null ? CG.Null : CG.literal(dataLocation),
            CG.literal(getTable().isReadOnly()));
    }
}
