package com.melnodor.sb.operators;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.AppGenerator;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.NamedSimpleExprBinding;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.qt.gen.CounterGen;
import com.melnodor.sb.qt.gen.CursorContext;
import com.melnodor.sb.qt.gen.PlannableTable;
import com.melnodor.sb.qt.gen.PrimaryKeyUpdater;
import com.melnodor.sb.qt.gen.QueryMetaData;
import com.melnodor.sb.qt.gen.RowPopulator;
import com.melnodor.sb.qt.gen.TableConsumerGen;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.typecheck.WriteQueryTypecheckInfo;
import com.melnodor.sb.typecheck.WriteQueryTypecheckInfo.WriteOperation;

import java.util.List;

/**
 * Generates a Query operator that writes its table by primary key
 * ({@link WriteQueryTypecheckInfo}): for each input tuple the row with the key is looked up
 * ({@link PrimaryKeyUpdater}) and, by the write operation,
 * <ul>
 * <li>INSERT: a new row of the insert values is inserted when the key is absent;</li>
 * <li>INSERT_FORCE: the row of the insert values replaces any row with the key;</li>
 * <li>UPDATE_INSERT: the found row is updated with the update values (which read it as "old"),
 * or the row of the insert values is inserted;</li>
 * <li>UPDATE_NO_MATCH: the found row is updated; without one the fallback values go out.</li>
 * </ul>
 * Each written row is output through the output expressions, which read it as "new" and, for the
 * operations that have one, the row found as "old".
 */
public class WriteQueryGenerator extends OpGenerator {
    private WriteQueryTypecheckInfo ti;
    private TableConsumerGen tc;
    private PrimaryKeyUpdater updater;

    @Override
    protected void generateForwards() {
        ti = (WriteQueryTypecheckInfo) getTypecheckInfo();
        WriteOperation op = ti.getOperation();
        if (op == null) {
            throw new IllegalStateException("Query " + getOperatorName() + " has no write operation");
        }
        AppQueryTable table = ti.getQueryTable();
        tc = (TableConsumerGen) table.getProperty(AppGenerator.GEN_KEY);
        if (tc == null) {
            throw new IllegalStateException("Table " + table.getName() + " of query " + getOperatorName()
                + " was not generated before the query");
        }
        CounterGen rowNumber = ti.getCounter(QueryMetaData.ROW_NUMBER_FIELD);
        if (rowNumber == null) {
            ti.setCounter(QueryMetaData.ROW_NUMBER_FIELD, QueryMetaData.newRowNumber(getClassDecl()));
        }
        GenerationContext inputEnv = newGenerationContext(INPUT(0));
        List<QueryMetaData.Entry> metaData = QueryMetaData.setupMetaDataBindings(tc, getClassDecl(), ti);
        CursorContext cursorCtxt = new CursorContext(getItemGenerationContext(), inputEnv.push(null), metaData,
            getOperator(), getInputMethod(INPUT(0)));
        updater = tc.getPrimaryKeyUpdater(cursorCtxt, tc.createRowPopulator(ti.getKey()), null);

        switch (op) {
        case INSERT:
            write(inputEnv, PrimaryKeyUpdater.Case.NOT_FOUND, ti.getInsertValues(), false);
            break;
        case INSERT_FORCE:
            write(inputEnv, PrimaryKeyUpdater.Case.UNCONDITIONAL, ti.getInsertValues(), false);
            break;
        case UPDATE_INSERT:
            write(inputEnv, PrimaryKeyUpdater.Case.FOUND, ti.getUpdateValues(), true);
            write(inputEnv, PrimaryKeyUpdater.Case.NOT_FOUND, ti.getInsertValues(), false);
            break;
        case UPDATE_NO_MATCH:
            write(inputEnv, PrimaryKeyUpdater.Case.FOUND, ti.getUpdateValues(), true);
            fallback(inputEnv);
            break;
        default:
            throw new IllegalStateException("Unknown write operation " + op);
        }
        for (PrimaryKeyUpdater.Case c : PrimaryKeyUpdater.Case.values()) {
            updater.genUnregisterCursor(c);
        }
        inputEnv.add(updater);
        updater.finishSetup(cursorCtxt);
    }

