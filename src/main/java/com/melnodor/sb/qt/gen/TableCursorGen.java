/*
 * Base for generators that emit code opening a RuntimeCursor on one index of a table. A subclass
 * chooses the table method and its arguments and calls openCursor, which passes the index number
 * first and the query scope last. newKey builds a row object of the table's data class, filled by
 * a RowPopulator, to serve as a lookup key. uniqueString identifies the cursor, and toString
 * returns it.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.qt.runtime.RuntimeCursor;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryScope;

/**
 * Generates the code that opens a {@link RuntimeCursor} over the rows of a table an index finds
 * (by key, by a list of keys, by key range or all rows). The query cursor ({@link QueryCursor})
 * walks it.
 */
public abstract class TableCursorGen {
    protected final TableConsumerGen tc;
    protected final int indexNum;
    protected final QueryScope queryScope;

    protected TableCursorGen(TableConsumerGen tc, int indexNum, QueryScope queryScope) {
        this.tc = tc;
        this.indexNum = indexNum;
        // A null scope falls back to LOCAL_NODE, so the generated call always gets a non-null
        // scope literal.
        this.queryScope = queryScope == null ? QueryScope.LOCAL_NODE : queryScope;
    }

    public TableConsumerGen getTableConsumer() {
        return tc;
    }

    public int getIndexNum() {
        return indexNum;
    }

    /** @return a text telling cursors apart: two generators with the same one open the same cursor */
    public abstract String uniqueString();

    /**
     * Adds to genCtxt the statements that open the cursor (not yet reset) on table.
     *
     * @return a local holding the cursor
     */
    public abstract Expr generate(GenerationContext genCtxt, Expr table);

    /** Adds "RuntimeCursor c = table.method(indexNum, args..., queryScope);" and returns c. */
    protected Expr openCursor(GenerationContext genCtxt, Expr table, String method, Expr... args) {
        // Two extra slots are added: for args (k1, k2) the call gets (indexNum, k1, k2,
        // queryScope).
        Expr[] all = new Expr[args.length + 2];
        all[0] = CG.literal(indexNum);
        System.arraycopy(args, 0, all, 1, args.length);
        all[all.length - 1] = CG.literal(queryScope);
        // The cursor goes into a new local, and the returned reference names that local wherever
        // it is used.
        VarDecl c = genCtxt.add(new VarDecl(RuntimeCursor.class, null, table.call(method, all)));
        return c.ref();
    }

    /** Adds a new row of the table filled by the populator, and returns it. */
    protected Expr newKey(GenerationContext genCtxt, RowPopulator populator) {
        // The key is an object of the row data class, the same class the stored rows have.
        VarDecl key = genCtxt.add(tc.getRowDataClass().newVarDecl(null));
        populator.populate(genCtxt, key.ref());
        return key.ref();
    }

    @Override
    public String toString() {
        return uniqueString();
    }
}
