/*
 * Holds what every query cursor generator shares: the row local, the three caller-filled blocks,
 * and the flags (delete, write, limit, sort order) that subclasses read when generate runs. A
 * caller creates the cursor, fills matchBlock, noMatchBlock and afterBlock, sets flags, adds the
 * cursor to its method, then calls finishSetup. finishSetup declares the row and runs the
 * subclass's generate exactly once. The static helpers give subclasses a null-safe predicate test
 * and a limit conversion for generated code.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.qt.runtime.OrderDefinition;

/**
 * The generated code of a query over a table: a block that finds the rows (a loop over a cursor
 * or a primary key lookup) and runs the query's code for them. The generator of the query fills
 * the blocks: {@link #matchBlock()} runs for each row found (with the row in {@link #rowValue()};
 * {@link #defineFields} makes its fields visible to expressions), {@link #noMatchBlock()} when
 * none is found and {@link #afterBlock()} at the end. {@link #finishSetup} writes the code; add
 * the cursor where it has to run (it is a block).
 */
public abstract class QueryCursor extends Block {
    protected final TableConsumerGen tc;
    protected final CursorContext cursorCtxt;
    private final Block matchBlock = new Block();
    private final Block noMatchBlock = new Block();
    private final Block afterBlock = new Block();
    /** The row found (of the table's row class), declared at the top of the block. */
    protected final VarDecl row;
    private boolean delete;
    private boolean write;
    private CExpr limit;
    private OrderDefinition sortOrder;
    /**
     * Guards finishSetup so the code is written only once.
     */
    private boolean finished;

    protected QueryCursor(TableConsumerGen tc, CursorContext cursorCtxt) {
        this.tc = tc;
        this.cursorCtxt = cursorCtxt;
        // Starts as null in the generated code, so rowValue is null until a row is found.
        this.row = tc.getRowDataClass().varDecl(null, CG.Null);
    }

    public TableConsumerGen getTableConsumer() {
        return tc;
    }

    /** @return the block run for each row found */
    public Block matchBlock() {
        return matchBlock;
    }

    /** @return the block run when no row is found */
    public Block noMatchBlock() {
        return noMatchBlock;
    }

    /** @return the block run after the rows (the last row found stays in {@link #rowValue()}) */
    public Block afterBlock() {
        return afterBlock;
    }

    /** @return the row found (null when none), of the table's row data class */
    public Expr rowValue() {
        return row.ref();
    }

    /** Makes the query delete every row it finds (after the match block ran for it). */
    public void setDeleteCursor() {
        this.delete = true;
    }

    public boolean isDeleteCursor() {
        return delete;
    }

    /** Marks the query as one that writes the table. */
    public void setWriteCursor() {
        this.write = true;
    }

    public boolean isWriteCursor() {
        return write;
    }

    /** Stops the query after limit rows (a number; a negative one means no limit). */
    public void setLimit(CExpr limit) {
        this.limit = limit;
    }

    public CExpr getLimit() {
        return limit;
    }

    /** Returns the rows in this order (the plan's own order does not give it). */
    public void setSortOrder(OrderDefinition order) {
        this.sortOrder = order;
    }

    public OrderDefinition getSortOrder() {
        return sortOrder;
    }

    /**
     * Defines in genCtxt the fields of the row found (on the table's tuple handle) and the
     * metadata fields the operations (a mask, 0 for none) read.
     */
    public void defineFields(GenerationContext genCtxt, int operations) {
        tc.defineRowFields(genCtxt, tc.getPlannableTable().getTupleHandle(), row.ref());
        defineMetaData(genCtxt, operations, row.ref());
    }

    /** Defines in genCtxt the metadata fields the operations read, from the row rowValue. */
    public void defineMetaData(GenerationContext genCtxt, int operations, Expr rowValue) {
        // One value per field of the row data class. The loop below indexes it by position in the
        // hidden schema.
        com.melnodor.sb.expr.CValue[] values = tc.getRowDataClass().getValues(rowValue);
        QueryMetaData.defineMetaData(genCtxt, operations, values, tc, cursorCtxt.getMetaData());
        // Returns after the standard definitions when no operation is asked for, when bit 1 is
        // set, or when the context has no metadata. Only otherwise are the extra names defined.
        if (operations == 0 || (operations & 1) != 0 || cursorCtxt.getMetaData() == null) {
            return;
        }
        // the stored metadata are also read by their field names (a materialized window's keys)
        com.melnodor.sb.expr.TupleHandle handle = tc.getRelation().getMetaDataTupleItem(operations).getTupleHandle();
        com.melnodor.sb.Schema hidden = tc.getPlannableTable().getHiddenSchema();
        for (QueryMetaData.Entry e : cursorCtxt.getMetaData()) {
            int index = hidden.getFieldIndex(e.entry.getName());
            // Only table-sourced entries that are stored in the hidden schema, apply to these
            // operations and have a name different from their alias get a second definition. For
            // example, an entry named k with alias key is then also readable as k, from the stored
            // field.
            if (index >= 0 && e.entry.hasOperation(operations) && e.entry.getSource() == QueryMetaData.Source.TABLE
                    && !e.entry.getName().equals(e.entry.getAlias())) {
                genCtxt.defineField(handle, e.entry.getName(), values[index]);
            }
        }
    }

    /** @return the runtime table (a RuntimeTable) in generated code */
    protected Expr table() {
        return cursorCtxt.getTableExpr(tc);
    }

    /** Writes the cursor's code into this block (once; later calls do nothing). */
    public final void finishSetup(CursorContext ctxt) {
        if (finished) {
            return;
        }
        finished = true;
        // The row is declared first, so generated statements and the caller's blocks can all use
        // it.
        add(row);
        // The context passed in takes precedence over the one given at construction. Either way
        // the code goes into a context pushed on this block.
        generate((ctxt != null ? ctxt : cursorCtxt).getGenerationContext().push(this));
    }

    /** Writes the code of the cursor into genCtxt (whose block is this one). */
    protected abstract void generate(GenerationContext genCtxt);

    /**
     * @return a local of genCtxt that is true when the predicate holds (a null value counts as
     *         false)
     */
    protected static Expr predicateTest(GenerationContext genCtxt, CExpr predicate) {
        com.melnodor.sb.expr.CValue v = predicate.calculate(genCtxt);
        // The null check is combined with the value by And, so a null result counts as false
        // rather than being read as a boolean.
        Expr test = new com.melnodor.sb.codegen.cg.expr.Op.And(
            new com.melnodor.sb.codegen.cg.expr.Op.Not(v.nullExpr()), v.asBool(false));
        return genCtxt.add(new VarDecl(boolean.class, null, test)).ref();
    }

    /** @return the limit as a long (negative for none); used by generated code */
    public static long toLimit(Object limit) {
        // Any Number is truncated to a long, so 5.7 gives 5. Null or a non-number gives -1, which
        // the cursors treat as no limit.
        return limit instanceof Number ? ((Number) limit).longValue() : -1L;
    }

    /** "limit" in generated code: a local long holding the limit, or null when there is none. */
    protected Expr generateLimit(GenerationContext genCtxt) {
        if (limit == null) {
            return null;
        }
        // The limit expression is computed in this context and turned into an external value,
        // which toLimit then converts once.
        Expr ext = limit.calculate(genCtxt).toExternalExpression(genCtxt);
        return genCtxt.add(new VarDecl(long.class, null, CG.staticCall(QueryCursor.class, "toLimit", ext))).ref();
    }
}