    /**
     * Writes, in the block of case c, the row of the values (on the found row when it is FOUND,
     * which the values read as "old"), then outputs it.
     */
    private void write(GenerationContext inputEnv, PrimaryKeyUpdater.Case c, NamedSimpleExprBindings values,
                       boolean oldIsFound) {
        if (values == null) {
            throw new IllegalStateException("Query " + getOperatorName() + " has no values to write for " + c);
        }
        PlannableTable table = tc.getPlannableTable();
        GenerationContext caseCtxt = inputEnv.push(updater.caseBlock(c));
        if (oldIsFound) {
            tc.defineRowFields(caseCtxt, table.getOldTupleItem().getTupleHandle(), updater.rowValue());
        }
        RowPopulator populator = tc.createRowPopulator(values);
        Expr written = updater.genUpdate(caseCtxt, c, populator);
        output(caseCtxt.push(updater.caseBlock(c)), written, c);
    }

    /**
     * Outputs the row written ("new"); "old" is the row found: in FOUND that row, in NOT_FOUND
     * nulls, unconditionally whichever there was.
     */
    private void output(GenerationContext ctxt, Expr written, PrimaryKeyUpdater.Case c) {
        if (getOutputCount() == 0 || ti.getOutputExprs().isEmpty()) {
            return;
        }
        PlannableTable table = tc.getPlannableTable();
        tc.defineRowFields(ctxt, table.getTupleHandle(), written);
        if (!ti.getOperation().outputIncludesOld()) {
            sendOutputs(ctxt);
            return;
        }
        switch (c) {
        case FOUND:
            tc.defineRowFields(ctxt, table.getOldTupleItem().getTupleHandle(), updater.rowValue());
            sendOutputs(ctxt);
            break;
        case NOT_FOUND:
            defineNullOld(ctxt);
            sendOutputs(ctxt);
            break;
        default:
            GenerationContext found = ctxt.startIf(updater.rowValue().isNotNull());
            tc.defineRowFields(found, table.getOldTupleItem().getTupleHandle(), updater.rowValue());
            sendOutputs(found);
            GenerationContext none = found.addElse();
            defineNullOld(none);
            sendOutputs(none);
            none.endIf();
            break;
        }
    }

    private void defineNullOld(GenerationContext ctxt) {
        PlannableTable table = tc.getPlannableTable();
        Schema hidden = table.getHiddenSchema();
        for (int i = 0; i < hidden.getFieldCount(); i++) {
            ctxt.defineField(table.getOldTupleItem().getTupleHandle(), hidden.getField(i).getName(),
                CValue.nullValue(hidden.getField(i)));
        }
    }

    /** Without a row to update, outputs the fallback values (nothing when there are none). */
    private void fallback(GenerationContext inputEnv) {
        NamedSimpleExprBindings fallback = ti.getFallbackValues();
        if (fallback == null || getOutputCount() == 0 || ti.getOutputExprs().isEmpty()) {
            return;
        }
        GenerationContext ctxt = inputEnv.push(updater.caseBlock(PrimaryKeyUpdater.Case.NOT_FOUND));
        for (NamedSimpleExprBinding b : fallback) {
            ctxt.defineFields(b.getTupleItem().getTupleHandle(), b.getExprs());
        }
        sendOutputs(ctxt);
    }

    private void sendOutputs(GenerationContext ctxt) {
        List<TargetedExpr> exprs = ti.getOutputExprs();
        CValue[] values = new CValue[exprs.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = exprs.get(i).calculate(ctxt);
        }
        callOutputs(ctxt, OUTPUT(0), values);
    }
}
