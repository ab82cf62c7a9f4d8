/*
 * Generates code for a cursor over the rows whose key is any value of a list expression. The code
 * opens an IN cursor, evaluates the list, converts it to keys for the index and hands them to the
 * cursor.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.qt.runtime.RuntimeCursor;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryScope;

import java.util.Collection;

/**
 * A cursor over the rows whose key is in a list: the list expression's values are the keys (the
 * key field's value for an index of one field, a tuple of the key fields otherwise), looked up one
 * after the other.
 */
public class FactoriedInCursorGen extends TableCursorGen {
    /**
     * Kept only for getIndex; generation goes by indexNum.
     */
    private final TableIndex index;
    private final CExpr inList;

    public FactoriedInCursorGen(TableConsumerGen tc, TableIndex index, int indexNum, CExpr inList, QueryScope queryScope) {
        super(tc, indexNum, queryScope);
        this.index = index;
        this.inList = inList;
    }

    public TableIndex getIndex() {
        return index;
    }

    @Override
    public String uniqueString() {
        // Uses the list expression's string form, so two IN cursors on one index differ only if
        // their expressions print differently.
        return "IN index=" + indexNum + " " + inList;
    }

    @Override
    public Expr generate(GenerationContext genCtxt, Expr table) {
        Expr c = openCursor(genCtxt, table, "createInCursor");
        // The list is calculated in genCtxt, so it may use values defined there, and is then
        // converted to its external Java form.
        Expr values = inList.calculate(genCtxt).toExternalExpression(genCtxt);
        // That value must be a Collection at run time; RuntimeCursor.keysFromValues turns its
        // elements into keys of index indexNum before setKeys is called.
        genCtxt.add(c.call("setKeys", CG.staticCall(RuntimeCursor.class, "keysFromValues", table,
            CG.literal(indexNum), values.cast(Collection.class))));
        return c;
    }
}
