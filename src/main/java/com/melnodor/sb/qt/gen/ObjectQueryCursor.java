/*
 * Emits the scan of a planned query into this block. The TableCursorGen supplies the cursor
 * expression, which is wrapped in a SortingCursor when a sort order is set and always in a
 * SynchronizedCursor. generate lays out the loop around the match, no-match and after blocks that
 * the QueryCursor base holds and the caller fills. The counter, the limit and the cursor locals
 * are declared in the outer context, and the loop sits in a try that is pushed inside it.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.control.Break;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Try;
import com.melnodor.sb.codegen.cg.control.While;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.qt.runtime.RuntimeCursor;
import com.melnodor.sb.qt.runtime.SortingCursor;
import com.melnodor.sb.qt.runtime.SynchronizedCursor;

/**
 * A query that walks a cursor (made by a {@link TableCursorGen}) and keeps the rows the
 * predicate (null for none) accepts:
 * <pre>
 * Row row = null; long found = 0;
 * RuntimeCursor c = new SynchronizedCursor(...); c.reset();
 * table.registerReadCursor(c) (registerModifyCursor for a delete);
 * try {
 * while (true) {
 *     DataClassBase r = c.next(); if (r == null) break;
 *     row = (Row) r;
 *     boolean m = predicate; if (m) { found++; match block; [c.deleteCurrent();] [if (found == limit) break;] }
 * }
 * } finally { table.unregisterReadCursor(c); } (which clears the cursor)
 * if (found == 0) { no-match block }
 * after block
 * </pre>
 */
public class ObjectQueryCursor extends QueryCursor {
    private final TableCursorGen cursorGen;
    private final CExpr predicate;

    public ObjectQueryCursor(TableConsumerGen tc, CursorContext cursorCtxt, TableCursorGen cursorGen, CExpr predicate) {
        super(tc, cursorCtxt);
        this.cursorGen = cursorGen;
        this.predicate = predicate;
    }

    public TableCursorGen getCursorGen() {
        return cursorGen;
    }

    public CExpr getPredicate() {
        return predicate;
    }

    @Override
    protected void generate(GenerationContext genCtxt) {
        Expr table = table();
        // Counts matched rows. The no-match test after the try compares it with 0, so it must be
        // declared outside the walk.
        VarDecl found = genCtxt.add(new VarDecl(long.class, null, CG.literal(0L)));
        // Null when no limit was set; otherwise a long local, computed once before the walk
        // starts.
        Expr limit = generateLimit(genCtxt);
        Expr cursor = cursorGen.generate(genCtxt, table);
        // The sort wraps the plan's cursor before synchronization, so the SynchronizedCursor hands
        // out rows in the requested order.
        if (getSortOrder() != null) {
            VarDecl sorted = genCtxt.add(new VarDecl(RuntimeCursor.class, null,
                new New(SortingCursor.class, cursor, CG.literal(getSortOrder().getStringRep()))));
            cursor = sorted.ref();
        }
        // the cursor is started (which ties it to this thread's deadlock node), registered with the
        // table while it walks it (so that changes of the table by other threads materialize it
        // or wait), and unregistered however the walk ends
        cursor = genCtxt.add(new VarDecl(RuntimeCursor.class, null, new New(SynchronizedCursor.class, cursor))).ref();
        genCtxt.add(cursor.call("reset"));
        // A delete query registers as a modifying cursor because deleteCurrent changes the table
        // during the walk. The same string picks the matching unregister call in the finally
        // block.
        String kind = isDeleteCursor() ? "ModifyCursor" : "ReadCursor";
        genCtxt.add(table.call("register" + kind, cursor));
        Try walk = genCtxt.add(new Try());
        walk.getFinallyBlock().add(table.call("unregister" + kind, cursor));
        GenerationContext walkCtxt = genCtxt.push(walk.getBlock());

        While loop = walkCtxt.add(new While(CG.BOOL_TRUE));
        GenerationContext body = walkCtxt.push(loop);
        VarDecl next = body.add(new VarDecl(DataClassBase.class, null, cursor.call("next")));
        // A null from next ends the walk. The only other exit is the limit break.
        body.add(new If()).addCondition(new Op.Equal(next.ref(), CG.Null)).add(new Break());
        // The row local is overwritten on every turn, so after the loop it holds the last row
        // read.
        body.add(row.assign(next.ref().cast(tc.getRowDataClass().getType())));

        Block matched;
        // Without a predicate every row matches, so the match code goes into a plain block.
        if (predicate == null) {
            matched = body.add(new Block());
        } else {
            GenerationContext test = body.push(body.add(new Block()));
            // The row's fields and metadata, with operations value 2, are defined before the
            // predicate is compiled, because its expressions refer to them.
            defineFields(test, 2);
            Expr holds = predicateTest(test, predicate);
            matched = test.add(new If()).addCondition(holds);
        }
        // The count rises before the match block runs, so that code sees a count that includes the
        // current row.
        matched.add(new Op.PreIncr(found.ref()));
        matched.add(matchBlock());
        if (isDeleteCursor()) {
            // Deletion comes after the match block so that block can still read the row.
            matched.add(cursor.call("deleteCurrent"));
        }
        if (limit != null) {
            // A negative limit never breaks. For example, with limit 3 the loop stops right after
            // the third match has run its block; with -1 it runs to the end.
            matched.add(new If()).addCondition(new Op.And(new Op.GTE(limit, CG.literal(0L)),
                new Op.GTE(found.ref(), limit))).add(new Break());
        }
        genCtxt.add(new If()).addCondition(new Op.Equal(found.ref(), CG.literal(0L))).add(noMatchBlock());
        genCtxt.add(afterBlock());
    }
}
