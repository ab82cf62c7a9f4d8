/*
 * Base for Query operator generators. generateForwards finds the table's generator, makes sure the
 * shared row-number counter exists and emits its reset in the input method. It then builds the
 * metadata bindings and the cursor context and executes the typecheck plan into a cursor. Finally
 * it calls setupGenQuery and then genQuery, in that order. The protected getters return null until
 * generateForwards has set their fields, so subclasses should use them only from within those two
 * calls.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.appgen.AppGenerator;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.qt.gen.CounterGen;
import com.melnodor.sb.qt.gen.CursorContext;
import com.melnodor.sb.qt.gen.QueryCursor;
import com.melnodor.sb.qt.gen.QueryMetaData;
import com.melnodor.sb.qt.gen.QueryPlan;
import com.melnodor.sb.qt.gen.TableConsumerGen;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.typecheck.QueryTypecheckInfoBase;

import java.util.List;

/**
 * The base of the generators of Query operators on a table: for each input tuple the query runs
 * the plan typecheck chose ({@link QueryTypecheckInfoBase#getPlan()}) through the cursor the plan
 * makes for the table ({@link QueryPlan#execute}). This class finds the table's
 * {@link TableConsumerGen}, sets up the metadata (row number counter, reset for every input
 * tuple, and the table's metadata bindings) and the cursor context, and hands the cursor to the
 * subclass ({@link #setupGenQuery}), which then generates what happens for each row and after
 * the last ({@link #genQuery}).
 */
public abstract class QueryGenerator extends OpGenerator {
    /** The table the query reads or changes. */
    protected TableConsumerGen tc;
    private GenerationContext inputEnv;
    private CursorContext cursorContext;
    private List<QueryMetaData.Entry> metaData;
    private QueryCursor queryCursor;

    /** Receives the cursor of the plan before any code is generated for it. */
    protected abstract void setupGenQuery(QueryCursor cursor);

    /**
     * Generates the query in the input method.
     *
     * @param limit the query's row limit, or null for none
     */
    protected abstract void genQuery(GenerationContext inputGenCtxt, CExpr limit);

    @Override
    protected void generateForwards() {
        QueryTypecheckInfoBase ti = (QueryTypecheckInfoBase) getTypecheckInfo();
        AppQueryTable table = ti.getQueryTable();
        tc = (TableConsumerGen) table.getProperty(AppGenerator.GEN_KEY);
        // The table's generator must already have run and stored itself under GEN_KEY on the
        // table; otherwise generation stops here.
        if (tc == null) {
            throw new IllegalStateException("Table " + table.getName() + " of query " + getOperatorName()
                + " was not generated before the query");
        }
        // The counter lives on the typecheck info, so it is created once and later lookups reuse
        // the same one.
        CounterGen rowNumber = ti.getCounter(QueryMetaData.ROW_NUMBER_FIELD);
        if (rowNumber == null) {
            rowNumber = QueryMetaData.newRowNumber(getClassDecl());
            ti.setCounter(QueryMetaData.ROW_NUMBER_FIELD, rowNumber);
        }
        inputEnv = newGenerationContext(INPUT(0));
        // row numbers count the rows of one execution of the query
        rowNumber.reset(inputEnv);
        metaData = QueryMetaData.setupMetaDataBindings(tc, getClassDecl(), (QueryTypecheckInfo) ti);
        // Cursor code is generated in a context pushed from the input context, on top of the input
        // tuple's fields.
        cursorContext = new CursorContext(getItemGenerationContext(), inputEnv.push(null), metaData, getOperator(),
            getInputMethod(INPUT(0)));
        QueryPlan plan = ti.getPlan();
        if (plan == null) {
            throw new IllegalStateException("Query " + getOperatorName() + " has no query plan");
        }
        setExplanation(ti.getExplanation());
        // The plan needs both the table's generator and the cursor context, so it runs only after
        // both are ready.
        queryCursor = plan.execute(tc, cursorContext);
        setupGenQuery(queryCursor);
        genQuery(inputEnv, ti.getLimit());
    }

    /** @return the generation context of the input method (the input tuple's fields defined) */
    protected GenerationContext getInputEnv() {
        return inputEnv;
    }

    /** @return the context the cursor generators work in */
    protected CursorContext getCursorContext() {
        return cursorContext;
    }

    /** @return the metadata bindings of the table for this query */
    protected List<QueryMetaData.Entry> getMetaData() {
        return metaData;
    }

    protected QueryCursor getQueryCursor() {
        return queryCursor;
    }

    /** Sends the values as a tuple on the query's (only) output port, if it has one (a delete may not). */
    protected void callOutputs(GenerationContext ctxt, CExprList values) {
        // With no output port this does nothing, so subclasses can call it unconditionally.
        if (getOperator().getOutputCount() == 0) {
            return;
        }
        callOutputs(ctxt, OUTPUT(0), values);
    }
}
