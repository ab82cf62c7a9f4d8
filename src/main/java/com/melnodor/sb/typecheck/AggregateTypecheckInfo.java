/*
 * Holds what an aggregate operator needs to be generated or printed back. The window dimensions
 * are fixed at construction, while the targets, group-by expressions and where filter are filled
 * in later. The output schema is derived from the targets, so setupAggregate must come before
 * createOutputSchema, and until then getOutputSchema returns null. printStreamSQLImpl writes the
 * same state as a SELECT statement and refuses windows that have no StreamSQL form; code
 * generation goes to an AggregateGenerator.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.WindowDimension;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operators.AggregateGenerator;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An aggregate operator: windows over its input along one or more dimensions (time, tuple
 * count, field value, predicate), optionally grouped; when a window emits, the aggregate
 * targets (aggregate functions and group-by values) are output. The where expression, when
 * set, decides which tuples are added to the windows.
 */
public class AggregateTypecheckInfo extends TypecheckInfo {

    /**
     * Copied at construction, so later changes to the caller's list do not reach the operator.
     */
    private final List<WindowDimension> dimensions;
    private final StorageMethod storageMethod;
    /**
     * Empty until setupAggregate runs, so a fresh instance has no targets and no grouping.
     */
    private List<TargetedExpr> aggTargets = Collections.emptyList();
    private CExprList groupByExprs = new CExprList();
    private CExpr where;

    public AggregateTypecheckInfo(List<WindowDimension> dimensions, StorageMethod storageMethod) {
        this.dimensions = new ArrayList<WindowDimension>(dimensions);
        this.storageMethod = storageMethod;
    }

    public List<WindowDimension> getDimensions() {
        // A read-only view, so callers cannot change the dimensions through it.
        return Collections.unmodifiableList(dimensions);
    }

    /** Makes the dimensions known to ctxt (for openval(), closeval() and the like). */
    public void addDimensionsToContext(AggregateContext ctxt) {
        for (WindowDimension d : dimensions)
            ctxt.addDimension(d);
    }

    /** The outputs (targets) and the group-by expressions. */
    public void setupAggregate(List<? extends TargetedExpr> targets, List<? extends CExpr> groupBy) {
        this.aggTargets = new ArrayList<TargetedExpr>(targets);
        // A null groupBy is stored as an empty list, which makes doGroupBy false.
        this.groupByExprs = groupBy == null ? new CExprList() : new CExprList(groupBy);
    }

    /** Sets the output schema from the targets' names and types. */
    public Schema createOutputSchema(Location loc) throws TypecheckException {
        Schema s = createValidatedSchema(loc, aggTargets, true);
        setOutputSchema(s);
        return s;
    }

    public Schema getOutputSchema() {
        // Returns null while no output schema is set, instead of asking for port 0.
        return getOutputSchemaCount() == 0 ? null : getOutputSchema(0);
    }

    public List<TargetedExpr> getAggTargets() {
        return aggTargets;
    }

    public boolean doGroupBy() {
        // A null or empty group-by list means no grouping.
        return groupByExprs != null && !groupByExprs.isEmpty();
    }

    public CExprList getGroupByExprs() {
        return groupByExprs;
    }

    public CExpr getGroupByExpr(int i) {
        return groupByExprs.get(i);
    }

    /**
     * The index of the group-by expression a target outputs (the target is that expression,
     * possibly renamed), or -1 when it is not one.
     */
    public int groupByExprNumber(TargetedExpr target) {
        // The comparison uses the unwrapped target, so a renamed group-by expression is still
        // found.
        AggregateExpr t = target.getUnwrappedVersion();
        for (int i = 0; i < groupByExprs.size(); i++) {
            CExpr g = groupByExprs.get(i);
            // Null entries in the group-by list are skipped and never matched.
            if (g == null)
                continue;
            // Three tests in order: the same object, the same unwrapped expression, or an
            // equivalent one. For example, a target that renames group-by expression 1 returns 1.
            if (g == target || g.getUnwrappedVersion() == t || g.getUnwrappedVersion().isExprEquivalent(t))
                return i;
        }
        return -1;
    }

    /** The bool expression choosing the tuples added to the windows; null for all. */
    public CExpr getWhere() {
        return where;
    }

    public void setWhere(CExpr where) {
        this.where = where;
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        return storageMethod;
    }

    @Override
    public OpGenerator createGenerator() {
        return new AggregateGenerator();
    }

    /**
     * SELECT targets FROM input [SIZE s ADVANCE a TUPLES|TIME|ON value [PARTIAL], ...] WHERE ...
     * GROUP BY ... INTO output; predicate windows, EMIT and OFFSET have no StreamSQL form here.
     */
    @Override
    protected void printStreamSQLImpl(SQLRep rep, Operator operator) throws NoSQLRepException {
        rep.print("SELECT ").print(aggTargets, operator, getOutputSchema()).println();
        rep.print("FROM ").printStreamName(operator.getInput(0).getStream()).print("[");
        for (int i = 0; i < dimensions.size(); i++) {
            // Only plain dimensions can be printed; a single predicate window makes the whole
            // statement fail with NoSQLRepException.
            if (!(dimensions.get(i) instanceof WindowDimension.Dimension))
                throw new NoSQLRepException("Predicate windows have no StreamSQL representation");
            WindowDimension.Dimension d = (WindowDimension.Dimension) dimensions.get(i);
            // Emit and offset have no syntax either, so they fail the same way.
            if (d.hasEmit() || d.hasOffset())
                throw new NoSQLRepException("Windows with emit or offset have no StreamSQL representation");
            // All dimensions go inside one pair of brackets separated by commas, for example
            // [dim1, dim2].
            if (i > 0)
                rep.print(", ");
            // Size and advance are each optional and are printed as their expression text,
            // followed by a space.
            if (d.hasSize())
                rep.print("SIZE ").print(d.getSize().getExprString()).print(" ");
            if (d.hasAdvance())
                rep.print("ADVANCE ").print(d.getAdvance().getExprString()).print(" ");
            d.printStreamSQLType(rep, operator);
            if (d.doPartial())
                rep.print(" PARTIAL");
        }
        rep.println("]");
        // WHERE is printed only when a where expression is set.
        if (where != null)
            rep.print("WHERE ").print(where, operator).println();
        if (doGroupBy()) {
            // the group-by expressions, without the names EventFlow gives them
            rep.print("GROUP BY ");
            for (int i = 0; i < groupByExprs.size(); i++) {
                CExpr g = groupByExprs.get(i);
                rep.print(i > 0 ? ", " : "").print(g instanceof TargetedExpr ? ((TargetedExpr) g).getExpr() : g, operator);
            }
            rep.println();
        }
        // The INTO clause naming the output comes last.
        rep.printInto(operator);
    }
}
