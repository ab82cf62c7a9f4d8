/*
 * Implements the cursor query for reads, and for deletes once setDelete has been called. The
 * generated code comes from CursorQueryGen, which reads this object through the base-class
 * accessors. Only the plan is final. The expression lists are replaced by rewriteThis, and noMatch
 * grows through addNoMatch. The same no-match bindings serve both as fallback values and as
 * exception-path values. printStreamSQLImpl prints a SELECT or DELETE, and only for
 * non-aggregating queries whose no-match outputs are all nulls.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.AbstractCValues;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CNullValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.NamedSimpleExprBinding;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.operators.CursorQueryGen;
import com.melnodor.sb.qt.gen.QueryPlan;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.Stream;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A query operator that reads (or, after {@link #setDelete()}, deletes) the rows its plan finds.
 * Either it outputs scalarExprs per row, or it aggregates: aggEntries are the named outputs
 * (group-by keys and aggregates), grouped by groupByExprs when those are given. Rows matching
 * nothing output the no-match bindings, when there are any.
 */
public class ReadDeleteQueryTypecheckInfo extends QueryTypecheckInfoBase {

    private final QueryPlan plan;
    /**
     * Non-null, even when empty, means the query aggregates.
     */
    private List<TargetedExpr> aggEntries;
    private CExprList groupByExprs;
    private CExprList scalarExprs;
    /**
     * Set only by setDelete, and never cleared.
     */
    private boolean delete;
    private NamedSimpleExprBindings noMatch;

    public ReadDeleteQueryTypecheckInfo(AppQueryTable qt, QueryPlan plan, List<? extends TargetedExpr> aggEntries,
            CExprList groupByExprs, CExprList scalarExprs, Schema outputSchema) {
        super(new Schema[] { outputSchema }, qt);
        this.plan = plan;
        // The entries are copied into a list this object owns, so that rewriteThis can replace it.
        this.aggEntries = aggEntries == null ? null : new ArrayList<TargetedExpr>(aggEntries);
        this.groupByExprs = groupByExprs;
        this.scalarExprs = scalarExprs;
    }

    /** The query deletes the rows it finds (outputting them as it would a read). */
    public void setDelete() {
        this.delete = true;
    }

    /** Adds the values output when no row matches; null adds nothing. */
    public void addNoMatch(NamedSimpleExprBindings bindings) {
        if (bindings == null)
            return;
        // Bindings accumulate across calls, in the order they are added. For example, two calls
        // with one binding each leave two.
        if (noMatch == null)
            noMatch = new NamedSimpleExprBindings();
        for (NamedSimpleExprBinding b : bindings)
            noMatch.add(b);
    }

    @Override
    public QueryPlan getPlan() {
        return plan;
    }

    @Override
    public boolean modifiesTable() {
        return delete;
    }

    @Override
    public CExprList getOutputExprs() {
        return scalarExprs;
    }

    @Override
    public List<TargetedExpr> getAggTargets() {
        return aggEntries;
    }

    @Override
    public CExprList getGroupByExprs() {
        return groupByExprs;
    }

    @Override
    public boolean isAggregate() {
        return aggEntries != null;
    }

    @Override
    public boolean doDelete() {
        return delete;
    }

    @Override
    public NamedSimpleExprBindings getFallbackValues() {
        return noMatch;
    }

    @Override
    protected NamedSimpleExprBindings getExceptionValues() {
        // The same bindings serve both when no row matches and as exception-path values.
        return noMatch;
    }

    @Override
    public String getExplanation() {
        // With no plan the explanation is the empty string.
        return plan == null ? "" : plan.explain();
    }

    @Override
    public void rewriteThis(TupleHandle from, TupleHandle to, Map<String, String> fieldNameMap) throws ExprException {
        super.rewriteThis(from, to, fieldNameMap);
        if (scalarExprs != null)
            scalarExprs = scalarExprs.rewrite(from, to, fieldNameMap);
        if (groupByExprs != null)
            groupByExprs = groupByExprs.rewrite(from, to, fieldNameMap);
        // Each entry is rewritten into a new list, which then replaces the old one.
        if (aggEntries != null) {
            List<TargetedExpr> rewritten = new ArrayList<TargetedExpr>(aggEntries.size());
            for (TargetedExpr e : aggEntries)
                rewritten.add(e.rewrite(from, to, fieldNameMap));
            aggEntries = rewritten;
        }
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        // The operator keeps no data of its own; the rows live in the table.
        return StorageMethod.HEAP;
    }

    @Override
    public OpGenerator createGenerator() {
        return new CursorQueryGen(this);
    }

    /**
     * SELECT outputs FROM input, table (OUTER JOIN when a row that matches nothing outputs nulls)
     * WHERE ... ORDER BY ... LIMIT ... INTO output, or DELETE FROM table USING input WHERE ...
     * RETURNING outputs INTO output.
     */
    @Override
    protected void printStreamSQLImpl(SQLRep rep, Operator operator) throws NoSQLRepException {
        if (isAggregate())
            throw new NoSQLRepException("A query with aggregates has no StreamSQL representation");
        boolean outer = false;
        // Every no-match value must be a typed or untyped null, which prints as OUTER JOIN. The
        // first explicit value throws at once, so a mixed set is unprintable.
        if (noMatch != null) {
            for (NamedSimpleExprBinding b : noMatch)
                for (TargetedSimpleExpr e : b.getExprs())
                    if (e.getOnlyChild() instanceof AbstractCValues.CTypedNullValue || e.getOnlyChild() instanceof CNullValue)
                        outer = true;
                    else
                        throw new NoSQLRepException("A query with explicit no-match values has no StreamSQL representation");
        }
        String table = SQLRep.getTableName(qt);
        // Built from "old" for a delete or "current" for a read, together with the table name. It
        // is used only when printing the output expressions.
        SQLRep.StringProcessor current = new SQLRep.WordSubstitutor(new String[] { delete ? "old" : "current", table });
        Stream input = operator.getInput(0).getStream();
        if (delete) {
            rep.print("DELETE FROM ").printTableName(qt).print(" USING ").printStreamName(input).println();
        } else {
            rep.print("SELECT ").print(scalarExprs, operator, getOutputSchema(), current, null).println();
            rep.print("FROM ").printStreamName(input).print(outer ? " OUTER JOIN " : ", ").printTableName(qt).println();
        }
        // The text length before and after printWhere shows whether the plan printed a WHERE
        // clause. A delete with none gets "WHERE true", so the DELETE always has a WHERE.
        int before = rep.toString().length();
        plan.printWhere(rep, operator);
        if (delete && rep.toString().length() == before)
            rep.println("WHERE true");
        plan.printOrderBy(rep, operator);
        if (getLimit() != null)
            rep.print("LIMIT ").print(getLimit(), operator).println();
        // A delete prints its outputs after the WHERE, ORDER BY and LIMIT clauses, as RETURNING. A
        // read prints them up front as SELECT.
        if (delete)
            rep.print("RETURNING ").print(scalarExprs, operator, getOutputSchema(), current, null).println();
        rep.printInto(operator);
    }
}
