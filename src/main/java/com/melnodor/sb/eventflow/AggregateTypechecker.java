/*
 * Checks an aggregate operator's parameters and builds its AggregateTypecheckInfo. Window
 * dimensions are made first, then the group-by expressions are parsed against the input. Both are
 * added to the aggregate context before the target list is bound in it, so the output expressions
 * can see the group-by names and dimension values. Dimension and group-by errors are collected
 * without stopping, so all of them are reported, and any one of them ends the check with null
 * before the target list is read.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.WindowDimension;
import com.melnodor.sb.ir.parameters.AggregateDimensionIr;
import com.melnodor.sb.ir.parameters.AggregateParamsIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.typecheck.AggregateTypecheckInfo;
import com.melnodor.sb.typecheck.FailedTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Typechecker for the aggregate operator: one input, one output. The input's tuples go into
 * windows along each dimension (tuple count, field value, time or predicate), grouped by the
 * group-by expressions; the target list holds aggregate expressions (and group-by values) over
 * the input, which make up the output.
 */
@TypeChecker("aggregate")
public class AggregateTypechecker extends OpTypechecker {

    @Override
    public TypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        requireInputs(1);
        requireOutputs(1);
        // The input-count error comes from requireInputs; this returns early because everything
        // below reads INPUT(0).
        if (ctxt.getInputCount() != 1)
            return null;
        AggregateParamsIr params = (AggregateParamsIr) ctxt.getOperatorIr().getOpParams();
        // Dimension intervals see no dynamic variables, predicates see the input tuple as input,
        // and aggrCtxt is where the aggregate expressions are bound later.
        ExprContext intervalCtxt = ctxt.newExprContextWithNoDynamicVariables();
        ExprContext predCtxt = ctxt.newExprContextForInput(INPUT(0), "input");
        AggregateContext aggrCtxt = ctxt.newAggrExprContextForInput(INPUT(0), "input");
        String opName = ctxt.getName().getString();

        List<WindowDimension> dimensions = new ArrayList<WindowDimension>();
        for (AggregateDimensionIr d : params.dimensions()) {
            try {
                dimensions.add(WindowDimension.makeDimension(opName, d, intervalCtxt, predCtxt, aggrCtxt,
                        LocatedString.wrap("input", ctxt.getName())));
            } catch (TypecheckException e) {
                // A bad dimension is recorded and skipped, so the remaining dimensions are still
                // checked.
                getErrors().error(e);
            }
        }
        // Checked after the loop, so an empty dimension list gives this error and no dimension
        // errors.
        errorIfTrue(params.dimensions().isEmpty(), getLocation(),
                Msg.format("Aggregate operator {0} needs at least one dimension", ctxt.getName()));

        List<CExpr> groupBy = new ArrayList<CExpr>();
        if (params.getGroupBy() != null) {
            for (Map.Entry<LocatedString, LocatedString> e : params.getGroupBy().entrySet()) {
                try {
                    CExpr g = predCtxt.parse(e.getValue());
                    groupBy.add(g.createNamedExpr(e.getKey()));
                    // A group-by that is only an input field is marked constant in aggrCtxt, so
                    // aggrCtxt treats that field as constant when the target list is bound.
                    if (ExprUtil.unwrap(g) instanceof TupleFieldRef)
                        aggrCtxt.markVariableConstant((TupleFieldRef) ExprUtil.unwrap(g));
                } catch (ExprException ex) {
                    getErrors().error(ex);
                }
            }
        }
        AggregateTypecheckInfo info = new AggregateTypecheckInfo(dimensions, getStorageMethod());
        aggrCtxt.addGroupByEntries(groupBy);
        info.addDimensionsToContext(aggrCtxt);
        // Stops before the target list when any dimension or group-by failed, because binding at
        // the target list relies on both being in aggrCtxt.
        if (!getErrors().isEmpty())
            return null;

        try {
            Schema goalSchema = params.getTargetList().goalSchema().getSchema(ctxt.getSchemaProvider());
            TargetList targetList = TargetList.parse(params.getTargetList(), goalSchema, getErrors());
            List<TargetedExpr> targets = targetList.bindAggregateExprs(aggrCtxt, null);
            info.setupAggregate(targets, groupBy);
            info.createOutputSchema(getLocation());
        } catch (TypecheckException e) {
            getErrors().error(e);
            return null;
        }
        return info;
    }

    @Override
    protected TypecheckInfo doTypecheck(App app, IProgressMonitor monitor) {
        return FailedTypecheckInfo.orFailed(doTypecheck(ctxt, monitor));
    }
}
