/*
 * Builds the forward code of a write query. For each tuple on input 0 it looks up the target row
 * by primary key through a PrimaryKeyUpdater. It then fills the case blocks (found, not found or
 * unconditional) that the write operation calls for. A writing block defines the old row and the
 * row being written in nested contexts, generates the write, and sends the new row with its
 * metadata to output 0; a fallback block outputs values when no write happens. The table's
 * TableConsumerGen must already be attached to the table, and finishSetup runs only after every
 * case block has been requested.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.appgen.AppGenerator;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.NamedSimpleExprBinding;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.typecheck.WriteQueryTypecheckInfo;
import com.melnodor.sb.typecheck.WriteQueryTypecheckInfo.WriteOperation;

import java.util.List;

/**
 * Generates a Query operator that writes a table: per input tuple, the row with the key the
 * operator computes is looked up by primary key ({@link PrimaryKeyUpdater}) and, depending on the
 * operation, inserted, replaced or updated. Each row written is output (the written row as "new",
 * the row it replaced as "old"); a write that cannot be done outputs the fallback values, when
 * there are any.
 */
public class WriteQueryGen extends OpGenerator {
    private final WriteQueryTypecheckInfo ti;

    public WriteQueryGen(WriteQueryTypecheckInfo ti) {
        this.ti = ti;
    }

    @Override
    protected void generateForwards() {
        AppQueryTable table = ti.getQueryTable();
        // The table's generator stores its TableConsumerGen under GEN_KEY, so a table must be
        // generated before any query that writes it.
        TableConsumerGen tc = (TableConsumerGen) table.getProperty(AppGenerator.GEN_KEY);
        if (tc == null) {
            throw new IllegalStateException("Table " + table.getName() + " of query " + getOperatorName()
                + " was not generated before the query");
        }
        WriteOperation op = ti.getOperation();
        if (op == null) {
            throw new IllegalStateException("Query " + getOperatorName() + " has no write operation");
        }
        // The row-number counter is shared through the typecheck info: it is created only when
        // none was registered yet, and it is reset at the start of each input tuple.
        CounterGen rowNumber = ti.getCounter(QueryMetaData.ROW_NUMBER_FIELD);
        if (rowNumber == null) {
            rowNumber = QueryMetaData.newRowNumber(getClassDecl());
            ti.setCounter(QueryMetaData.ROW_NUMBER_FIELD, rowNumber);
        }
        GenerationContext input = newGenerationContext(INPUT(0));
        rowNumber.reset(input);
        List<QueryMetaData.Entry> metaData = QueryMetaData.setupMetaDataBindings(tc, getClassDecl(), ti);
        CursorContext cursorCtxt = new CursorContext(getItemGenerationContext(), input.push(null), metaData,
            getOperator(), getInputMethod(INPUT(0)));
        // The key bindings fill the primary key that is looked up, and the query's condition
        // further filters the row found.
        PrimaryKeyUpdater upd = tc.getPrimaryKeyUpdater(cursorCtxt, tc.createRowPopulator(ti.getKey()), ti.getCondition());
        upd.setWriteCursor();
        input.add(upd);

        // Both value sets also get the modification metadata. Missing update values reuse the
        // insert populator, so UPDATE_INSERT with only insert values writes the same values in
        // both cases.
        RowPopulator insert = ti.getInsertValues() == null ? null : tc.createRowPopulator(withMetaData(tc, ti.getInsertValues()));
        RowPopulator update = ti.getUpdateValues() == null ? insert : tc.createRowPopulator(withMetaData(tc, ti.getUpdateValues()));
        // INSERT writes when no row is found and falls back when one is. INSERT_FORCE writes
        // unconditionally. UPDATE_INSERT updates a found row and inserts otherwise.
        // UPDATE_NO_MATCH updates a found row and falls back otherwise.
        switch (op) {
        case INSERT:
            write(input, upd, tc, PrimaryKeyUpdater.Case.NOT_FOUND, insert);
            fallback(input, tc, upd, PrimaryKeyUpdater.Case.FOUND);
            break;
        case INSERT_FORCE:
            write(input, upd, tc, PrimaryKeyUpdater.Case.UNCONDITIONAL, insert);
            break;
        case UPDATE_INSERT:
            write(input, upd, tc, PrimaryKeyUpdater.Case.FOUND, update);
            write(input, upd, tc, PrimaryKeyUpdater.Case.NOT_FOUND, insert);
            break;
        case UPDATE_NO_MATCH:
            write(input, upd, tc, PrimaryKeyUpdater.Case.FOUND, update);
            fallback(input, tc, upd, PrimaryKeyUpdater.Case.NOT_FOUND);
            break;
        }
        // Called last, after every caseBlock request made above.
        upd.finishSetup(cursorCtxt);
    }

