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
        TableConsumerGen tc = (TableConsumerGen) table.getProperty(AppGenerator.GEN_KEY);
        if (tc == null) {
            throw new IllegalStateException("Table " + table.getName() + " of query " + getOperatorName()
                + " was not generated before the query");
        }
        WriteOperation op = ti.getOperation();
        if (op == null) {
            throw new IllegalStateException("Query " + getOperatorName() + " has no write operation");
        }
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
        PrimaryKeyUpdater upd = tc.getPrimaryKeyUpdater(cursorCtxt, tc.createRowPopulator(ti.getKey()), null);
        upd.setWriteCursor();
        input.add(upd);

        RowPopulator insert = ti.getInsertValues() == null ? null : tc.createRowPopulator(ti.getInsertValues());
        RowPopulator update = ti.getUpdateValues() == null ? insert : tc.createRowPopulator(ti.getUpdateValues());
        switch (op) {
        case INSERT:
            write(input, upd, tc, PrimaryKeyUpdater.Case.NOT_FOUND, insert, false);
            fallback(input, tc, upd, PrimaryKeyUpdater.Case.FOUND);
            break;
        case INSERT_FORCE:
            write(input, upd, tc, PrimaryKeyUpdater.Case.UNCONDITIONAL, insert, true);
            break;
        case UPDATE_INSERT:
            write(input, upd, tc, PrimaryKeyUpdater.Case.FOUND, update, true);
            write(input, upd, tc, PrimaryKeyUpdater.Case.NOT_FOUND, insert, false);
            break;
        case UPDATE_NO_MATCH:
            write(input, upd, tc, PrimaryKeyUpdater.Case.FOUND, update, true);
            fallback(input, tc, upd, PrimaryKeyUpdater.Case.NOT_FOUND);
            break;
        }
        upd.finishSetup(cursorCtxt);
    }

    /** Writes the row in the case's block and outputs it. */
    private void write(GenerationContext input, PrimaryKeyUpdater upd, TableConsumerGen tc, PrimaryKeyUpdater.Case c,
                       RowPopulator values, boolean oldIsFound) {
        if (values == null) {
            return;
        }
        GenerationContext g = input.push(upd.caseBlock(c));
        PlannableTable table = tc.getPlannableTable();
        boolean found = c == PrimaryKeyUpdater.Case.FOUND;
        if (found) {
            tc.defineRowFields(g, table.getOldTupleItem().getTupleHandle(), upd.rowValue());
        }
        Expr newRow = upd.genUpdate(g, c, values);
        if (getOutputCount() == 0 || ti.getOutputExprs().isEmpty()) {
            return;
        }
        tc.defineRowFields(g, table.getTupleHandle(), newRow);
        upd.defineMetaData(g, 2, newRow);
        if (found) {
            output(g);
        } else if (oldIsFound) {
            // a forced insert replaces the row found, if any: the old row is that one (or null)
            If ifOld = g.add(new If());
            GenerationContext withOld = g.push(ifOld.addCondition(new Op.NotEqual(upd.rowValue(), CG.Null)));
            tc.defineRowFields(withOld, table.getOldTupleItem().getTupleHandle(), upd.rowValue());
            output(withOld);
            GenerationContext noOld = g.push(ifOld.getElseBlock());
            noOld.defineNullFields(table.getOldTupleItem());
            output(noOld);
        } else {
            g.defineNullFields(table.getOldTupleItem());
            output(g);
        }
    }

    private void output(GenerationContext g) {
        callOutputs(g, OUTPUT(0), new CExprList(ti.getOutputExprs().toArray(new CExpr[0])));
    }

    /** Outputs the fallback values in the case's block (nothing when there are none). */
    private void fallback(GenerationContext input, TableConsumerGen tc, PrimaryKeyUpdater upd, PrimaryKeyUpdater.Case c) {
        NamedSimpleExprBindings fallback = ti.getFallbackValues();
        if (fallback == null || getOutputCount() == 0 || ti.getOutputExprs().isEmpty()) {
            return;
        }
        GenerationContext g = input.push(upd.caseBlock(c));
        // no row was written: the row and its metadata are null, unless the fallback sets them
        tc.defineNullFields(g, 2);
        g.defineNullFields(ti.getQueryTable().getOldTupleItem());
        for (NamedSimpleExprBinding b : fallback) {
            g.defineFields(b.getTupleItem().getTupleHandle(), b.getExprs());
        }
        output(g);
    }
}
