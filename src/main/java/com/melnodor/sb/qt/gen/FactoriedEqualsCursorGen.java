/*
 * Generates code that opens an equality cursor on an index and then sets its key, which is built
 * by the key populator.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryScope;

/** A cursor over the rows whose key (on an index) equals the key the populator fills. */
public class FactoriedEqualsCursorGen extends TableCursorGen {
    private final RowPopulator keyPopulator;

    public FactoriedEqualsCursorGen(TableConsumerGen tc, int indexNum, RowPopulator keyPopulator, QueryScope queryScope) {
        super(tc, indexNum, queryScope);
        this.keyPopulator = keyPopulator;
    }

    @Override
    public String uniqueString() {
        // The populator's hash makes cursors with different key expressions produce different
        // strings.
        return "EQUALS index=" + indexNum + " " + keyPopulator.stringHash();
    }

    @Override
    public Expr generate(GenerationContext genCtxt, Expr table) {
        Expr c = openCursor(genCtxt, table, "createEqualityCursor");
        // The cursor is created first and then given a newly built key.
        genCtxt.add(c.call("setKey", newKey(genCtxt, keyPopulator)));
        return c;
    }
}