    /** The values written and the row metadata a write sets (its modification count). */
    private static NamedSimpleExprBindings withMetaData(TableConsumerGen tc, NamedSimpleExprBindings values) {
        // The bindings are copied into a new collection, so adding the metadata leaves the
        // caller's bindings unchanged.
        NamedSimpleExprBindings ret = new NamedSimpleExprBindings();
        for (NamedSimpleExprBinding b : values) {
            ret.add(b);
        }
        // Appends the metadata binding for operations 1 after the caller's values.
        ret.add(QueryMetaData.getMetaDataForUpdate(tc, 1));
        return ret;
    }

    /**
     * Writes the row in the case's block and outputs it: the written row as the table's row
     * ("new"), the row it replaces (or nulls) as the old row.
     */
    private void write(GenerationContext input, PrimaryKeyUpdater upd, TableConsumerGen tc, PrimaryKeyUpdater.Case c,
                       RowPopulator values) {
        // A null populator means there are no values for this case, for example INSERT without
        // insert values, so no block is requested.
        if (values == null) {
            return;
        }
        GenerationContext g = input.push(upd.caseBlock(c));
        switch (c) {
        case FOUND:
            // A found row is passed as both base and old row; a missing row uses the key value as
            // base and has no old row.
            writeAndOutput(g, upd, tc, upd.rowValue(), upd.rowValue(), values);
            break;
        case NOT_FOUND:
            writeAndOutput(g, upd, tc, upd.keyValue(), null, values);
            break;
        default:
            // a forced insert replaces the row found, if any
            If ifOld = g.add(new If());
            // An unconditional write has one block for both outcomes, so the generated code checks
            // at runtime whether a row was found.
            writeAndOutput(g.push(ifOld.addCondition(new Op.NotEqual(upd.rowValue(), CG.Null))), upd, tc,
                upd.keyValue(), upd.rowValue(), values);
            writeAndOutput(g.push(ifOld.getElseBlock()), upd, tc, upd.keyValue(), null, values);
            break;
        }
    }

    /**
     * old: the row replaced (its fields are the old row's, and the values written read it as the
     * table's row), or null when there is none.
     */
    private void writeAndOutput(GenerationContext g, PrimaryKeyUpdater upd, TableConsumerGen tc, Expr base, Expr old,
                                RowPopulator values) {
        PlannableTable table = tc.getPlannableTable();
        // the values are computed in a context of their own, so the output reads the new row
        GenerationContext w = g.push(g);
        // Both definitions are needed. In g the old tuple item reads the replaced row, for the
        // output. In w the table's tuple item reads it, for the values. The table's tuple item in
        // g is left free for the new row defined later.
        if (old != null) {
            tc.defineRowFields(g, table.getOldTupleItem().getTupleHandle(), old);
            tc.defineRowFields(w, table.getTupleHandle(), old);
        } else {
            // With no old row, the old tuple item's fields are defined as nulls so output
            // expressions over the old row still resolve.
            g.defineNullFields(table.getOldTupleItem());
        }
        // When nothing is replaced, the old argument is the literal null.
        Expr newRow = upd.genWrite(w, base, old == null ? CG.Null : old, values);
        // Without an output port or output expressions, the write is still generated but nothing
        // is output.
        if (getOutputCount() == 0 || ti.getOutputExprs().isEmpty()) {
            return;
        }
        tc.defineRowFields(g, table.getTupleHandle(), newRow);
        // Uses operations 2, the same value fallback uses for its null metadata.
        upd.defineMetaData(g, 2, newRow);
        output(g);
    }

    private void output(GenerationContext g) {
        callOutputs(g, OUTPUT(0), new CExprList(ti.getOutputExprs().toArray(new CExpr[0])));
    }

    /** Outputs the fallback values in the case's block (nothing when there are none). */
    private void fallback(GenerationContext input, TableConsumerGen tc, PrimaryKeyUpdater upd, PrimaryKeyUpdater.Case c) {
        NamedSimpleExprBindings fallback = ti.getFallbackValues();
        // Fallback needs values, an output port and output expressions; otherwise no case block is
        // requested at all.
        if (fallback == null || getOutputCount() == 0 || ti.getOutputExprs().isEmpty()) {
            return;
        }
        GenerationContext g = input.push(upd.caseBlock(c));
        // no row was written: the row and its metadata are null, unless the fallback sets them
        tc.defineNullFields(g, 2);
        g.defineNullFields(ti.getQueryTable().getOldTupleItem());
        // The fallback bindings are defined after the nulls, so each one overrides the null of its
        // field.
        for (NamedSimpleExprBinding b : fallback) {
            g.defineFields(b.getTupleItem().getTupleHandle(), b.getExprs());
        }
        output(g);
    }
}
