/*
 * Adds the abstract view of cursor-based queries that the code generator reads: the plan, the
 * outputs, the aggregation, the delete flag and the fallback values. rewriteThis here rewrites
 * only the limit. A subclass that holds expressions must override it, call super and rewrite its
 * own expressions, or those expressions will keep reading the old tuple.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.qt.gen.QueryPlan;
import com.melnodor.sb.runtime.AppQueryTable;

import java.util.List;
import java.util.Map;

/**
 * A query that runs a cursor over a table (a read or a delete, possibly aggregating): its plan,
 * its output expressions, and the row limit.
 */
public abstract class QueryTypecheckInfoBase extends QueryTypecheckInfo {

    protected QueryTypecheckInfoBase(Schema[] outputSchemas, AppQueryTable qt) {
        super(outputSchemas, qt);
    }

    /** How the rows are found. */
    public abstract QueryPlan getPlan();

    /** True for queries that change the table (deletes and writes). */
    public abstract boolean modifiesTable();

    /** The output values for each row found, when the query does not aggregate. */
    public abstract CExprList getOutputExprs();

    /** The named aggregates output, for an aggregating query; null otherwise. */
    public abstract List<TargetedExpr> getAggTargets();

    /** The group-by keys of an aggregating query; null when it does not group. */
    public abstract CExprList getGroupByExprs();

    public abstract boolean isAggregate();

    /** True when the rows found are deleted. */
    public abstract boolean doDelete();

    /** The values output when no row is found; null to output nothing. */
    public abstract NamedSimpleExprBindings getFallbackValues();

    /** A description of the plan, for warnings and tools. */
    public abstract String getExplanation();

    /**
     * Cursor queries have a single output, so this reads port 0.
     */
    public Schema getOutputSchema() {
        return getOutputSchema(0);
    }

    /** Moves the query's reads of tuple from to tuple to, renaming fields by fieldNameMap. */
    public void rewriteThis(TupleHandle from, TupleHandle to, Map<String, String> fieldNameMap) throws ExprException {
        // A null limit is left as null. Otherwise the rewritten expression replaces it.
        if (getLimit() != null)
            setLimit((CExpr) getLimit().rewrite(from, to, fieldNameMap));
    }
}
