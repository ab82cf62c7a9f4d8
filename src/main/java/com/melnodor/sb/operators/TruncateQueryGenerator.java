/*
 * Generates a Query operator whose input method deletes every row of the table in the configured
 * query scope and then, if it can, sends one tuple built from the output expressions.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.appgen.AppGenerator;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.qt.gen.TableConsumerGen;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.typecheck.TruncateQueryTypecheckInfo;

/**
 * Generates a Query operator that empties its table: for each input tuple every row of the table
 * is deleted (RuntimeTable.deleteAll in the operator's query scope), then one tuple of the output
 * expressions goes out (when the operator has an output).
 */
public class TruncateQueryGenerator extends OpGenerator {

    @Override
    protected void generateForwards() {
        TruncateQueryTypecheckInfo ti = (TruncateQueryTypecheckInfo) getTypecheckInfo();
        AppQueryTable table = ti.getQueryTable();
        TableConsumerGen tc = (TableConsumerGen) table.getProperty(AppGenerator.GEN_KEY);
        if (tc == null) {
            throw new IllegalStateException("Table " + table.getName() + " of query " + getOperatorName()
                + " was not generated before the query");
        }
        // A missing scope falls back to LOCAL_NODE.
        QueryTypecheckInfo.QueryScope scope = ti.getQueryScope() == null ? QueryTypecheckInfo.QueryScope.LOCAL_NODE
            : ti.getQueryScope();
        GenerationContext ctxt = newGenerationContext(INPUT(0));
        // The deletion is emitted before the output, so the tuple goes out after the table is
        // empty.
        ctxt.add(tc.getTableField().call("deleteAll", CG.literal(scope)));
        // A tuple is sent only when there is an output port and output expressions are set; either
        // one missing means nothing is sent.
        if (getOutputCount() > 0 && ti.getOutputExprs() != null) {
            callOutputs(ctxt, OUTPUT(0), ti.getOutputExprs());
        }
    }
}
