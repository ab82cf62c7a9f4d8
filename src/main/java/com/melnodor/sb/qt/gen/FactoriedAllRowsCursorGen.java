/*
 * Generates code that opens a cursor over every row of an index in a given direction, through the
 * table's createAllRowsCursor.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryScope;

/** A cursor over every row of the table, in the order of an index (or any order: Direction.NONE). */
public class FactoriedAllRowsCursorGen extends TableCursorGen {
    private final Direction direction;

    public FactoriedAllRowsCursorGen(TableConsumerGen tc, int indexNum, Direction direction, QueryScope queryScope) {
        super(tc, indexNum, queryScope);
        this.direction = direction;
    }

    @Override
    public String uniqueString() {
        // Combines the index and the direction, so cursors that differ in either one get different
        // strings.
        return "ALL index=" + indexNum + " " + direction;
    }

    @Override
    public Expr generate(GenerationContext genCtxt, Expr table) {
        // The direction reaches the cursor factory as a literal in the generated code.
        return openCursor(genCtxt, table, "createAllRowsCursor", CG.literal(direction));
    }
}
