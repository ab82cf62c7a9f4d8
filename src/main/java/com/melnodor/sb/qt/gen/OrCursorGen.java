/*
 * Builds the cursor of an OR query from the per-term cursors collected by key in parts. generate
 * asks each distinct TableCursorGen to emit its cursor against the same table expression, in the
 * map's iteration order. It then binds a UnionCursor over an array of those cursors to a new local
 * and returns that local. CursorGenWrapper only tallies how many terms share a cursor, and
 * termCount keeps the total.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.NewArray;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.qt.runtime.RuntimeCursor;
import com.melnodor.sb.qt.runtime.UnionCursor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The cursor of an OR query: the cursors of its terms (one per distinct cursor, however many
 * terms use it) walked one after the other, each row returned once ({@link UnionCursor}).
 */
public class OrCursorGen extends TableCursorGen {

    /** A term's cursor and how many terms of the OR use it. */
    public static class CursorGenWrapper {
        private final TableCursorGen cursor;
        private int count;

        public CursorGenWrapper(TableCursorGen cursor, int count) {
            this.cursor = cursor;
            this.count = count;
        }

        public void incrCount(int n) {
            // Adds n rather than 1, so merging entries can carry the count of several terms at
            // once.
            count += n;
        }

        public int getCount() {
            return count;
        }

        public TableCursorGen getCursor() {
            return cursor;
        }
    }

    private final Map<String, CursorGenWrapper> parts;
    private final int termCount;

    public OrCursorGen(TableConsumerGen tc, Map<String, CursorGenWrapper> parts, int termCount) {
        // The query scope is taken from the first part in iteration order; with no parts it is
        // null.
        super(tc, -1, parts.isEmpty() ? null : parts.values().iterator().next().getCursor().queryScope);
        this.parts = parts;
        this.termCount = termCount;
    }

    /** @return the number of terms of the OR (cursors shared by several terms counted each time) */
    public int getTermCount() {
        return termCount;
    }

    @Override
    public String uniqueString() {
        // Two ORs over the same set of cursor keys give the same string. The key order follows the
        // map's iteration order.
        return "OR " + parts.keySet();
    }

    @Override
    public Expr generate(GenerationContext genCtxt, Expr table) {
        List<Expr> cursors = new ArrayList<Expr>();
        // One generated cursor per map entry, however many terms share it.
        for (CursorGenWrapper w : parts.values()) {
            cursors.add(w.getCursor().generate(genCtxt, table));
        }
        VarDecl c = genCtxt.add(new VarDecl(RuntimeCursor.class, null,
            new New(UnionCursor.class, new NewArray(RuntimeCursor[].class, cursors))));
        return c.ref();
    }
}
