package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.WindowDimension;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operators.AggregateGenerator;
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

    private final List<WindowDimension> dimensions;
    private final StorageMethod storageMethod;
    private List<TargetedExpr> aggTargets = Collections.emptyList();
    private CExprList groupByExprs = new CExprList();
    private CExpr where;

    public AggregateTypecheckInfo(List<WindowDimension> dimensions, StorageMethod storageMethod) {
        this.dimensions = new ArrayList<WindowDimension>(dimensions);
        this.storageMethod = storageMethod;
    }

    public List<WindowDimension> getDimensions() {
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
        this.groupByExprs = groupBy == null ? new CExprList() : new CExprList(groupBy);
    }

    /** Sets the output schema from the targets' names and types. */
    public Schema createOutputSchema(Location loc) throws TypecheckException {
        Schema s = createValidatedSchema(loc, aggTargets, true);
        setOutputSchema(s);
        return s;
    }

    public Schema getOutputSchema() {
        return getOutputSchemaCount() == 0 ? null : getOutputSchema(0);
    }

    public List<TargetedExpr> getAggTargets() {
        return aggTargets;
    }

    public boolean doGroupBy() {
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
        AggregateExpr t = target.getUnwrappedVersion();
        for (int i = 0; i < groupByExprs.size(); i++) {
            CExpr g = groupByExprs.get(i);
            if (g == null)
                continue;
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
}
